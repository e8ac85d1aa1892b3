/*
 * A Lombok bean holding the Google Workspace settings, read from and written to a fixed YAML file
 * through ProviderConfigFiles. validate reports the first setting that is missing. The group
 * mappings are searched and changed in place, and each one converts to a SecurityGroup tagged with
 * the GOOGLE_WORKSPACE type.
 */
package com.dalteria.security.providers.google;

import com.dalteria.security.providers.common.ProviderConfigFiles;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Google Workspace sign-in settings (OAuth client, hosted domain, service account for reading group
 * memberships) and the mapping of Google groups to security groups; kept in a YAML file.
 */
@Getter
@Setter
public class GoogleWorkspaceConfig {

    public static final String CONFIG_FILE_NAME = "google-workspace-config.yml";
    /**
     * These are package-private and fixed; GoogleWorkspaceAuthentication reads them directly.
     */
    static final String ISSUER = "https://accounts.google.com";
    static final String JWKS_URI = "https://www.googleapis.com/oauth2/v3/certs";

    private String clientId;
    private String clientSecret;
    private String domain;
    private String hostedDomain;
    private String serviceAccountEmail;
    private String serviceAccountKeyFile;
    private String adminEmail;
    private boolean useServiceAccount;
    /**
     * Defaults used when the file does not set a value: hosted-domain checking on, group caching
     * on for 300 seconds, and 60 seconds of clock skew.
     */
    private boolean validateHostedDomain = true;
    private boolean cacheGroups = true;
    private int groupCacheTtlSeconds = 300;
    private int clockSkewSeconds = 60;
    /**
     * The list starts empty rather than null, so the add, remove and find methods work on a fresh
     * instance.
     */
    private List<GoogleSecurityGroupMapping> securityGroups = new ArrayList<>();

    /** A Google group (by email) mapped to a security group. */
    @Getter
    @Setter
    public static class GoogleSecurityGroupMapping {
        private String group;
        private String googleGroupEmail;
        private String collections;
        private String role;
        private String documentFilter;
        private int priority = 1;
        private boolean includeNestedGroups;

        public SecurityGroup toSecurityGroup() {
            // The group name becomes the security group name and the Google group email becomes
            // the provider group id. The document filter counts as enabled only when it is not
            // blank.
            return SecurityGroup.builder().name(group).providerGroupId(googleGroupEmail).collections(collections)
                    .role(role).documentFilter(documentFilter)
                    .documentFilterEnabled(documentFilter != null && !documentFilter.isBlank())
                    .priority(priority).providerType(SecurityProviderType.GOOGLE_WORKSPACE).build();
        }
    }

    public static GoogleWorkspaceConfig load() {
        return ProviderConfigFiles.load(CONFIG_FILE_NAME, GoogleWorkspaceConfig.class, SecurityProviderType.GOOGLE_WORKSPACE);
    }

    public static void save(GoogleWorkspaceConfig config) {
        ProviderConfigFiles.save(config, CONFIG_FILE_NAME, SecurityProviderType.GOOGLE_WORKSPACE);
    }

    @JsonIgnore
    public String getJwksUri() {
        return JWKS_URI;
    }

    /** @throws SecurityProviderException (CONFIG_VALUE_MISSING) naming the first missing setting */
    public void validate() {
        // The checks run in order and stop at the first hit. The key file and admin email are
        // required only with the service account on, and the hosted domain only with checking on.
        // For example, a client id set, the service account off and checking on with a blank
        // hosted domain yields "hostedDomain".
        String missing = clientId == null || clientId.isBlank() ? "clientId"
                : useServiceAccount && (serviceAccountKeyFile == null || serviceAccountKeyFile.isBlank()) ? "serviceAccountKeyFile"
                : useServiceAccount && (adminEmail == null || adminEmail.isBlank()) ? "adminEmail"
                : validateHostedDomain && (hostedDomain == null || hostedDomain.isBlank()) ? "hostedDomain" : null;
        if (missing != null) {
            throw new SecurityProviderException(SecurityProviderException.CONFIG_VALUE_MISSING, "Google Workspace setting missing: " + missing, SecurityProviderType.GOOGLE_WORKSPACE);
        }
    }

    /**
     * Returns the first mapping whose Google group email matches, ignoring case. It returns null
     * when none matches, and also for a null argument.
     */
    public GoogleSecurityGroupMapping findSecurityGroup(String googleGroupEmail) {
        return securityGroups.stream().filter(m -> m.getGoogleGroupEmail() != null
                && m.getGoogleGroupEmail().equalsIgnoreCase(googleGroupEmail)).findFirst().orElse(null);
    }

    public void addSecurityGroup(GoogleSecurityGroupMapping mapping) {
        // Appends without checking for an existing mapping for the same group; findSecurityGroup
        // then returns the earlier one.
        securityGroups.add(mapping);
    }

    public boolean removeSecurityGroup(String groupName) {
        // Removes every mapping whose group name matches, ignoring case, and returns true if at
        // least one was removed.
        return securityGroups.removeIf(m -> m.getGroup() != null && m.getGroup().equalsIgnoreCase(groupName));
    }
}
