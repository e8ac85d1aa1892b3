package com.dalteria.security.providers.common;

/**
 * Identity providers users can sign in with: the legacy ones (internal accounts, LDAP, Okta) and the
 * newer pluggable providers created by {@link SecurityProviderFactory}.
 */
public enum SecurityProviderType {
    INTERNAL("internal", "Internal", ProviderProtocol.INTERNAL, false),
    LDAP("ldap", "LDAP", ProviderProtocol.LDAP, false),
    OKTA("okta", "Okta", ProviderProtocol.OIDC, false),
    ENTRA("entra", "Microsoft Entra ID", ProviderProtocol.OIDC, true),
    GOOGLE_WORKSPACE("google", "Google Workspace", ProviderProtocol.OIDC, true),
    COGNITO("cognito", "Amazon Cognito", ProviderProtocol.OIDC, true),
    GENERIC_OIDC("oidc", "OpenID Connect", ProviderProtocol.OIDC, true),
    GENERIC_SAML("saml", "SAML 2.0", ProviderProtocol.SAML, true);

    /** How a provider authenticates users. */
    public enum ProviderProtocol {
        INTERNAL,
        LDAP,
        OIDC,
        SAML
    }

    private final String key;
    private final String displayName;
    private final ProviderProtocol protocol;
    private final boolean newProvider;

    SecurityProviderType(String key, String displayName, ProviderProtocol protocol, boolean newProvider) {
        this.key = key;
        this.displayName = displayName;
        this.protocol = protocol;
        this.newProvider = newProvider;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ProviderProtocol getProtocol() {
        return protocol;
    }

    /** True for the providers {@link SecurityProviderFactory} creates (not the legacy sign-ins). */
    public boolean isNewProvider() {
        return newProvider;
    }

    /** The type with this key or enum name (case-insensitive); IllegalArgumentException when none. */
    public static SecurityProviderType fromKeyOrThrow(String key) {
        if (key != null) {
            for (SecurityProviderType type : values()) {
                if (type.key.equalsIgnoreCase(key.trim()) || type.name().equalsIgnoreCase(key.trim())) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown security provider: " + key);
    }
}
