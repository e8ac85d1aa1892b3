package com.dalteria.ecommerce.customer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Timestamped wrapper for cached customer profiles.
 * Enables expiration and timeout calculations.
 */
class CustomerProfileAge {

    final CustomerProfile profile;
    final Instant createdAt;

    CustomerProfileAge(CustomerProfile profile) {
        this.profile = profile;
        this.createdAt = Instant.now();
    }

    /**
     * Checks if profile has exceeded its time-to-live threshold.
     *
     * @param ttlMinutes Time-to-live in minutes
     * @return true if current age in minutes exceeds TTL
     */
    boolean differsInMinutes(int ttlMinutes) {
        long currentAge = ChronoUnit.MINUTES.between(createdAt, Instant.now());
        return currentAge > ttlMinutes;
    }
}
