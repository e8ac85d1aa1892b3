/*
 * Fetches one page of a REST resource per fetchPage call. fetchPage builds the query parameters
 * for the resource's paging style, and send assembles the url, headers, authentication and
 * optional JSON body and parses the answer. items maps the array found to RestItems through dotted
 * field paths, and nextToken derives the token the caller passes back to get the following page.
 * The OAuth token and its expiry are mutable state guarded by the instance lock, and a 401 under
 * OAuth clears the token so the next request fetches a new one. Errors never escape fetchPage;
 * they come back as a RestPage flagged as an error.
 */
package com.dalteria.scanner.akka.business.restapi;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.restapi.RestConnectorDescriptor;
import com.dalteria.scanner.akka.to.restapi.RestConnectorDescriptor.RestResource;
import com.dalteria.scanner.akka.to.restapi.RestItem;

/**
 * Reads the items of the resources of a REST connector, one page at a time: authenticates as the descriptor says
 * (bearer token, basic, api key, OAuth 2 client credentials), pages by offset, page number or cursor, and maps the
 * items' fields to {@link RestItem}s.
 */
public class RestApiClient {

	private static final SBLogger logger = LogManager.getLogger(RestApiClient.class.getName());

	private final RestConnectorDescriptor descriptor;
	private final String connectorName;
	/** The credential: a token, user:password, an api key, or clientId:clientSecret. */
	private final String secret;
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
			.followRedirects(HttpClient.Redirect.NORMAL).build();
	/**
	 * The cached OAuth token. It is null until the first OAuth request and again after a 401.
	 */
	private String oauthToken;
	/**
	 * Long.MAX_VALUE means no expiry, which applies when the token answer has no positive
	 * expires_in.
	 */
	private long oauthTokenExpiry = Long.MAX_VALUE;

	public RestApiClient(RestConnectorDescriptor descriptor, String connectorName, String secret) {
		this.descriptor = descriptor;
		this.connectorName = connectorName;
		// An empty secret makes authorize send no credentials.
		this.secret = secret == null ? "" : secret;
	}

	/** The page of the resource that the token designates (the first page for null); an error page when it fails. */
	public RestPage fetchPage(RestResource resource, String pageToken) {
		try {
			Map<String, String> query = new LinkedHashMap<>();
			// The paging type is lower-cased and compared by prefix, so "Offset", "offset-limit"
			// and "OFFSET" all select offset paging.
			String pagination = lower(resource.getPaginationType());
			// The one token is read both ways: "40" means offset 40 or page 40, depending on the
			// paging type. A null or non-numeric token gives offset 0 and page 1.
			int offset = parseInt(pageToken, 0);
			int page = parseInt(pageToken, 1);
			// The page size is sent for every paging type except none or an unset type.
			if (resource.getPageSizeParam() != null && !pagination.isEmpty() && !"none".equals(pagination)) {
				query.put(resource.getPageSizeParam(), String.valueOf(resource.getPageSize()));
			}
			if (pagination.startsWith("offset") && resource.getOffsetParam() != null) {
				query.put(resource.getOffsetParam(), String.valueOf(offset));
			} else if (pagination.startsWith("page") && resource.getPageParam() != null) {
				query.put(resource.getPageParam(), String.valueOf(page));
			} else if (pagination.startsWith("cursor") && pageToken != null && resource.getCursorParam() != null
					&& resource.getCursorBodyKey() == null) {
				query.put(resource.getCursorParam(), pageToken);
			}
			// The token is passed on as a cursor only for cursor paging, for the body case.
			JSONObject root = send(resource, query, pagination.startsWith("cursor") ? pageToken : null);
			List<RestItem> items = items(resource, root);
			// items.size() drives the next offset, so offset 40 with 20 items gives 60.
			return new RestPage(items, nextToken(resource, pagination, root, items.size(), offset, page));
		} catch (IOException | RuntimeException e) {
			logger.error(connectorName + ": page of " + resource.getName() + " could not be read: " + e.getMessage(), e);
			// A failure gives a page with null items and no next token.
			return new RestPage(null, null, true);
		}
	}

