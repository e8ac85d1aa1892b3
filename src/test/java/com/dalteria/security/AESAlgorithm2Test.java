/*
 * Checks that encrypt2 and decrypt2 round-trip a value under a secret and that two encryptions of
 * the same input differ. It also checks that a wrong secret or a changed character makes
 * decryption throw GeneralSecurityException.
 */
package com.dalteria.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class AESAlgorithm2Test {

    private final AESAlgorithm2 aes = new AESAlgorithm2();

    @Test
    void decryptsWhatItEncryptedAndNeverRepeatsCiphertext() throws Exception {
        String first = aes.encrypt2("api-key-123", "collection-secret");
        assertNotEquals(first, aes.encrypt2("api-key-123", "collection-secret"));
        assertEquals("api-key-123", aes.decrypt2(first, "collection-secret"));
    }

    @Test
    void rejectsWrongSecretAndAlteredText() throws Exception {
        String encrypted = aes.encrypt2("api-key-123", "collection-secret");
        assertThrows(GeneralSecurityException.class, () -> aes.decrypt2(encrypted, "other-secret"));
        char[] chars = encrypted.toCharArray();
        // A change to one character of the encoded output is detected: decryption throws instead
        // of returning other text.
        chars[20] = chars[20] == 'A' ? 'B' : 'A';
        assertThrows(GeneralSecurityException.class, () -> aes.decrypt2(new String(chars), "collection-secret"));
    }
}
