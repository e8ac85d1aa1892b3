/*
 * Checks that KeyUtil rebuilds public and private keys from their encoded forms, both for pairs
 * from getKeyPair and for RSA. It throws GeneralSecurityException for empty input or for private
 * key bytes given as a public key.
 */
package com.normenix.util.security;

import static org.junit.jupiter.api.Assertions.*;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

	@Test
	void restoresEncodedKeysOfEitherAlgorithm() throws Exception {
		KeyPair dsa = KeyUtil.getKeyPair();
		assertEquals(dsa.getPublic(), KeyUtil.getPublic(dsa.getPublic().getEncoded()));
		assertEquals(dsa.getPrivate(), KeyUtil.getPrivate(dsa.getPrivate().getEncoded()));
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The RSA key comes back as RSA, so the algorithm follows the encoded input.
		assertEquals("RSA", KeyUtil.getPublic(rsa.getPublic().getEncoded()).getAlgorithm());
	}

	@Test
	void emptyOrPrivateMaterialIsNoPublicKey() {
		assertThrows(GeneralSecurityException.class, () -> KeyUtil.getPublic(new byte[0]));
		assertThrows(GeneralSecurityException.class, () -> KeyUtil.getPublic(KeyUtil.getKeyPair().getPrivate().getEncoded()));
	}
}
