/*
 * Indexes one Alfresco node: a node with a download URL is fetched and parsed; otherwise a record
 * is built from its title (or name), modification date, creator and MIME type.
 */
package com.dalteria.scanner.akka.business.alfresco;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoNode;
import com.dalteria.scanner.http.PooledHttpClientFactory;

/**
 * Indexes Alfresco nodes: downloads a node's content with the crawl's authorization, parses and indexes it under the
 * node's url; a node without content is indexed from its properties.
 */
public class AlfrescoNodeIndexer {

	static final String SOURCE = "Alfresco";

	private final Collection collection;
	/** Value of the Authorization header of the crawl. */
	private final String authToken;

	public AlfrescoNodeIndexer(Collection collection, String authToken) {
		this.collection = collection;
		this.authToken = authToken;
	}

	public boolean index(AlfrescoNode node) {
		if (node.getDownloadUrl() != null && !node.getDownloadUrl().isEmpty()) {
			HttpGet get = new HttpGet(node.getDownloadUrl());
			get.setHeader("Authorization", authToken);
			// The pooled shared client is used, and the node URL, not the download URL, becomes
			// the indexed address.
			return IndexerHelper.indexDownload(collection, PooledHttpClientFactory.getClient(), get, node.getUrl(), SOURCE);
		}
		Map<String, String> fields = new LinkedHashMap<>();
		// An empty title falls back to the name, just as a null one does.
		fields.put(FieldsEnum.TITLE.toString(), node.getTitle() != null && !node.getTitle().isEmpty() ? node.getTitle() : node.getName());
		fields.put(FieldsEnum.LASTMODIFIED.toString(), node.getModifiedAt());
		fields.put(FieldsEnum.AUTHOR.toString(), node.getCreatedBy());
		return IndexerHelper.indexFields(collection, node.getUrl(), fields, node.getMimeType(), SOURCE);
	}
}
