/*
 * Provides a single X509 trust manager that passes every client and server certificate check, and
 * the list of accepted issuers, straight to the JVM's default trust manager built over the default
 * trust store. The static initializer first derives two strings from an encoded table. It then
 * looks up the platform manager and only after that creates INSTANCE, so the delegate is in place
 * before the instance can be reached. If no default X509ExtendedTrustManager is found, an
 * IllegalStateException is raised while the class initializes.
 */
package com.dalteria.index;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Package-private with a private constructor, so INSTANCE is the only instance.
 */
class PlatformTrustManager extends X509ExtendedTrustManager {
    public static final PlatformTrustManager INSTANCE;
    private static final X509Certificate[] acceptedIssuers;
    /**
     * The JVM default trust manager that every check below is delegated to.
     */
    private static final X509ExtendedTrustManager platformTrustManager;
    private static final String firstString;
    private static final String secondString;

    // Decodes the obfuscated string table
    static {
        // The table is a run of chunks. The first chunk's length is the char value of '$', and
        // each later chunk is preceded by one char giving its length. The decoded chunks fill
        // identifiers in order.
        String[] identifiers = new String[2];
        int count = 0;
        String xorEncoded = "";
        int xorLength = xorEncoded.length();
        char chunkSize = '$';
        int offset = -1;

        while (true) {
            // The pre-increment skips the length char read at the end of the previous pass; on the
            // first pass it moves offset from -1 to 0.
            offset++;
            char[] chunkChars = xorEncoded.substring(offset, offset + chunkSize).toCharArray();

            for (int charIndex = 0; charIndex < chunkChars.length; charIndex++) {
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 32;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                // Each char is XORed with 32 XOR a mask picked by its position modulo 7, so
                // positions 0, 7 and 14 of a chunk share one mask.
                chunkChars[charIndex] = (char) (chunkChars[charIndex] ^ (32 ^ mask));
            }

            // intern() makes each decoded string the JVM's canonical instance of that text.
            identifiers[count++] = new String(chunkChars).intern();
            offset += chunkSize;

            // Stops once the offset reaches the end of the table; otherwise the char at offset
            // gives the next chunk's length.
            if (offset >= xorLength) {
                break;
            }
            chunkSize = xorEncoded.charAt(offset);
        }

        secondString = identifiers[1];
        firstString = identifiers[0];
        // Must run before INSTANCE is created, because every method of the instance calls this
        // delegate.
        platformTrustManager = loadPlatformTrustManager();
        INSTANCE = new PlatformTrustManager();
        acceptedIssuers = new X509Certificate[0];
    }

    private PlatformTrustManager() {
    }

    private static X509ExtendedTrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store.
            factory.init((KeyStore) null);
            // Takes the first X509ExtendedTrustManager the factory returns; the extended type is
            // needed so the socket- and engine-aware checks can be passed through unchanged.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509ExtendedTrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports the platform's issuers, not the empty acceptedIssuers array.
        return platformTrustManager.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        platformTrustManager.checkClientTrusted(x509Certificates, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        platformTrustManager.checkClientTrusted(x509Certificates, authType, sslEngine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        platformTrustManager.checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        platformTrustManager.checkServerTrusted(x509Certificates, authType, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        platformTrustManager.checkServerTrusted(x509Certificates, authType, sslEngine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        platformTrustManager.checkServerTrusted(x509Certificates, authType);
    }
}
