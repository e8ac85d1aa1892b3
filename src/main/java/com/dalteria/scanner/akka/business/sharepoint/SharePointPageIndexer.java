/*
 * Downloads the bytes of a SharePoint Online file and indexes them through
 * IndexerHelper.indexDownload. It authenticates with the token carried by the item, when there is
 * one.
 */
package com.dalteria.scanner.akka.business.sharepoint;

import org.apache.hc.client5.http.classic.methods.HttpGet;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.sharepoint.SharePointOnlineURLToIndex;

/** Indexes the files of a SharePoint Online crawl: downloads the file's content through the Graph API, parses and indexes it. */
public class SharePointPageIndexer {

	static final String SOURCE = "SharePoint";

	private final Collection collection;

	public SharePointPageIndexer(Collection collection) {
		this.collection = collection;
	}

	public boolean index(SharePointOnlineURLToIndex item) {
		// The item url is that of a Graph drive item. The /content suffix requests the file bytes
		// rather than its metadata.
		HttpGet request = new HttpGet(item.getUrl() + "/content");
		// Without a token the request is sent with no Authorization header.
		if (item.getToken() != null) {
			request.setHeader("Authorization", "Bearer " + item.getToken().getToken());
		}
		// The web url, when known, is the url stored with the document. The download itself always
		// uses the Graph url.
		String url = item.getWebUrl() != null ? item.getWebUrl() : item.getUrl();
		return IndexerHelper.indexDownload(collection, item.getClient(), request, url, SOURCE);
	}
}
