/*
 * Pins the webhook check: a signature counts only if it is the Base64 HMAC-SHA256 of the exact
 * body under the configured secret. An empty secret or a missing signature rejects every request.
 */
package com.dalteria.api.web.ui.collection.configuration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ConnectorSettingsTest {

	/**
	 * Builds the expected header value as the sender would: HMAC-SHA256 over the body bytes,
	 * Base64-encoded.
	 */
	private static String sign(byte[] body, String secret) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(body));
	}

	@Test
	void webhookHmacMustMatchTheBodyAndTheSecret() throws Exception {
		byte[] body = "{\"id\":42}".getBytes(StandardCharsets.UTF_8);
		String signature = sign(body, "s3cret");
		assertTrue(ConnectorSettings.validHmac(body, "s3cret", signature));
		// A body differing by one character, or a different secret, must fail with the same
		// signature.
		assertFalse(ConnectorSettings.validHmac("{\"id\":43}".getBytes(StandardCharsets.UTF_8), "s3cret", signature));
		assertFalse(ConnectorSettings.validHmac(body, "other", signature));
	}

	@Test
	void noWebhookPassesWithoutAConfiguredSecret() throws Exception {
		byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
		// An empty configured secret rejects even a well-formed signature.
		assertFalse(ConnectorSettings.validHmac(body, "", sign(body, "x")));
		assertFalse(ConnectorSettings.validHmac(body, "s3cret", null));
		// sameSecret needs both values present and non-empty; a prefix of the secret does not
		// match.
		assertFalse(ConnectorSettings.sameSecret(null, "anything"));
		assertFalse(ConnectorSettings.sameSecret("", ""));
		assertFalse(ConnectorSettings.sameSecret("s3cret", "s3cre"));
		assertTrue(ConnectorSettings.sameSecret("s3cret", "s3cret"));
	}
}
