/*
 * Obtains and caches Adobe IMS access tokens in a static, thread-shared map. Each grant has its
 * own cache key, and a cached token is returned while its stored expiry lies in the future. On a
 * miss, the grant's request runs and the answer's access_token is stored with an expiry one minute
 * early. The JWT grant first builds and signs the assertion locally, then exchanges it at IMS.
 */
package com.dalteria.scanner.akka.business.aem;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Access tokens of Adobe IMS for the AEM content APIs: by the client credentials grant or by a JWT signed with the
 * technical account's private key; a token is reused until a minute before it expires.
 */
public final class AEMIMSTokenManager {

	static final String IMS = "https://ims-na1.adobelogin.com";
	/**
	 * Maps a cache key to {token, expiry in epoch milliseconds as text}.
	 */
	private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private AEMIMSTokenManager() {
	}

	/** Token of the client credentials grant for the scope. */
	public static String getToken(String clientId, String clientSecret, String scope) throws IOException {
		// The key combines client and scope, so the same client with another scope gets its own
		// token.
		return cached("cc|" + clientId + "|" + scope, () -> form(IMS + "/ims/token/v3", "grant_type=client_credentials"
				+ "&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret) + "&scope=" + encode(scope)));
	}

	/**
	 * Token of the JWT grant: the JWT names the organization (issuer), the technical account (subject), the client
	 * (audience) and the comma separated metascopes, and is signed RS256 with the PKCS#8 PEM private key.
	 */
	public static String getTokenViaJWT(String clientId, String clientSecret, String imsOrgId, String technicalAccountId,
			String scopes, String privateKeyPem) throws IOException {
		// Cached per client and technical account. The JWT is only built on a cache miss.
		return cached("jwt|" + clientId + "|" + technicalAccountId, () -> {
			String jwt;
			try {
				// The assertion is valid for one hour from now, counted in epoch seconds.
				jwt = jwt(clientId, imsOrgId, technicalAccountId, scopes, privateKeyPem, System.currentTimeMillis() / 1000 + 3600);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				// Key parsing, bad Base64 and signing errors all surface as IOException, like a
				// failed token request.
				throw new IOException("IMS JWT could not be signed: " + e.getMessage(), e);
			}
			return form(IMS + "/ims/exchange/jwt", "client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret)
					+ "&jwt_token=" + encode(jwt));
		});
	}

	static String jwt(String clientId, String imsOrgId, String technicalAccountId, String scopes, String privateKeyPem,
			long expires) throws GeneralSecurityException {
		JSONObject claims = new JSONObject().put("exp", expires).put("iss", imsOrgId).put("sub", technicalAccountId)
				.put("aud", IMS + "/c/" + clientId);
		// "a, b,," becomes the claims IMS/s/a and IMS/s/b set to true. Blank entries are skipped.
		for (String scope : scopes.split(",")) {
			if (!scope.isBlank()) {
				claims.put(IMS + "/s/" + scope.trim(), true);
			}
		}
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		String unsigned = base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
		// Removes the BEGIN/END marker lines and all whitespace, leaving the Base64 body of the
		// PKCS#8 key.
		String key = privateKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		signature.update(unsigned.getBytes(StandardCharsets.US_ASCII));
		// Header, claims and signature all use URL-safe Base64 without padding, as JWTs require.
		return unsigned + "." + base64.encodeToString(signature.sign());
	}

	private interface TokenRequest {
		JSONObject request() throws IOException;
	}

	private static String cached(String key, TokenRequest request) throws IOException {
		String[] cached = TOKENS.get(key);
		// Still valid while the stored expiry, already one minute early, lies in the future.
		if (cached != null && Long.parseLong(cached[1]) > System.currentTimeMillis()) {
			return cached[0];
		}
		JSONObject answer = request.request();
		String token = answer.getString("access_token");
		// expires_in is taken as seconds, with one hour assumed when it is missing.
		long expiresMillis = answer.has("expires_in") ? answer.getLong("expires_in") * 1000 : 3_600_000;
		// Anything over 30 days in milliseconds is read as milliseconds. 86,399 seconds gives
		// 86,399,000 ms and is kept; a value of 86,399,000 gives 86,399,000,000, which exceeds
		// 2,592,000,000 and is divided back to 86,399,000.
		if (expiresMillis > 86_400_000L * 30) {
			expiresMillis /= 1000; // some IMS answers give milliseconds
		}
		TOKENS.put(key, new String[] { token, String.valueOf(System.currentTimeMillis() + expiresMillis - 60_000) });
		return token;
	}

	private static JSONObject form(String url, String body) throws IOException {
		try {
			HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				// The IMS answer body is included in the message to show why the grant failed.
				throw new IOException("IMS token request failed: HTTP " + response.statusCode() + " " + response.body());
			}
			return new JSONObject(response.body());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
