package com.okta.sdk.models.users;

import java.util.HashMap;
import java.util.Map;

/** Stands in for User of the Okta Java SDK 0.x (no Maven Central artifact): a user's id and profile. */
public class User {

    private final String id;
    private final UserProfile profile;

    @SuppressWarnings("unchecked")
    public User(Map<String, Object> response) {
        id = response.get("id") == null ? null : response.get("id").toString();
        profile = new UserProfile(response.get("profile") instanceof Map<?, ?> map ? (Map<String, Object>) map : new HashMap<>());
    }

    public String getId() {
        return id;
    }

    public UserProfile getProfile() {
        return profile;
    }
}
