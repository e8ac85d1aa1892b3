package com.okta.sdk.clients;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.okta.sdk.framework.ApiClientConfiguration;
import com.okta.sdk.models.users.User;

/** Stands in for UserApiClient of the Okta Java SDK 0.x (no Maven Central artifact): reads users from /api/v1/users. */
public class UserApiClient {

    private final ApiClientConfiguration config;

    public UserApiClient(ApiClientConfiguration config) {
        this.config = config;
    }

    /** The user the API token belongs to. */
    public User getMyUser() throws IOException {
        return getUser("me");
    }

    /** A user by id or login. */
    public User getUser(String idOrLogin) throws IOException {
        return new User(config.call("/api/v1/users/" + URLEncoder.encode(idOrLogin, StandardCharsets.UTF_8), null));
    }
}
