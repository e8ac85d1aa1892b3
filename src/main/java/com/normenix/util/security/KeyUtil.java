/*
 * Makes DSA key pairs for signing licences and rebuilds public or private keys from their encoded
 * bytes. The decoding methods try the DSA, RSA and EC key factories in turn and return the first
 * key that parses, so keys of any of the three kinds are accepted.
 */
package com.normenix.util.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Creates licence signing key pairs and restores keys from their encoded form
 * (X.509 for public, PKCS#8 for private keys).
 */
public final class KeyUtil {

	private static final String KEY_ALGORITHM = "DSA";
	/**
	 * Key length in bits passed to the generator.
	 */
	private static final int KEY_SIZE = 2048;

	/** Algorithms tried, in order, when restoring an encoded key. */
	private static final String[] ALGORITHMS = { KEY_ALGORITHM, "RSA", "EC" };

	private KeyUtil() {
	}

	/** Generates a new key pair. */
	public static KeyPair getKeyPair() {
		try {
			// The missing-algorithm case is rethrown unchecked, so callers need not handle it.
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			generator.initialize(KEY_SIZE);
			return generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static PublicKey getPublic(byte[] encoded) throws GeneralSecurityException {
		// The exception is built up front so each rejected algorithm's cause can be attached as
		// suppressed; it is thrown only if all three fail.
		InvalidKeySpecException failure = new InvalidKeySpecException("Not an X.509 encoded public key");
		for (String algorithm : ALGORITHMS) {
			try {
				// Example: for RSA bytes the DSA factory throws, RSA parses, and the key is
				// returned. A NoSuchAlgorithmException from getInstance is not caught and ends the
				// search.
				return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
			} catch (InvalidKeySpecException e) {
				failure.addSuppressed(e);
			}
		}
		throw failure;
	}

	public static PrivateKey getPrivate(byte[] encoded) throws GeneralSecurityException {
		InvalidKeySpecException failure = new InvalidKeySpecException("Not a PKCS#8 encoded private key");
		for (String algorithm : ALGORITHMS) {
			try {
				// Same order as in getPublic, with PKCS#8 in place of X.509.
				return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
			} catch (InvalidKeySpecException e) {
				failure.addSuppressed(e);
			}
		}
		throw failure;
	}
}
