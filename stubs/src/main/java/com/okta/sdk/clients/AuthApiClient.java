package com.okta.sdk.clients;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.okta.sdk.framework.ApiClientConfiguration;
import com.okta.sdk.models.auth.AuthResult;

/** Stands in for AuthApiClient of the Okta Java SDK 0.x (no Maven Central artifact): primary authentication via /api/v1/authn. */
public class AuthApiClient {

    private final ApiClientConfiguration config;

    public AuthApiClient(ApiClientConfiguration config) {
        this.config = config;
    }

    public AuthResult authenticate(String username, String password, String relayState) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        if (relayState != null && !relayState.isEmpty()) {
            body.put("relayState", relayState);
        }
        return new AuthResult(config.call("/api/v1/authn", body));
    }
}
