/*
 * Signs users in with any OpenID Connect provider: the issuer, key-set URI, audience, security
 * groups and the claim names for username, email, groups and display name all come from
 * GenericOIDCConfig. loadConfiguration loads the settings, validates them and copies the clock
 * skew. The other getters then read the loaded config, and isEnabled follows the integration's
 * single enabled provider.
 */
package com.dalteria.security.providers.oidc;

import com.dalteria.security.providers.common.AbstractOIDCProvider;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderType;
import com.dalteria.security.providers.integration.SecurityProviderIntegration;

import java.util.List;
import java.util.Map;

/** Sign-in with any OpenID Connect provider configured in {@link GenericOIDCConfig}. */
public class GenericOIDCAuthentication extends AbstractOIDCProvider {

    private GenericOIDCConfig config;

    @Override
    public SecurityProviderType getProviderType() {
        return SecurityProviderType.GENERIC_OIDC;
    }

    @Override
    protected void loadConfiguration() {
        config = GenericOIDCConfig.load();
        // Validation runs before the clock skew is copied, so a config that fails validation
        // leaves clockSkewSeconds as it was.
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

    @Override
    protected String getAudience() {
        return config.getClientId();
    }

    @Override
    protected List<SecurityGroup> getSecurityGroups() {
        return config.getSecurityGroups().stream().map(GenericOIDCConfig.OIDCSecurityGroupMapping::toSecurityGroup).toList();
    }

    @Override
    protected String getConfigurationFileName() {
        return GenericOIDCConfig.CONFIG_FILE_NAME;
    }

    @Override
    protected String getUsernameClaim() {
        // These four claim-name getters use the configured names, so tokens whose claims have
        // other names can still be read.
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

    @Override
    protected String getDisplayNameClaim() {
        return config.getDisplayNameClaim();
    }

    @Override
    public boolean isEnabled() {
        return SecurityProviderIntegration.getInstance().getEnabledProvider() == SecurityProviderType.GENERIC_OIDC;
    }

    @Override
    public Map<String, Object> getConfiguration() {
        ensureInitialized();
        // String.valueOf turns a missing issuer or client id into "null", because Map.of does not
        // accept null values.
        return Map.of("issuer", String.valueOf(config.getIssuer()), "clientId", String.valueOf(config.getClientId()),
                "securityGroups", config.getSecurityGroups().size());
    }
}
