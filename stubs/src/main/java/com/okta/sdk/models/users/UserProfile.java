package com.okta.sdk.models.users;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for UserProfile of the Okta Java SDK 0.x (no Maven Central artifact): the profile's attributes;
 * those beyond the standard ones (custom attributes) are the "unmapped" ones.
 */
public class UserProfile {

    private static final Set<String> STANDARD = Set.of("login", "email", "secondEmail", "firstName", "lastName", "mobilePhone");

    private final Map<String, Object> unmapped = new HashMap<>();

    public UserProfile(Map<String, Object> attributes) {
        attributes.forEach((key, value) -> {
            if (!STANDARD.contains(key)) {
                unmapped.put(key, value);
            }
        });
    }

    public Map<String, Object> getUnmapped() {
        return unmapped;
    }
}
