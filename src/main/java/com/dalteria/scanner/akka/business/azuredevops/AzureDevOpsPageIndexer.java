/*
 * Fetches a wiki page's JSON from its API URL and indexes it under the page's web URL as markdown.
 * The page's own HTTP client is used when it has one, otherwise the shared pool. Only 2xx answers
 * are read, and any other status, I/O error or JSON error makes index return false after logging.
 */
package com.dalteria.scanner.akka.business.azuredevops;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONObject;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.azuredevops.AzureDevOpsURLToIndex;
import com.dalteria.scanner.http.PooledHttpClientFactory;

/** Indexes Azure DevOps wiki pages: reads a page with its content through the REST API and indexes it under its web url. */
public class AzureDevOpsPageIndexer {

	static final String SOURCE = "Azure DevOps";
	private static final SBLogger logger = LogManager.getLogger(AzureDevOpsPageIndexer.class.getName());

	private final Collection collection;

	public AzureDevOpsPageIndexer(Collection collection) {
		this.collection = collection;
	}

	public boolean index(AzureDevOpsURLToIndex page) {
		HttpGet get = new HttpGet(page.getApiURL());
		// The PAT value is sent after "Basic " as it is stored on the page.
		get.setHeader("Authorization", "Basic " + page.getPat());
		get.setHeader("Accept", "application/json");
		try {
			String body = (page.getClient() != null ? page.getClient() : PooledHttpClientFactory.getClient()).execute(get,
					response -> response.getCode() / 100 == 2 ? EntityUtils.toString(response.getEntity()) : null);
			if (body == null) {
				logger.info(collection.getName() + ": Azure DevOps page " + page.getApiURL() + " could not be read");
				return false;
			}
			return IndexerHelper.indexFields(collection, page.getUrl(), fields(new JSONObject(body), page.getLastModified()),
					"text/markdown", SOURCE);
		} catch (IOException | RuntimeException e) {
			logger.errorWithClassInfo("", e, false, AzureDevOpsPageIndexer.class);
			return false;
		}
	}

	/** Title (last segment of the page path) and content of a wiki page. */
	static Map<String, String> fields(JSONObject page, String lastModified) {
		Map<String, String> fields = new LinkedHashMap<>();
		String path = page.optString("path", "");
		// The title is the last path segment: "/Team/Setup/Install" gives "Install", and the root
		// path "/" gives "".
		fields.put(FieldsEnum.TITLE.toString(), path.substring(path.lastIndexOf('/') + 1));
		fields.put(FieldsEnum.CONTENT.toString(), page.optString("content", ""));
		// A null date leaves the field out instead of storing null.
		if (lastModified != null) {
			fields.put(FieldsEnum.LASTMODIFIED.toString(), lastModified);
		}
		return fields;
	}
}
