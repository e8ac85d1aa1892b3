/*
 * Holds the settings of one OpenID Connect provider as a bean that ProviderConfigFiles reads from
 * and writes to the file named by CONFIG_FILE_NAME. Claim names and scopes fall back to common
 * defaults when the file leaves them out. The nested mapping type turns each stored group entry
 * into a SecurityGroup tagged GENERIC_OIDC. validate checks the endpoint and client settings, and
 * removeSecurityGroup edits the mapping list in place, so a caller loads, changes and then saves.
 */
package com.dalteria.security.providers.oidc;

import com.dalteria.security.providers.common.ProviderConfigFiles;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings of a generic OpenID Connect identity provider (endpoints, client, claims) and the mapping of
 * its groups to security groups; kept in a YAML file.
 */
@Getter
@Setter
public class GenericOIDCConfig {

    public static final String CONFIG_FILE_NAME = "oidc-config.yml";

    private String providerName;
    private String issuer;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String jwksUri;
    private String clientId;
    private String clientSecret;
    /**
     * A mutable copy of the default scopes, so the list can be edited after loading; List.of on
     * its own would reject any change.
     */
    private List<String> requiredScopes = new ArrayList<>(List.of("openid", "profile", "email"));
    private String usernameClaim = "preferred_username";
    private String emailClaim = "email";
    private String groupsClaim = "groups";
    private String displayNameClaim = "name";
    private int clockSkewSeconds = 60;
    private List<OIDCSecurityGroupMapping> securityGroups = new ArrayList<>();

    /** A provider group (as named in the groups claim) mapped to a security group. */
    @Getter
    @Setter
    public static class OIDCSecurityGroupMapping {
        private String group;
        private String providerGroup;
        private String collections;
        private String role;
        private String documentFilter;
        private int priority = 1;

        public SecurityGroup toSecurityGroup() {
            // The filter counts as enabled only when it has non-blank text, so a null or all-space
            // filter builds a group with documentFilterEnabled false.
            return SecurityGroup.builder().name(group).providerGroupId(providerGroup).collections(collections)
                    .role(role).documentFilter(documentFilter)
                    .documentFilterEnabled(documentFilter != null && !documentFilter.isBlank())
                    .priority(priority).providerType(SecurityProviderType.GENERIC_OIDC).build();
        }
    }

    public static GenericOIDCConfig load() {
        return ProviderConfigFiles.load(CONFIG_FILE_NAME, GenericOIDCConfig.class, SecurityProviderType.GENERIC_OIDC);
    }

    public static void save(GenericOIDCConfig config) {
        ProviderConfigFiles.save(config, CONFIG_FILE_NAME, SecurityProviderType.GENERIC_OIDC);
    }

    /** @throws SecurityProviderException (CONFIG_VALUE_MISSING) naming the first missing setting */
    public void validate() {
        // The checks run in this order and only the first blank setting is reported: with clientId
        // and tokenEndpoint both blank, the message names clientId. The client secret is not
        // checked here.
        String missing = issuer == null || issuer.isBlank() ? "issuer"
                : jwksUri == null || jwksUri.isBlank() ? "jwksUri"
                : clientId == null || clientId.isBlank() ? "clientId"
                : authorizationEndpoint == null || authorizationEndpoint.isBlank() ? "authorizationEndpoint"
                : tokenEndpoint == null || tokenEndpoint.isBlank() ? "tokenEndpoint" : null;
        if (missing != null) {
            throw new SecurityProviderException(SecurityProviderException.CONFIG_VALUE_MISSING,
                    "OpenID Connect setting missing: " + missing, SecurityProviderType.GENERIC_OIDC);
        }
    }

    public boolean removeSecurityGroup(String groupName) {
        // Matches ignore case and every matching entry is removed, so "Sales" removes both "sales"
        // and "SALES". A null name matches nothing and returns false.
        return securityGroups.removeIf(m -> m.getGroup() != null && m.getGroup().equalsIgnoreCase(groupName));
    }
}
