/*
 * Talks to one Salesforce org over HTTP. authenticate posts a form to the token URL once and keeps
 * the access token and instance URL in fields. Each public call authenticates first, then GETs a
 * path under dataUrl, which is built from the stored instance URL. send adds the bearer header
 * only once a token is held, so the token request itself goes out without it. Any answer with
 * status 400 or above becomes an IOException carrying the status, method, URL and body.
 */
package com.dalteria.api.web.ui.collection.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client of the Salesforce REST API of an org: OAuth 2.0 sign-in (username-password or client credentials flow),
 * connection test, list and description of the objects (sObjects).
 */
public class SalesforceApiClient {

	private final SalesforcePlatformCredentials credentials;
	/**
	 * Null until authenticate succeeds. Once set, authenticate returns at once and send adds it as
	 * a bearer header; later calls reuse it and nothing here refreshes it.
	 */
	private String accessToken;
	/**
	 * Taken from the token answer with trailing slashes removed. dataUrl prefixes every data
	 * request with it.
	 */
	private String instanceUrl;

	public SalesforceApiClient(SalesforcePlatformCredentials credentials) {
		this.credentials = credentials;
	}

	/** Signs in and reads the API versions: the org's instance URL, API version and user id. */
	public JSONObject testConnection() throws IOException {
		// GETs the versioned data root and returns only its key names as resources. The apiVersion
		// returned is the configured value as given, not the default that dataUrl falls back to.
		authenticate();
		JSONObject identity = new JSONObject(get(dataUrl() + "/"));
		return new JSONObject().put("instanceUrl", instanceUrl).put("apiVersion", credentials.getApiVersion())
				.put("resources", identity.keySet());
	}

	/** The objects of the org (the "sobjects" list of the describe global call). */
	public JSONObject listSObjects() throws IOException {
		authenticate();
		return new JSONObject(get(dataUrl() + "/sobjects/"));
	}

	/** Fields and relations of one object. */
	public JSONObject describeSObject(String objectName) throws IOException {
		authenticate();
		// The object name is URL-encoded so that it stays one path segment.
		return new JSONObject(get(dataUrl() + "/sobjects/" + URLEncoder.encode(objectName, StandardCharsets.UTF_8)
				+ "/describe/"));
	}

	private String dataUrl() {
		// Without a configured version the default is used. A leading v is dropped, so both 59.0
		// and v59.0 give a path ending in /services/data/v59.0.
		String version = credentials.getApiVersion() == null ? "59.0" : credentials.getApiVersion();
		return instanceUrl + "/services/data/v" + (version.startsWith("v") ? version.substring(1) : version);
	}

	/** Gets an access token once, by the flow of the credentials. */
	void authenticate() throws IOException {
		if (accessToken != null) {
			return;
		}
		// The grant type selects the flow. The client id and secret are sent in both flows.
		StringBuilder form = new StringBuilder("grant_type=")
				.append(credentials.isClientCredentialsFlow() ? "client_credentials" : "password");
		append(form, "client_id", credentials.getClientId());
		append(form, "client_secret", credentials.getClientSecret());
		if (!credentials.isClientCredentialsFlow()) {
			append(form, "username", credentials.getUsername());
			// In the password flow the security token, when set, is appended directly to the
			// password.
			append(form, "password", credentials.getPassword()
					+ (credentials.getSecurityToken() == null ? "" : credentials.getSecurityToken()));
		}
		// A failing token call throws from send before either field is set, so the next call signs
		// in again.
		JSONObject token = new JSONObject(send("POST", credentials.getTokenUrl(), form.toString(),
				"application/x-www-form-urlencoded"));
		accessToken = token.getString("access_token");
		instanceUrl = token.getString("instance_url").replaceAll("/+$", "");
	}

	private static void append(StringBuilder form, String name, String value) {
		// Null values are sent as empty strings. Names are written raw; values are URL-encoded in
		// UTF-8.
		form.append('&').append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}

	private String get(String url) throws IOException {
		return send("GET", url, null, null);
	}

	private String send(String method, String url, String body, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Accept", "application/json");
		// Absent only during the token POST, because authenticate sets accessToken after that call
		// returns.
		if (accessToken != null) {
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
		}
		conn.setConnectTimeout(15_000);
		conn.setReadTimeout(60_000);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		// Status 400 and above reads the error stream instead. When that stream is null the text
		// is empty.
		try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
			String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= 400) {
				throw new IOException("Salesforce answered " + status + " for " + method + " " + url + ": " + text);
			}
			return text;
		} finally {
			// Runs after a success or a thrown error alike.
			conn.disconnect();
		}
	}
}
