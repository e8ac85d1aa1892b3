package com.dalteria.scanner.akka.business.sharepointonprem;

import org.apache.hc.client5.http.classic.methods.HttpGet;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.sharepointonprem.SharePointOnPremURLToIndex;

/** Indexes the files of an on-premises SharePoint crawl: downloads each file (with the crawl's authenticated client), parses and indexes it. */
public class SharePointOnPremPageIndexer {

	static final String SOURCE = "SharePoint On-Premises";

	private final Collection collection;

	public SharePointOnPremPageIndexer(Collection collection) {
		this.collection = collection;
	}

	public boolean index(SharePointOnPremURLToIndex item) {
		String url = item.getFileUrl();
		return url != null && IndexerHelper.indexDownload(collection, item.getHttpClient(),
				new HttpGet(url.replace(" ", "%20")), url, SOURCE);
	}
}
