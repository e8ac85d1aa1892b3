/*
 * Supplies a trust manager whose check methods never throw, so a TLS handshake that uses it
 * accepts any certificate chain.
 */
package com.dalteria.vfs.cli;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the VFS shell's insecure mode: accepts every server certificate (self-signed
 * test servers). Used only when the user asks for it.
 */
public class InsecureTrustManager implements X509TrustManager {

    /**
     * The client argument is neither kept nor used.
     */
    public InsecureTrustManager(VfsRestClient client) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null, naming no accepted issuer.
        return new X509Certificate[0];
    }
}
