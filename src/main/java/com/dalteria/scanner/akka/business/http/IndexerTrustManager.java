/*
 * Neither check method throws, so every client and server certificate chain is accepted as given.
 * getAcceptedIssuers returns an empty array, which names no issuers.
 */
package com.dalteria.scanner.akka.business.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Trust manager of the crawl: the crawler indexes sites whatever their certificates (self-signed intranet sites too). */
public class IndexerTrustManager implements X509TrustManager {

	private final PageIndexer2 indexer;

	public IndexerTrustManager(PageIndexer2 indexer) {
		this.indexer = indexer;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
