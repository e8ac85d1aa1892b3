/*
 * Plugs Amazon Cognito into the shared OIDC provider. loadConfiguration reads and validates the
 * saved settings, and the issuer, JWKS address, audience, claim names and group mappings all come
 * from that config. authenticateToken adds Cognito-specific checks after the base validation
 * passes. The getters read config without a null check, so they rely on loadConfiguration having
 * run; getConfiguration secures this through ensureInitialized.
 */
package com.dalteria.security.providers.cognito;

import com.dalteria.security.providers.common.AbstractOIDCProvider;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderType;
import com.dalteria.security.providers.integration.SecurityProviderIntegration;

import java.util.List;
import java.util.Map;

/**
 * Amazon Cognito sign-in: verifies user pool tokens (JWKS of the pool, issuer, client) and maps the
 * user's Cognito groups to security groups.
 */
public class CognitoAuthentication extends AbstractOIDCProvider {

    private CognitoConfig config;

    @Override
    public SecurityProviderType getProviderType() {
        return SecurityProviderType.COGNITO;
    }

    @Override
    protected void loadConfiguration() {
        config = CognitoConfig.load();
        // validate throws on a missing region, pool id or client id before clockSkewSeconds is
        // copied.
        config.validate();
        clockSkewSeconds = config.getClockSkewSeconds();
    }

    @Override
    protected String getJwksUri() {
        return config.getJwksUri();
    }

    @Override
    protected String getIssuer() {
        return config.getIssuer();
    }

    /** ID tokens name the app client in "aud"; access tokens have no audience (checked by "client_id" instead). */
    @Override
    protected String getAudience() {
        // Any other expected use, compared case-insensitively, keeps the client id as the
        // audience.
        return "access".equalsIgnoreCase(config.getExpectedTokenUse()) ? null : config.getClientId();
    }

    @Override
    protected List<SecurityGroup> getSecurityGroups() {
        // Each mapping becomes a COGNITO security group whose document filter is enabled only when
        // the filter text is non-blank.
        return config.getSecurityGroups().stream().map(CognitoConfig.CognitoSecurityGroupMapping::toSecurityGroup).toList();
    }

    @Override
    protected String getConfigurationFileName() {
        return CognitoConfig.CONFIG_FILE_NAME;
    }

    @Override
    protected String getUsernameClaim() {
        return config.getUsernameClaim();
    }

    @Override
    protected String getEmailClaim() {
        return config.getEmailClaim();
    }

    @Override
    protected String getGroupsClaim() {
        return config.getGroupsClaim();
    }

    /** Also checks the token's use ("id"/"access") and, for access tokens, its app client. */
    @Override
    public boolean authenticateToken(String token) {
        if (!super.authenticateToken(token)) {
            return false;
        }
        // token_use is compared only while validateTokenUse is on; a token without the claim then
        // fails, because equalsIgnoreCase returns false for null.
        if (config.isValidateTokenUse()
                && !config.getExpectedTokenUse().equalsIgnoreCase(tokenVerifier.extractStringClaim(token, "token_use"))) {
            logger.warn("Cognito token of another use rejected");
            return false;
        }
        // When access tokens are expected, the client_id claim must equal the configured client id
        // exactly; for other uses this passes, since the client id was already given as the
        // audience.
        return !"access".equalsIgnoreCase(config.getExpectedTokenUse())
                || config.getClientId().equals(tokenVerifier.extractStringClaim(token, "client_id"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when the integration's one enabled provider is Cognito, whether or not the
        // settings load.
        return SecurityProviderIntegration.getInstance().getEnabledProvider() == SecurityProviderType.COGNITO;
    }

    @Override
    public Map<String, Object> getConfiguration() {
        // Exposes identifiers and the group count only, never the client secret; String.valueOf
        // turns missing values into the text "null", which Map.of needs because it rejects null
        // values.
        ensureInitialized();
        return Map.of("region", String.valueOf(config.getRegion()), "userPoolId", String.valueOf(config.getUserPoolId()),
                "clientId", String.valueOf(config.getClientId()), "securityGroups", config.getSecurityGroups().size());
    }
}
