/*
 * Returns whatever ElasticRestClient.getInstance() holds, giving callers one static entry point
 * for the search client.
 */
package com.dalteria.index;

/**
 * Hands out the {@link SearchClient} of this deployment (AWS signed on AWS, else the configured cluster).
 */
public final class SearchClientFactory {

	private SearchClientFactory() {
	}

	public static SearchClient getClient() {
		return ElasticRestClient.getInstance();
	}
}
