package com.dalteria.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jakarta.servlet.ServletContext;

import org.junit.jupiter.api.Test;

class LanguageManagerTest {

	@Test
	void languagesComeFromTheWebAppResource() {
		Map<String, String> files = Map.of("/WEB-INF/languages.xml",
				"<languages><language code='de' charset='ISO-8859-1' charsets='ISO-8859-1,windows-1252' stopwords='stop/de.txt'/></languages>",
				"/WEB-INF/stop/de.txt", "der\n# comment\ndie\n\n");
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> files.containsKey(args[0])
						? new ByteArrayInputStream(files.get(args[0]).getBytes(StandardCharsets.UTF_8)) : null);
		CollectionManager.loadLanguages("/WEB-INF/languages.xml", context);
		LanguageManager lm = LanguageManager.getInstance();
		assertEquals("ISO-8859-1", lm.getCharset("DE"));
		assertTrue(lm.isCollectionLanguage("de", "windows-1252"));
		assertTrue(lm.isCollectionLanguage("de", "UTF-8"));
		assertFalse(lm.isCollectionLanguage("de", "Shift_JIS"));
		assertEquals(java.util.Set.of("der", "die"), CollectionManager.getDefaultStopwords("de"));
		assertEquals("UTF-8", lm.getCharset("xx"));
	}
}
