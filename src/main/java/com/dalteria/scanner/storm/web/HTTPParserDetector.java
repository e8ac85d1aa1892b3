/*
 * Lowercases the content type and turns null inputs into empty strings, then getDocumentParser
 * picks a parser. Any type containing "html" or "xml" goes to the JSoup HTML parser, with UTF-8
 * and the page url. Everything else goes to AutoParser over the content's UTF-8 bytes. The content
 * is already text, so both paths work on the decoded string, re-encoded as UTF-8 where bytes are
 * needed.
 */
package com.dalteria.scanner.storm.web;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.html.HTMLJSoupParser;
import com.dalteria.parser.tika.AutoParser;

/**
 * Picks the parser of a page fetched over http by its content type: markup (XHTML, XML) is read as HTML,
 * anything else by Tika's automatic parser.
 */
public class HTTPParserDetector {

	private final String contentType;
	private final String url;
	private final String content;

	public HTTPParserDetector(String contentType, String url, String content) {
		this.contentType = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
		this.url = url;
		this.content = content == null ? "" : content;
	}

	/** True when the content type is a markup type the HTML parser reads. */
	static boolean isMarkup(String contentType) {
		// A substring test, so "application/xhtml+xml", "text/xml" and "application/rss+xml" all
		// count as markup. An empty type does not.
		return contentType.contains("html") || contentType.contains("xml");
	}

	public DocumentParser getDocumentParser() throws Exception {
		if (isMarkup(contentType)) {
			return new HTMLJSoupParser(content, StandardCharsets.UTF_8.name(), url);
		}
		// The bytes are held in memory, so the stream needs no closing here.
		return new AutoParser(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
	}
}
