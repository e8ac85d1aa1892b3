/*
 * verify returns true for every host name and session, so TLS connections that use this verifier
 * make no host name check.
 */
package com.dalteria.scanner.akka.business.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Hostname verifier of the crawl: accepts the host names of the crawled sites, as {@link IndexerTrustManager} does their certificates. */
public class IndexerHostnameVerifier implements HostnameVerifier {

	private final PageIndexer2 indexer;

	public IndexerHostnameVerifier(PageIndexer2 indexer) {
		this.indexer = indexer;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
