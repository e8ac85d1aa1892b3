/*
 * Holds a string with an absolute expiry, in epoch milliseconds, that the caller supplies.
 */
package com.dalteria.ecommerce.customer.cdp;

/** TTL-tracked single value. */
final class ExpiringValue {
    final String value;
    final long expiresAt;
    ExpiringValue(String v, long expiresAt) { this.value = v; this.expiresAt = expiresAt; }
    /**
     * Uses >=, so the value counts as expired at expiresAt itself.
     */
    boolean isExpired() { return System.currentTimeMillis() >= expiresAt; }
}
