/*
 * Gathers the helpers that every connector settings service in the package calls: looking up a
 * collection, building responses, writing plain and encrypted scanner settings, masking secrets on
 * the way out, probing a remote service and checking webhook authentication. Every response is
 * HTTP 200, and the real outcome travels in the body, either as a CommonResponse code with a
 * success flag or as a JSONObject with a success key. A secret is written by putSecret and read
 * back by secret under the same purpose string.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.json.JSONObject;

/** What the connector settings services share: storing, masking and testing a collection's scanner settings. */
final class ConnectorSettings {

	static final int NOT_FOUND = 40010;
	/**
	 * settings() sends this only for a non-empty secret, so the UI sees "" for a secret never set
	 * and this mask for one that is.
	 */
	static final String MASK = "********";

	private ConnectorSettings() {
	}

	/** The collection of the id, or null when there is none. */
	static Collection collection(int colId) {
		CollectionManager manager = CollectionManager.getInstance();
		return manager.isCollectionExist(colId) ? manager.getCollection(colId) : null;
	}

	static Response ok(Object entity) {
		// A JSONObject is sent as its JSON text; any other entity, such as a CommonResponse, is
		// left to the JAX-RS writers.
		return Response.status(Response.Status.OK).entity(entity instanceof JSONObject ? entity.toString() : entity).build();
	}

	static Response notFound() {
		return ok(new CommonResponse(NOT_FOUND, "Collection not found", false));
	}

	static Response invalid(String message) {
		return ok(new CommonResponse(400, message, false));
	}

	static boolean blank(String value) {
		return value == null || value.isBlank();
	}

	/** Puts the value when it has one. */
	static void put(Properties settings, String key, Object value) {
		// The value is trimmed before storing, and a null or whitespace-only value leaves the key
		// out: " x " becomes "x", and "   " adds nothing.
		if (value != null && !blank(value.toString())) {
			settings.setProperty(key, value.toString().trim());
		}
	}

	/** Puts the secret encrypted; a masked value sent back by the UI keeps the stored one. */
	static void putSecret(Properties settings, String key, String value, String purpose) throws GeneralSecurityException {
		if (!blank(value) && !MASK.equals(value)) {
			// secret() hands its purpose to decrypt2, so a key has to be read with the purpose it
			// was written with, as JiraServices does through one PURPOSE constant.
			settings.setProperty(key, CollectionManager.getInstance().getAESAlgorithm().encrypt2(value, purpose));
		}
	}

	/** The stored secret in plain text ("" when none or it cannot be read). */
	static String secret(Collection collection, String key, String purpose) {
		String stored = collection.getScannerSettings().getProperty(key, "");
		try {
			// Any decryption failure is swallowed into "", so a caller building a header gets an
			// empty password instead of an exception.
			return stored.isEmpty() ? "" : CollectionManager.getInstance().getAESAlgorithm().decrypt2(stored, purpose);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}

	/** Stores the settings into the collection's scanner settings and the configuration file. */
	static Response save(int colId, Properties settings) {
		CollectionManager manager = CollectionManager.getInstance();
		// There is no existence check and no failure path: callers confirm the collection first,
		// and the reply is always the success response.
		manager.updateScannerSettings(colId, settings);
		manager.updateConfigFile(colId);
		return ok(new CommonResponse(200, "Settings updated", true));
	}

	/** The listed settings of the collection, secrets masked. */
	static Response settings(int colId, Set<String> secrets, String... keys) {
		Collection collection = collection(colId);
		if (collection == null) {
			return notFound();
		}
		JSONObject values = new JSONObject();
		for (String key : keys) {
			String value = collection.getScannerSettings().getProperty(key, "");
			// Example: a stored token "abc" listed in secrets comes out as the mask, a missing key
			// comes out as "", and a non-secret key keeps its stored text.
			values.put(key, secrets.contains(key) && !value.isEmpty() ? MASK : value);
		}
		return ok(new JSONObject().put("settings", values).put("success", true));
	}

	static String basic(String user, String password) {
		// Joins user and password with a colon and Base64-encodes the UTF-8 bytes: ("user", "pw")
		// gives "Basic dXNlcjpwdw==".
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** GETs the url with the authorization (none when null) and answers whether the service accepted it. */
	static Response probe(String url, String authorization) {
		return probe(url, "Authorization", authorization);
	}

	/** GETs the url with the header (none when its value is null) and answers whether the service accepted it. */
	static Response probe(String url, String header, String value) {
		HttpGet get = new HttpGet(url);
		if (value != null) {
			get.addHeader(header, value);
		}
		get.addHeader("Accept", "application/json");
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// Only the status code is kept; the response body is discarded.
			int code = client.execute(get, response -> response.getCode());
			boolean success = code >= 200 && code < 300;
			// A 2xx answer is reported with code 200; otherwise the HTTP status becomes the body
			// code, so 403 gives code 403 "Authentication failed" and 404 gives "Connection failed
			// with HTTP 404".
			String message = success ? "Connection successful"
					: code == 401 || code == 403 ? "Authentication failed" : "Connection failed with HTTP " + code;
			return ok(new CommonResponse(success ? 200 : code, message, success));
		} catch (Exception e) {
			// A bad URL, an unreachable host or a timeout ends here, with the fixed code 50055 and
			// the exception's message.
			return ok(new CommonResponse(50055, "Connection failed: " + e.getMessage(), false));
		}
	}

	/** Whether the signature is the Base64 HMAC-SHA256 of the body under the secret (never without a secret). */
	static boolean validHmac(byte[] body, String secret, String signature) {
		if (secret == null || secret.isEmpty() || signature == null || body == null) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The MAC covers the raw body bytes and is compared as Base64 text with the trimmed
			// signature through MessageDigest.isEqual, which does not stop at the first differing
			// byte.
			byte[] expected = Base64.getEncoder().encode(mac.doFinal(body));
			return MessageDigest.isEqual(expected, signature.trim().getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the sent secret is the configured one (never without a configured secret). */
	static boolean sameSecret(String configured, String sent) {
		return configured != null && !configured.isEmpty() && sent != null
				&& MessageDigest.isEqual(configured.getBytes(StandardCharsets.UTF_8), sent.getBytes(StandardCharsets.UTF_8));
	}
}
