package com.dalteria.security.model;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;

public class UserSecurityContext$Builder {
    private final UserSecurityContext context = new UserSecurityContext();

    public UserSecurityContext$Builder username(String username) {
        this.context.username = username;
        return this;
    }

    public UserSecurityContext$Builder role(String role) {
        this.context.role = role;
        return this;
    }

    public UserSecurityContext$Builder groups(Set<String> groups) {
        this.context.groups = groups != null ? groups : Collections.emptySet();
        return this;
    }

    public UserSecurityContext$Builder displayName(String displayName) {
        this.context.displayName = displayName;
        return this;
    }

    public UserSecurityContext$Builder email(String email) {
        this.context.email = email;
        return this;
    }

    public UserSecurityContext$Builder userId(String userId) {
        this.context.userId = userId;
        return this;
    }

    public UserSecurityContext$Builder authMethod(String authMethod) {
        this.context.authMethod = authMethod;
        return this;
    }

    public UserSecurityContext$Builder expirationTime(Instant expirationTime) {
        this.context.expirationTime = expirationTime;
        return this;
    }

    public UserSecurityContext$Builder ssoProvider(String ssoProvider) {
        this.context.ssoProvider = ssoProvider;
        return this;
    }

    public UserSecurityContext$Builder isAdmin(boolean isAdmin) {
        this.context.admin = isAdmin;
        return this;
    }

    public UserSecurityContext build() {
        return this.context;
    }
}
