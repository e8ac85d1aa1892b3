/*
 * Runs Query Builder requests against an AEM author instance and turns each hit into an
 * AEMPageInfo with path, type, replication action, modification date, MIME type and selected
 * jcr:content properties. Every request first gets an IMS token: through the JWT grant when a
 * private key is set, otherwise through client credentials. Delta discovery adds a date range to
 * the published filter. If that request fails, it retries with the published filter alone and
 * records the fallback in a flag read through wasDeltaFallback. Content streams returned by open
 * belong to the caller, who must close them.
 */
package com.dalteria.scanner.akka.business.aem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dalteria.scanner.akka.to.aem.AEMPageInfo;

/**
 * Finds the pages and assets of an AEM author instance with the Query Builder (authenticated by an Adobe IMS token):
 * all of them, the published ones, or those modified since a date; reads their content.
 */
public class AEMContentApiClient implements AutoCloseable {

	/**
	 * PAGE and ASSET serve both as the Query Builder type and as the type stored on each
	 * AEMPageInfo. ACTIVATE is the replication action that counts as published.
	 */
	static final String PAGE = "cq:Page";
	static final String ASSET = "dam:Asset";
	static final String ACTIVATE = "Activate";

	private final String authorUrl;
	private final String clientId;
	private final String clientSecret;
	private final String scope;
	private final String imsOrgId;
	private final String technicalAccountId;
	private final String privateKey;
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
			.followRedirects(HttpClient.Redirect.NORMAL).build();
	/**
	 * Space-separated property names, kept normalized by setAdditionalProperties.
	 */
	private String additionalProperties = "";
	/**
	 * Set again on every delta call, so it only describes the most recent one.
	 */
	private boolean deltaFallback;

	/** A client authenticated by the client credentials grant. */
	public AEMContentApiClient(String authorUrl, String clientId, String clientSecret, String scope) {
		// The null private key makes get use the client credentials grant.
		this(authorUrl, clientId, clientSecret, null, null, scope, null);
	}

	/** A client authenticated by the JWT grant. */
	public AEMContentApiClient(String authorUrl, String clientId, String clientSecret, String imsOrgId,
			String technicalAccountId, String scopes, String privateKey) {
		this.authorUrl = authorUrl.replaceAll("/+$", "");
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.imsOrgId = imsOrgId;
		this.technicalAccountId = technicalAccountId;
		this.scope = scopes;
		this.privateKey = privateKey;
	}

	/** Further jcr:content properties (space or comma separated) to read with each page. */
	public void setAdditionalProperties(String additionalProperties) {
		// "foo,bar " becomes "foo bar". A null becomes "", which adds no names.
		this.additionalProperties = additionalProperties == null ? "" : additionalProperties.replace(',', ' ').trim();
	}

	public List<AEMPageInfo> discoverAllPages(String rootPath) throws IOException {
		return query(PAGE, rootPath, Map.of());
	}

	public List<AEMPageInfo> discoverPublishedPages(String rootPath) throws IOException {
		return query(PAGE, rootPath, published());
	}

	/** The published pages modified since the date (ISO); the published pages when the date query fails. */
	public List<AEMPageInfo> discoverPagesModifiedSince(String rootPath, String since) throws IOException {
		return modifiedSince(PAGE, rootPath, since);
	}

	public List<AEMPageInfo> discoverAllAssets(String rootPath) throws IOException {
		return query(ASSET, rootPath, Map.of());
	}

	public List<AEMPageInfo> discoverPublishedAssets(String rootPath) throws IOException {
		return query(ASSET, rootPath, published());
	}

	public List<AEMPageInfo> discoverAssetsModifiedSince(String rootPath, String since) throws IOException {
		return modifiedSince(ASSET, rootPath, since);
	}

	/** Whether the last delta query failed and all published content was read instead. */
	public boolean wasDeltaFallback() {
		return deltaFallback;
	}

	private List<AEMPageInfo> modifiedSince(String type, String rootPath, String since) throws IOException {
		// The copy keeps the published property filter, and the date range narrows it further.
		Map<String, String> filter = new LinkedHashMap<>(published());
		// Pages carry their date as cq:lastModified and assets as jcr:lastModified, both under
		// jcr:content.
		filter.put("daterange.property", "jcr:content/" + ("cq:Page".equals(type) ? "cq:lastModified" : "jcr:lastModified"));
		filter.put("daterange.lowerBound", since);
		try {
			deltaFallback = false;
			return query(type, rootPath, filter);
		} catch (IOException e) {
			deltaFallback = true;
			return query(type, rootPath, published());
		}
	}

