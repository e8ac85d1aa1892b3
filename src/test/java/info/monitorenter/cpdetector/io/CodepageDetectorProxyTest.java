package info.monitorenter.cpdetector.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CodepageDetectorProxyTest {

	private static Charset detect(byte[] data) throws Exception {
		CodepageDetectorProxy proxy = CodepageDetectorProxy.getInstance();
		proxy.add(new ParsingDetector(false));
		proxy.add(JChardetFacade.getInstance());
		proxy.add(ASCIIDetector.getInstance());
		return proxy.detectCodepage(new ByteArrayInputStream(data), data.length);
	}

	@Test
	void declaredCharsetWinsThenStatisticsThenAscii() throws Exception {
		assertEquals(StandardCharsets.ISO_8859_1,
				detect("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>".getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(StandardCharsets.UTF_8, detect("Grüße aus München, schöne Straße".getBytes(StandardCharsets.UTF_8)));
		assertEquals(StandardCharsets.US_ASCII, detect("plain text".getBytes(StandardCharsets.US_ASCII)));
	}
}
