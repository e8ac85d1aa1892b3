/*
 * Encrypts and decrypts text with AES-GCM under a 256-bit key that is the SHA-256 hash of the
 * secret, so any secret string works and the same secret always gives the same key. Each
 * encryption draws a fresh 12-byte IV, and decryption reads it back from the front of the decoded
 * bytes.
 */
package com.dalteria.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored credentials (API keys, passwords of connectors) with AES-GCM under a key derived
 * (SHA-256) from a secret; the text form is Base64 of the random IV followed by the ciphertext.
 */
public class AESAlgorithm2 {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private final SecureRandom random = new SecureRandom();

    private static SecretKeySpec key(String secret) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public String encrypt2(String plainText, String secret) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV per call makes two encryptions of the same text differ; GCM needs an IV
        // never reused under one key.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The bytes are the IV, then the ciphertext with its 16-byte tag appended, so a 5-byte
        // text gives 12+5+16=33 bytes before Base64.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /** Decrypts text made by {@link #encrypt2}; fails (GeneralSecurityException) on a wrong secret or altered text. */
    public String decrypt2(String encryptedText, String secret) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encryptedText);
        // Anything no longer than the IV holds no ciphertext; malformed Base64 fails earlier with
        // IllegalArgumentException instead.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
