/*
 * Holds credentials with an absolute expiry time, set at construction from a TTL in minutes.
 */
package com.dalteria.ecommerce.customer.cdp;

/** TTL-tracked credentials. Carries its own expiry timestamp. */
final class ExpiringCredentials {
    final AdobeRTCDPCredentials credentials;
    final long expiresAt;
    ExpiringCredentials(AdobeRTCDPCredentials c, int ttlMinutes) {
        this.credentials = c;
        // The 60_000L literal makes the product a long, so large TTLs cannot overflow int.
        this.expiresAt = System.currentTimeMillis() + ttlMinutes * 60_000L;
    }
    boolean isExpired() { return System.currentTimeMillis() > expiresAt; }
}
