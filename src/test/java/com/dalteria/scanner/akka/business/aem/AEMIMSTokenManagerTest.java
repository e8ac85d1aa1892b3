package com.dalteria.scanner.akka.business.aem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AEMIMSTokenManagerTest {

	@Test
	void jwtNamesOrganizationAccountClientAndScopesAndIsSignedWithTheKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
		String jwt = AEMIMSTokenManager.jwt("client1", "ORG@AdobeOrg", "TECH@techacct", "ent_aem_cloud_api, other", pem, 1700000000L);
		String[] parts = jwt.split("\\.");
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		assertEquals("ORG@AdobeOrg", claims.getString("iss"));
		assertEquals("https://ims-na1.adobelogin.com/c/client1", claims.getString("aud"));
		assertTrue(claims.getBoolean("https://ims-na1.adobelogin.com/s/other"));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(keys.getPublic());
		verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])));
	}
}
