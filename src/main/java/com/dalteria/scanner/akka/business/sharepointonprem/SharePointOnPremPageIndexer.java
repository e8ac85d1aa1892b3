/*
 * Downloads an on-premises SharePoint file with the crawl's HTTP client and indexes it through
 * IndexerHelper.indexDownload. The request goes to an escaped form of the file url, while the
 * unescaped url is the one stored with the document.
 */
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
		// An item without a file url is reported as not indexed, and no request is made.
		return url != null && IndexerHelper.indexDownload(collection, item.getHttpClient(),
				new HttpGet(escapeUrl(url)), url, SOURCE);
	}

	/** The url with the characters a request line cannot hold escaped in its path; escapes already there are kept. */
	static String escapeUrl(String url) {
		int hostStart = url.indexOf("://");
		// Without a scheme, the search starts at 0, so the first slash of the string begins the
		// path.
		int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
		// With no path, only spaces are escaped.
		if (pathStart < 0) {
			return url.replace(" ", "%20");
		}
		// Bare percent signs are escaped first, so the escapes added afterwards are not doubled.
		// For example, the path /sites/a b/100%/x%20y becomes /sites/a%20b/100%25/x%20y: the bare
		// % turns into %25 and the existing %20 is kept.
		return url.substring(0, pathStart).replace(" ", "%20") + url.substring(pathStart).replaceAll("%(?![0-9A-Fa-f]{2})", "%25")
				.replace(" ", "%20").replace("#", "%23").replace("[", "%5B").replace("]", "%5D").replace("{", "%7B").replace("}", "%7D");
	}
}