	private static Map<String, String> published() {
		return Map.of("property", "jcr:content/cq:lastReplicationAction", "property.value", ACTIVATE);
	}

	/** The content of the type under the root, with the filter of the Query Builder. */
	List<AEMPageInfo> query(String type, String rootPath, Map<String, String> filter) throws IOException {
		// p.limit=-1 asks for all hits in one answer. p.hits=full with p.nodedepth=1 brings the
		// jcr:content child inline, which toInfo reads.
		StringBuilder url = new StringBuilder(authorUrl).append("/bin/querybuilder.json?type=").append(encode(type))
				.append("&path=").append(encode(rootPath)).append("&p.limit=-1&p.hits=full&p.nodedepth=1");
		// Keys and values are URL-encoded one by one, so values such as dates with '+' or ':'
		// survive the query string.
		filter.forEach((key, value) -> url.append('&').append(encode(key)).append('=').append(encode(value)));
		JSONObject answer = new JSONObject(text(get(url.toString())));
		List<AEMPageInfo> found = new ArrayList<>();
		JSONArray hits = answer.optJSONArray("hits");
		for (int i = 0; hits != null && i < hits.length(); i++) {
			found.add(toInfo(hits.getJSONObject(i), type));
		}
		return found;
	}

	AEMPageInfo toInfo(JSONObject hit, String type) {
		AEMPageInfo info = new AEMPageInfo(hit.optString("jcr:path"), type);
		JSONObject content = hit.optJSONObject("jcr:content");
		if (content != null) {
			info.setReplicationAction(content.optString("cq:lastReplicationAction", null));
			// Pages have cq:lastModified; otherwise jcr:lastModified is used, and null when
			// neither is present.
			info.setLastModified(content.optString("cq:lastModified", content.optString("jcr:lastModified", null)));
			JSONObject metadata = content.optJSONObject("metadata");
			// dc:format sits under jcr:content/metadata, which only assets normally have, so pages
			// get a null MIME type.
			info.setMimeType(metadata != null ? metadata.optString("dc:format", null) : null);
			JSONObject properties = new JSONObject();
			// The four standard names plus the configured ones. A name missing from jcr:content is
			// skipped rather than stored as null.
			for (String name : ("jcr:title jcr:description sling:resourceType cq:template " + additionalProperties).split("\\s+")) {
				if (!name.isEmpty() && content.has(name)) {
					properties.put(name, content.get(name));
				}
			}
			info.setJcrContentProperties(properties);
		}
		return info;
	}

	/** The content at the path of the author instance (a rendition or a page rendering); a query after '?' is sent as it is. */
	public InputStream open(String path) throws IOException {
		int query = path.indexOf('?');
		try {
			// Only the path part goes through URI encoding, so "/content/a
			// b.html?wcmmode=disabled" is sent as "/content/a%20b.html?wcmmode=disabled".
			return get(authorUrl + new URI(null, null, query < 0 ? path : path.substring(0, query), null).toASCIIString()
					+ (query < 0 ? "" : path.substring(query)));
		} catch (URISyntaxException e) {
			throw new IOException("invalid path " + path, e);
		}
	}

	private InputStream get(String url) throws IOException {
		// A token is requested on every call, and the token manager serves it from its cache until
		// shortly before expiry.
		String token = privateKey != null && !privateKey.isEmpty()
				? AEMIMSTokenManager.getTokenViaJWT(clientId, clientSecret, imsOrgId, technicalAccountId, scope, privateKey)
				: AEMIMSTokenManager.getToken(clientId, clientSecret, scope);
		try {
			HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(url))
					.header("Authorization", "Bearer " + token).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
			if (response.statusCode() != 200) {
				// The body is closed before throwing so the connection is released. Only status
				// 200 counts as success.
				response.body().close();
				throw new IOException(url + " answered HTTP " + response.statusCode());
			}
			return response.body();
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching InterruptedException clears, before
			// wrapping the exception.
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
	}

	private static String text(InputStream in) throws IOException {
		// The stream is always closed, including after a read failure.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String encode(String value) {
		// A null value is sent as an empty parameter rather than failing.
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		http.close();
	}
}
