/*
 * Turns one EDSPageInfo into an indexed document. It fetches the page's HTML through the context's
 * EDSContentApiClient, parses it with Jsoup, builds the title, description, content and
 * last-modified fields, and passes them to IndexerHelper.indexFields under SOURCE. Fetch, parse
 * and index failures are logged and returned as false, so one bad page does not stop the caller.
 */
package com.dalteria.scanner.akka.business.eds;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.eds.EDSHttpUrlToIndex;
import com.dalteria.scanner.akka.to.eds.EDSPageInfo;

/**
 * Indexes Edge Delivery Services pages: reads the page's HTML (its main content), takes title and description from
 * the query index when it has them, skips pages whose robots say noindex; the document's url is the content url of
 * the page's canonical path.
 */
public class EDSPageIndexer {

	static final String SOURCE = "Edge Delivery Services";
	private static final SBLogger logger = LogManager.getLogger(EDSPageIndexer.class.getName());

	private final Collection collection;

	public EDSPageIndexer(Collection collection) {
		this.collection = collection;
	}

	public boolean index(EDSHttpUrlToIndex context, EDSPageInfo page) {
		if (page.isNoIndex()) {
			return false;
		}
		// The same canonical path serves for the fetch and for the document url, so
		// "/a/index.html" is fetched and indexed as "/a/".
		String path = EDSContentApiClient.canonicalPath(page.getPath());
		try {
			Document html = Jsoup.parse(context.getApiClient().fetchPage(path));
			Element main = html.selectFirst("main");
			Map<String, String> fields = new LinkedHashMap<>();
			// Index values win over the HTML. Only a null index title falls back to the title
			// element, and an empty index title is kept as it is.
			fields.put(FieldsEnum.TITLE.toString(), page.getTitle() != null ? page.getTitle() : html.title());
			Element description = html.selectFirst("meta[name=description]");
			fields.put(FieldsEnum.DESCRIPTION.toString(), page.getDescription() != null ? page.getDescription()
					: description == null ? "" : description.attr("content"));
			// Only the text of the main element is indexed, which leaves out anything outside it.
			// A page without a main element uses the whole body.
			fields.put(FieldsEnum.CONTENT.toString(), (main != null ? main : html.body()).text());
			fields.put(FieldsEnum.LASTMODIFIED.toString(), page.getLastModified());
			String url = context.getContentUrl().replaceAll("/+$", "") + path;
			return IndexerHelper.indexFields(collection, url, fields, "html", SOURCE);
		} catch (IOException | RuntimeException e) {
			logger.error(collection.getName() + ": EDS page " + path + " could not be indexed: " + e.getMessage());
			return false;
		}
	}
}
