package com.dalteria.analytics.userprofile;

import java.time.Instant;

class ProfileExpiryCheck {
    final UserProfile profile;
    final Instant createdAt;

    ProfileExpiryCheck(UserProfile profile) {
        this.profile = profile;
        this.createdAt = Instant.now();
    }

    // Expired once more than 15 minutes have passed since creation
    boolean isExpired() {
        return createdAt.plusSeconds(900).isBefore(Instant.now());
    }
}
