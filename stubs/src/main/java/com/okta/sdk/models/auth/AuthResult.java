package com.okta.sdk.models.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for AuthResult of the Okta Java SDK 0.x (no Maven Central artifact): an /api/v1/authn response,
 * its status, its {@code _embedded} objects and the fields not otherwise modelled.
 */
public class AuthResult {

    private final String status;
    private final Map<String, Object> embedded;
    private final Map<String, Object> unmapped = new HashMap<>();

    @SuppressWarnings("unchecked")
    public AuthResult(Map<String, Object> response) {
        status = String.valueOf(response.get("status"));
        embedded = response.get("_embedded") instanceof Map<?, ?> map ? (Map<String, Object>) map : new HashMap<>();
        response.forEach((key, value) -> {
            if (!key.equals("status") && !key.equals("_embedded")) {
                unmapped.put(key, value);
            }
        });
    }

    public String getStatus() {
        return status;
    }

    public Map<String, Object> getEmbedded() {
        return embedded;
    }

    public Map<String, Object> getUnmapped() {
        return unmapped;
    }
}
