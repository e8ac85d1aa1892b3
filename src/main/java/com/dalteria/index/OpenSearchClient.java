/*
 * Builds a search client for a domain described by the AWS configuration map and attaches a
 * signing interceptor to every HTTP request. Index listing is narrowed to user indices. create
 * reads the map and uses static keys when accessKey is present and non-empty, or the SDK's default
 * credential chain otherwise. It then passes host, region and credentials to build.
 */
package com.dalteria.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;

/**
 * {@link SearchClient} for an Amazon OpenSearch Service domain: requests are signed (SigV4) by
 * {@link AwsSdk2SigningInterceptor}; the domain comes from {@link ConfigFile#getAWSConfiguration()}.
 */
public class OpenSearchClient extends ElasticRestClient {

	static final String SERVICE_NAME = "es";

	OpenSearchClient(RestHighLevelClient client) {
		super(client, null);
	}

	/** Client for the configured domain (keys host, region and, for key authentication, accessKey/secretKey). */
	static OpenSearchClient create() {
		Map<String, String> aws = ConfigFile.getAWSConfiguration();
		String accessKey = aws.get("accessKey");
		AwsCredentialsProvider credentials = accessKey == null || accessKey.isEmpty()
				? DefaultCredentialsProvider.create()
				: StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, aws.get("secretKey")));
		return new OpenSearchClient(build(aws.get("host"), Region.of(aws.get("region")), credentials));
	}

	static RestHighLevelClient build(String endpoint, Region region, AwsCredentialsProvider credentials) {
		HttpHost host = HttpHost.create(endpoint.contains("://") ? endpoint : "https://" + endpoint);
		// addInterceptorLast puts the signer after any other request interceptors, so it signs the
		// request in its final form.
		return new RestHighLevelClient(RestClient.builder(host).setHttpClientConfigCallback(b -> b
				.addInterceptorLast(new AwsSdk2SigningInterceptor(SERVICE_NAME, credentials, region))));
	}

	/** The domain's indices without the service's own (dot-prefixed) ones. */
	@Override
	public List<HashMap<String, String>> getCatIndices() {
		try {
			List<HashMap<String, String>> rows = new com.fasterxml.jackson.databind.ObjectMapper()
					.readValue(performRequest("GET", "/_cat/indices?format=json", null), new OpenSearchMapListType(this));
			// Drops rows without an index name as well as names starting with a dot.
			rows.removeIf(row -> row.get("index") == null || row.get("index").startsWith("."));
			return rows;
		} catch (Exception e) {
			logger.error("Listing indices failed: " + e.getMessage());
			// Any failure, including a response that cannot be parsed, yields an empty list after
			// logging, so callers cannot tell an empty domain from an unreachable one.
			return new java.util.ArrayList<>();
		}
	}
}
