/*
 * Holds the Cognito user pool settings, persisted through ProviderConfigFiles, together with the
 * mappings from Cognito groups to security groups. New instances start from the configuration
 * form's defaults, while load and save read and write the file. The issuer and JWKS addresses are
 * derived from region and pool id, and JsonIgnore keeps them out of the saved file. validate
 * guards the three settings the provider cannot work without.
 */
package com.dalteria.security.providers.cognito;

import com.dalteria.security.providers.common.ProviderConfigFiles;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Amazon Cognito user pool sign-in settings and the mapping of Cognito groups to security groups; kept in a YAML file. */
@Getter
@Setter
public class CognitoConfig {

    public static final String CONFIG_FILE_NAME = "cognito-config.yml";

    private String region;
    private String userPoolId;
    private String clientId;
    private String clientSecret;
    private String identityPoolId;
    /** Hosted UI domain (without scheme), e.g. {@code myapp.auth.eu-west-1.amazoncognito.com}. */
    private String domain;
    private String usernameClaim;
    private String emailClaim;
    private String groupsClaim;
    private boolean validateTokenUse;
    /** The token use ("token_use" claim) the tokens must carry. */
    private String expectedTokenUse;
    private boolean useIdentityPool;
    private String authenticatedRoleArn;
    private int clockSkewSeconds;
    /**
     * Starts empty rather than null, so callers can add or stream mappings without a check.
     */
    private List<CognitoSecurityGroupMapping> securityGroups = new ArrayList<>();

    /** Settings with the defaults of the configuration form ({@link CognitoSecurityService.CognitoConfigDto}). */
    public CognitoConfig() {
        // Taking the defaults from the form DTO keeps the form and a new config in step; region,
        // pool id and client id stay null, so validate fails until they are set.
        CognitoSecurityService.CognitoConfigDto defaults = new CognitoSecurityService.CognitoConfigDto();
        usernameClaim = defaults.usernameClaim;
        emailClaim = defaults.emailClaim;
        groupsClaim = defaults.groupsClaim;
        validateTokenUse = defaults.validateTokenUse;
        expectedTokenUse = defaults.expectedTokenUse;
        useIdentityPool = defaults.useIdentityPool;
        clockSkewSeconds = defaults.clockSkewSeconds;
    }

    /** A Cognito group mapped to a security group. */
    @Getter
    @Setter
    public static class CognitoSecurityGroupMapping {
        private String group;
        private String cognitoGroupName;
        private String collections;
        private String role;
        private String documentFilter;
        /**
         * A mapping without a priority gets 1, the same value the REST API substitutes for zero or
         * negative input.
         */
        private int priority = 1;
        private String iamRoleArn;

        public SecurityGroup toSecurityGroup() {
            // cognitoGroupName becomes the provider group id; an all-space document filter counts
            // as none and leaves filtering disabled.
            return SecurityGroup.builder().name(group).providerGroupId(cognitoGroupName).collections(collections)
                    .role(role).documentFilter(documentFilter)
                    .documentFilterEnabled(documentFilter != null && !documentFilter.isBlank())
                    .priority(priority).providerType(SecurityProviderType.COGNITO).build();
        }
    }

    public static CognitoConfig load() {
        return ProviderConfigFiles.load(CONFIG_FILE_NAME, CognitoConfig.class, SecurityProviderType.COGNITO);
    }

    public static void save(CognitoConfig config) {
        ProviderConfigFiles.save(config, CONFIG_FILE_NAME, SecurityProviderType.COGNITO);
    }

    /** The user pool's token issuer. */
    @JsonIgnore
    public String getIssuer() {
        // Built by concatenation, so a null region or pool id appears as the text null inside the
        // issuer; run validate first.
        return "https://cognito-idp." + region + ".amazonaws.com/" + userPoolId;
    }

    @JsonIgnore
    public String getJwksUri() {
        // Derived from the issuer, so it always follows any change of region or pool id.
        return getIssuer() + "/.well-known/jwks.json";
    }

    /** @throws SecurityProviderException (CONFIG_VALUE_MISSING) naming the first missing setting */
    public void validate() {
        // Checked in the order region, userPoolId, clientId, so only the first gap is reported;
        // blank text counts as missing.
        String missing = region == null || region.isBlank() ? "region"
                : userPoolId == null || userPoolId.isBlank() ? "userPoolId"
                : clientId == null || clientId.isBlank() ? "clientId" : null;
        if (missing != null) {
            throw new SecurityProviderException(SecurityProviderException.CONFIG_VALUE_MISSING,
                    "Cognito setting missing: " + missing, SecurityProviderType.COGNITO);
        }
    }

    public boolean removeSecurityGroup(String groupName) {
        // Names match case-insensitively and every matching mapping is removed, while mappings
        // without a name are skipped; false means nothing matched, which the REST API reports as
        // not found.
        return securityGroups.removeIf(m -> m.getGroup() != null && m.getGroup().equalsIgnoreCase(groupName));
    }
}
