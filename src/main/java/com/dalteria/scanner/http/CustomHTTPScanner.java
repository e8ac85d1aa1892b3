/*
 * Fetches a page with Jsoup, using the collection manager's connection timeout, and builds a dom4j
 * document. Its root document element always holds the url. Title, description, keywords and body
 * text are added only when the fetch and parse succeed. On an IO or argument error the failure is
 * logged, with the collection name when one is present, and the document is returned holding only
 * the url. Callers therefore never get an exception from index and must check for the missing
 * child elements instead.
 */
package com.dalteria.scanner.http;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jsoup.Jsoup;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

/**
 * Reads one web page for a collection and describes it as an XML document
 * ({@code /document/url|title|description|keywords|content}), as the file scanner does for a file.
 */
public class CustomHTTPScanner {

	private static final SBLogger logger = LogManager.getLogger(CustomHTTPScanner.class.getName());

	private final Collection collection;

	/** The format properties and scanner settings are those of the file scanner; a page is read as HTML. */
	@SuppressWarnings("rawtypes")
	public CustomHTTPScanner(Collection collection, Hashtable formatProperties, Properties scannerSettings) {
		this.collection = collection;
	}

	/** The description of the page; an empty document element when it could not be read. */
	public Document index(String url) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("document");
		// Added before the fetch, so this element is present even when reading fails.
		root.addElement("url").setText(url == null ? "" : url);
		try {
			// get() fetches the page and parses it as HTML. In Jsoup an error status or an
			// unsupported content type raises a subclass of IOException, which ends up in the
			// catch below.
			org.jsoup.nodes.Document page = Jsoup.connect(url).timeout(CollectionManager.connection_timeout).get();
			root.addElement("title").setText(page.title());
			root.addElement("description").setText(meta(page, "description"));
			root.addElement("keywords").setText(meta(page, "keywords"));
			// Guards against a missing body, so the content element is always added with some
			// text.
			root.addElement("content").setText(page.body() == null ? "" : page.body().text());
		} catch (IOException | IllegalArgumentException e) {
			// The "name: " prefix is left out when there is no collection.
			logger.error((collection == null ? "" : collection.getName() + ": ") + url + " could not be read: " + e.getMessage());
		}
		return document;
	}

	private static String meta(org.jsoup.nodes.Document page, String name) {
		// Takes only the first meta tag whose name attribute matches exactly. The name goes into
		// the CSS selector unquoted, so it must be a plain word such as "description" or
		// "keywords".
		org.jsoup.nodes.Element meta = page.selectFirst("meta[name=" + name + "]");
		// Jsoup's attr gives an empty string when the tag has no content attribute, so the result
		// is never null.
		return meta == null ? "" : meta.attr("content");
	}
}