	private JSONObject send(RestResource resource, Map<String, String> query, String cursor) throws IOException {
		// The base url and the resource path are joined as they are, with no slash added between
		// them.
		StringBuilder url = new StringBuilder(descriptor.getBaseUrl()).append(resource.getPath());
		String auth = lower(descriptor.getAuthType());
		// For key auth with a query parameter name set, the secret is added to the map that
		// fetchPage built, so it goes into the query.
		if (auth.contains("key") && descriptor.getApiKeyQueryParam() != null && !descriptor.getApiKeyQueryParam().isEmpty()) {
			query.put(descriptor.getApiKeyQueryParam(), secret);
		}
		// A path that already holds a query is continued with &.
		char separator = url.indexOf("?") < 0 ? '?' : '&';
		for (Map.Entry<String, String> parameter : query.entrySet()) {
			url.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
			separator = '&';
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString())).timeout(Duration.ofSeconds(60))
				.header("Accept", "application/json");
		// Descriptor headers are added before the authentication headers.
		descriptor.getHeaders().forEach(request::header);
		authorize(request, auth);
		if ("POST".equalsIgnoreCase(resource.getMethod())) {
			// A blank template gives an empty object. The template is parsed again for each
			// request, so a cursor written into it never carries over to the next one.
			JSONObject body = resource.getBodyTemplate() == null || resource.getBodyTemplate().isBlank() ? new JSONObject()
					: new JSONObject(resource.getBodyTemplate());
			if (cursor != null && resource.getCursorBodyKey() != null) {
				body.put(resource.getCursorBodyKey(), cursor);
			}
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
		} else {
			request.GET();
		}
		HttpResponse<String> response = execute(request.build());
		// Any status outside 2xx fails.
		if (response.statusCode() / 100 != 2) {
			// A 401 under OAuth drops the cached token so the next request fetches a new one. This
			// request still fails.
			if (response.statusCode() == 401 && auth.contains("oauth")) {
				synchronized (this) {
					oauthToken = null;
				}
			}
			throw new IOException("HTTP " + response.statusCode() + " from " + descriptor.getBaseUrl() + resource.getPath());
		}
		String text = response.body().trim();
		// A top-level array is wrapped under the empty key, which items reads instead of the items
		// path.
		return text.startsWith("[") ? new JSONObject().put("", new JSONArray(text)) : new JSONObject(text);
	}

	private void authorize(HttpRequest.Builder request, String auth) throws IOException {
		if (secret.isEmpty()) {
			return;
		}
		// The order of the tests matters. An auth type naming basic wins over every other word,
		// and "token" means bearer only when oauth is absent, so "oauth2-token" falls through to
		// the OAuth branch.
		if (auth.contains("basic")) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8)));
		} else if (auth.contains("bearer") || auth.contains("token") && !auth.contains("oauth")) {
			request.header("Authorization", "Bearer " + secret);
		} else if (auth.contains("key") && descriptor.getApiKeyHeader() != null && !descriptor.getApiKeyHeader().isEmpty()) {
			request.header(descriptor.getApiKeyHeader(), secret);
		} else if (auth.contains("oauth")) {
			request.header("Authorization", "Bearer " + oauthToken());
		}
	}

	/** OAuth 2 client credentials token, requested again when it has expired or was refused. */
	private synchronized String oauthToken() throws IOException {
		// A token is fetched when none is cached or its expiry has passed. The method is
		// synchronized, so parallel pages do not both fetch one.
		if (oauthToken == null || System.currentTimeMillis() >= oauthTokenExpiry) {
			// The secret splits at the first colon only, so the client secret may contain colons.
			// Without a colon the client secret is empty.
			String[] client = secret.split(":", 2);
			StringBuilder form = new StringBuilder("grant_type=client_credentials");
			if (descriptor.getOauthScope() != null && !descriptor.getOauthScope().isEmpty()) {
				form.append("&scope=").append(encode(descriptor.getOauthScope()));
			}
			HttpResponse<String> response = execute(HttpRequest.newBuilder(URI.create(descriptor.getOauthTokenUrl()))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
							(client[0] + ":" + (client.length > 1 ? client[1] : "")).getBytes(StandardCharsets.UTF_8)))
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build());
			if (response.statusCode() / 100 != 2) {
				throw new IOException("OAuth token request failed: HTTP " + response.statusCode());
			}
			JSONObject token = new JSONObject(response.body());
			// A missing access_token throws before anything is cached, so the next call tries
			// again.
			oauthToken = token.getString("access_token");
			long expiresIn = token.optLong("expires_in", 0);
			// expires_in is in seconds, so 3600 gives an expiry one hour from now.
			oauthTokenExpiry = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : Long.MAX_VALUE;
		}
		return oauthToken;
	}

	private HttpResponse<String> execute(HttpRequest request) throws IOException {
		try {
			return http.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			// The thread's interrupt status is set again before the interruption is turned into an
			// IOException.
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
	}

	/** The items at the resource's items path (the answer itself when it is an array), mapped to RestItems. */
	static List<RestItem> items(RestResource resource, JSONObject root) {
		// The empty key marks a wrapped array answer. Otherwise the items path is followed, and a
		// path that leads to anything but an array yields no items.
		Object found = root.has("") ? root.get("") : path(root, resource.getItemsPath());
		List<RestItem> items = new ArrayList<>();
		if (found instanceof JSONArray array) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				// Entries that are not objects are skipped.
				if (json == null) {
					continue;
				}
				RestItem item = new RestItem();
				item.setId(text(path(json, resource.getIdField())));
				item.setTitle(text(path(json, resource.getTitleField())));
				// Without a body field, the whole item JSON becomes the body.
				item.setBody(resource.getBodyField() == null ? json.toString() : text(path(json, resource.getBodyField())));
				String url = text(path(json, resource.getUrlField()));
				if (url == null && resource.getUrlTemplate() != null) {
					// Only the {id} placeholder is replaced, with the item's id: template
					// "/items/{id}" and id 7 give "/items/7".
					url = resource.getUrlTemplate().replace("{id}", String.valueOf(item.getId()));
				}
				item.setUrl(url);
				item.setCreatedAt(text(path(json, resource.getCreatedField())));
				item.setUpdatedAt(text(path(json, resource.getUpdatedField())));
				if (resource.getContentType() != null) {
					item.setContentType(resource.getContentType());
				}
				item.setResourceName(resource.getName());
				items.add(item);
			}
		}
		return items;
	}

	/** Token of the next page, null when this was the last. */
	static String nextToken(RestResource resource, String pagination, JSONObject root, int count, int offset, int page) {
		Object hasMore = path(root, resource.getHasMorePath());
		// An explicit has-more value decides. Without one, a full page means there is more: with
		// page size 50, 50 items gives more and 49 gives none.
		boolean more = hasMore != null ? Boolean.parseBoolean(hasMore.toString()) : count > 0 && count >= resource.getPageSize();
		if (pagination.startsWith("cursor")) {
			String cursor = text(path(root, resource.getNextCursorPath()));
			// Cursor paging ends on an empty cursor or an explicit has-more of false. Otherwise
			// the next cursor is returned even after a short page.
			return cursor == null || cursor.isEmpty() || hasMore != null && !more ? null : cursor;
		}
		if (!more) {
			return null;
		}
		if (pagination.startsWith("offset")) {
			// The next offset is where this page ended.
			return String.valueOf(offset + count);
		}
		// Unknown paging types, none included, give no next page.
		return pagination.startsWith("page") ? String.valueOf(page + 1) : null;
	}

	/** Value at a dotted path (a.b.c) of the object; null when absent. */
	static Object path(JSONObject json, String path) {
		if (path == null || path.isEmpty()) {
			// A null path means the field is not configured and gives null. An empty path means
			// the object itself.
			return path == null ? null : json;
		}
		Object current = json;
		// Keys are split on dots, so a key that contains a dot cannot be reached. A step into an
		// array returns null.
		for (String key : path.split("\\.")) {
			if (!(current instanceof JSONObject object) || !object.has(key)) {
				return null;
			}
			current = object.get(key);
		}
		// A JSON null reads as absent.
		return current == JSONObject.NULL ? null : current;
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	private static String lower(String value) {
		return value == null ? "" : value.toLowerCase(Locale.ROOT);
	}

	private static int parseInt(String value, int otherwise) {
		try {
			// Surrounding spaces are trimmed, so " 3 " gives 3.
			return value == null ? otherwise : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** One page of RestItems plus an opaque continuation token. */
	public static class RestPage {
		public final List<RestItem> items;
		public final String nextToken;
		/**
		 * True only for failed fetches, whose items and nextToken are both null.
		 */
		public final boolean error;

		public RestPage(List<RestItem> items, String nextToken) {
			this(items, nextToken, false);
		}

		public RestPage(List<RestItem> items, String nextToken, boolean error) {
			this.items = items;
			this.nextToken = nextToken;
			this.error = error;
		}
	}
}
