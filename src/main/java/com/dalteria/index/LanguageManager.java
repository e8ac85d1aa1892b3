/*
 * Keeps one shared table of languages read from an XML resource, keyed by lower-cased code,
 * together with a stop word set for each code. The servlet load opens the resource and passes the
 * parsed document, plus a resolver for sibling files, to the package load, which rebuilds both
 * maps. The getters then answer per code and fall back to UTF-8, acceptance or an empty set when a
 * code is unknown. A reload clears both maps before refilling them, so a reader during a reload
 * can find a language missing.
 */
package com.dalteria.index;

import com.dalteria.util.SecureXml;

import jakarta.servlet.ServletContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The languages collections can have: for each language code its default charset, the charsets its documents
 * may come in and its default stop words. Read from an XML resource of the web app:
 * {@code <languages><language code="en" charset="UTF-8" charsets="UTF-8,ISO-8859-1" stopwords="stopwords/en.txt"/></languages>}
 * (the stop word file is relative to the resource's folder, one word a line).
 */
public class LanguageManager {

	private static final LanguageManager instance = new LanguageManager();
	private static final String DEFAULT_CHARSET = "UTF-8";

	/** The logger, fetched when first needed. */
	private static SBLogger logger() {
		return LogManager.getLogger("LanguageManager");
	}
	private final Map<String, Element> languages = new ConcurrentHashMap<String, Element>();
	private final Map<String, HashSet<String>> stopwords = new ConcurrentHashMap<String, HashSet<String>>();

	private LanguageManager() {
	}

	public static LanguageManager getInstance() {
		return instance;
	}

	/** Reads the languages resource at path (e.g. /WEB-INF/languages.xml) of the web app. */
	public void load(String path, ServletContext context) {
		try (InputStream in = context.getResourceAsStream(path)) {
			if (in == null) {
				logger().error("No languages resource " + path);
				return;
			}
			// Keeps everything up to and including the last slash, so /WEB-INF/languages.xml gives
			// /WEB-INF/ and stop word files resolve beside the resource; a path with no slash
			// gives an empty folder.
			String folder = path.substring(0, path.lastIndexOf('/') + 1);
			load(SecureXml.harden(new SAXReader()).read(in), name -> context.getResourceAsStream(folder + name));
		} catch (Exception e) {
			// Parse and read failures are logged, not thrown, so the manager keeps whatever
			// languages were read before the failure.
			logger().errorWithClassInfo("", e, false, LanguageManager.class);
		}
	}

	/** Keeps the languages of document; stop word files are opened through resources. */
	void load(Document document, java.util.function.Function<String, InputStream> resources) throws Exception {
		languages.clear();
		stopwords.clear();
		for (Element e : document.getRootElement().elements("language")) {
			// A language element without a code attribute throws here and ends the whole load; a
			// later element with the same code replaces the earlier one.
			String code = e.attributeValue("code").toLowerCase();
			languages.put(code, e);
			HashSet<String> words = new HashSet<String>();
			String file = e.attributeValue("stopwords");
			InputStream in = file == null ? null : resources.apply(file);
			if (in != null)
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					// Blank lines and lines starting with # are skipped, and words are trimmed but
					// keep their case, so " The " is stored as "The".
					reader.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).forEach(words::add);
				}
			stopwords.put(code, words);
		}
	}

	private Element language(String code) {
		return code == null ? null : languages.get(code.toLowerCase());
	}

	/** The charset documents of the language are read in when they name none. */
	public String getCharset(String languageCode) {
		Element e = language(languageCode);
		return e == null ? DEFAULT_CHARSET : e.attributeValue("charset", DEFAULT_CHARSET);
	}

	/** Whether a document in charset may belong to a collection of the language; unicode and unknown cases pass. */
	public boolean isCollectionLanguage(String languageCode, String charset) {
		Element e = language(languageCode);
		// Passes a null or unknown language, a null charset, any charset whose upper-cased name
		// starts with UTF, and a language that lists no charsets.
		if (e == null || charset == null || charset.toUpperCase().startsWith("UTF") || e.attributeValue("charsets") == null)
			return true;
		// Both sides are trimmed and compared without case, so charsets "UTF-8, ISO-8859-1" accept
		// "iso-8859-1 ".
		return Arrays.stream(e.attributeValue("charsets").split(",")).anyMatch(c -> c.trim().equalsIgnoreCase(charset.trim()));
	}

	public HashSet<String> getStopwords(String languageCode) {
		HashSet<String> words = languageCode == null ? null : stopwords.get(languageCode.toLowerCase());
		// Returns a copy, so callers may change their set without touching the shared one; a null
		// or unknown code gets a new empty set.
		return words == null ? new HashSet<String>() : new HashSet<String>(words);
	}
}
