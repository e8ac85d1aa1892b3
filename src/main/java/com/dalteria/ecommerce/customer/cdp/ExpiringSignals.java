package com.dalteria.ecommerce.customer.cdp;

/** TTL-tracked signals entry. Wraps a {@link PersonalizationSignals} with an absolute expiry timestamp. */
final class ExpiringSignals {
    final PersonalizationSignals signals;
    final long expiresAt;
    ExpiringSignals(PersonalizationSignals s, int ttlMinutes) {
        this.signals = s;
        this.expiresAt = System.currentTimeMillis() + ttlMinutes * 60_000L;
    }
    boolean isExpired() { return System.currentTimeMillis() > expiresAt; }
}
