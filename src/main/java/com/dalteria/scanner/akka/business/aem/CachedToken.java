/*
 * Pairs a token with its expiry time in epoch milliseconds and reports whether it is still usable.
 */
package com.dalteria.scanner.akka.business.aem;

class CachedToken {
    final String token;
    final long expiresAt;

    CachedToken(String token, long expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
    }

    boolean isValid() {
        // A null or empty token is never valid.
        if (token == null || token.isEmpty()) return false;
        return System.currentTimeMillis() < expiresAt;
    }
}
