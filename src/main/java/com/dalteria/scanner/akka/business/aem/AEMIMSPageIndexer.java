/*
 * Decides for each discovered AEMPageInfo whether and how it enters the index, using the crawl
 * context's API client to fetch content. Assets are indexed from the stream of their original
 * rendition. Pages are fetched as rendered HTML, and their fields combine jcr:content properties
 * with the page's title and body text. Both are indexed under the publish domain, or the author
 * URL when no publish domain is set. The result says whether anything was indexed.
 */
package com.dalteria.scanner.akka.business.aem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.json.JSONObject;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.aem.AEMHttpUrlToIndex;
import com.dalteria.scanner.akka.to.aem.AEMPageInfo;

/**
 * Indexes the pages and assets an AEM (IMS) crawl finds: a page is rendered by the author instance and indexed with
 * its jcr:content title and description under its url on the publish domain; an asset's original is downloaded,
 * parsed and indexed. Unpublished content is skipped unless the crawl includes it.
 */
public class AEMIMSPageIndexer {

	static final String SOURCE = "AEM";
	private static final SBLogger logger = LogManager.getLogger(AEMIMSPageIndexer.class.getName());

	private final Collection collection;

	public AEMIMSPageIndexer(Collection collection) {
		this.collection = collection;
	}

	public boolean index(AEMHttpUrlToIndex context, AEMPageInfo info) throws IOException {
		// Content with an unknown (null) replication action is still indexed. Only content known
		// to be unpublished is skipped, and it returns false.
		if (!context.isSkipPublishCheck() && info.getReplicationAction() != null && !info.isPublished()) {
			return false;
		}
		String domain = context.getPublishDomain() != null && !context.getPublishDomain().isEmpty()
				? context.getPublishDomain() : context.getAuthorInstanceUrl();
		domain = domain.replaceAll("/+$", "");
		AEMContentApiClient client = context.getApiClient();
		if (AEMContentApiClient.ASSET.equals(info.getType())) {
			try (InputStream in = client.open(info.getPath() + "/jcr:content/renditions/original")) {
				// The file name is the last path segment, so "/content/dam/a/b.pdf" is indexed as
				// "b.pdf" under domain + "/content/dam/a/b.pdf".
				return IndexerHelper.indexStream(collection, in, info.getPath().substring(info.getPath().lastIndexOf('/') + 1),
						domain + info.getPath(), SOURCE);
			}
		}
		Document page;
		// wcmmode=disabled asks the author instance for the page as it would be published, without
		// authoring markup.
		try (InputStream in = client.open(info.getPath() + ".html?wcmmode=disabled")) {
			page = Jsoup.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONObject properties = info.getJcrContentProperties() == null ? new JSONObject() : info.getJcrContentProperties();
		Map<String, String> fields = new LinkedHashMap<>();
		// jcr:title wins, and the HTML <title> is used only when the property was not collected.
		fields.put(FieldsEnum.TITLE.toString(), properties.optString("jcr:title", page.title()));
		fields.put(FieldsEnum.DESCRIPTION.toString(), properties.optString("jcr:description", ""));
		fields.put(FieldsEnum.CONTENT.toString(), page.body() == null ? "" : page.body().text());
		fields.put(FieldsEnum.LASTMODIFIED.toString(), info.getLastModified());
		boolean indexed = IndexerHelper.indexFields(collection, domain + info.getPath() + ".html", fields, "html", SOURCE);
		if (!indexed) {
			logger.info(collection.getName() + ": AEM page " + info.getPath() + " was not indexed");
		}
		return indexed;
	}
}
