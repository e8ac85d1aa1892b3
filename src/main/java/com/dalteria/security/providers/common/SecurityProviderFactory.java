package com.dalteria.security.providers.common;

import com.dalteria.security.providers.cognito.CognitoAuthentication;
import com.dalteria.security.providers.entra.EntraAuthentication;
import com.dalteria.security.providers.google.GoogleWorkspaceAuthentication;
import com.dalteria.security.providers.oidc.GenericOIDCAuthentication;
import com.dalteria.security.providers.saml.GenericSAMLAuthentication;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating and managing security provider instances.
 */
public class SecurityProviderFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityProviderFactory.class);

    private static final SecurityProviderFactory INSTANCE = new SecurityProviderFactory();

    private final Map<SecurityProviderType, ISecurityProvider> providers = new ConcurrentHashMap<>();
    private volatile SecurityProviderType activeProviderType;

    private SecurityProviderFactory() {
    }

    /**
     * Get a security provider by type, creating and caching it on first access.
     *
     * @param type The provider type
     * @return The security provider instance
     * @throws IllegalArgumentException if type is null
     * @throws SecurityProviderException if the type is not a new provider or creation fails
     */
    public static ISecurityProvider getProvider(SecurityProviderType type) {
        return INSTANCE.resolveProvider(type);
    }

    /**
     * Get a security provider by string key.
     *
     * @param providerKey The provider key
     * @return The security provider instance
     */
    public static ISecurityProvider getProvider(String providerKey) {
        SecurityProviderType type = SecurityProviderType.fromKeyOrThrow(providerKey);
        return getProvider(type);
    }

    /**
     * Get the provider for the currently active provider type.
     *
     * @return Optional containing the active provider, or empty if none set or it cannot be resolved
     */
    public static Optional<ISecurityProvider> getActiveProvider() {
        return INSTANCE.findActiveProvider();
    }

    /**
     * Set the active provider type.
     *
     * @param type The provider type to set as active
     */
    public static void setActiveProviderType(SecurityProviderType type) {
        INSTANCE.activeProviderType = type;
        LOGGER.info(MESSAGES[6], type != null ? type.getDisplayName() : MESSAGES[13]);
    }

    /**
     * Get the current active provider type.
     *
     * @return The active provider type, or null if none set
     */
    public static SecurityProviderType getActiveProviderType() {
        return INSTANCE.activeProviderType;
    }

    /**
     * Check if a provider is available (already created or registered, and enabled).
     *
     * @param type The provider type
     * @return true if available
     */
    public static boolean isProviderAvailable(SecurityProviderType type) {
        if (type == null || !type.isNewProvider()) {
            return false;
        }
        try {
            ISecurityProvider provider = INSTANCE.providers.get(type);
            return provider != null && provider.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reload configuration for a specific provider.
     *
     * @param type The provider type to reload
     */
    public static void reloadProvider(SecurityProviderType type) {
        INSTANCE.refreshProvider(type);
    }

    /**
     * Reload configuration for all providers.
     */
    public static void reloadAllProviders() {
        INSTANCE.reloadAllConfigurations();
    }

    /**
     * Clear cached providers (forces recreation on next access).
     */
    public static void clearCache() {
        INSTANCE.providers.clear();
        LOGGER.info(MESSAGES[3]);
    }

    // ========== Private Implementation Methods ==========

    private ISecurityProvider resolveProvider(SecurityProviderType type) {
        if (type == null) {
            throw new IllegalArgumentException(MESSAGES[7]);
        }

        if (type.isNewProvider()) {
            return providers.computeIfAbsent(type, this::createProvider);
        }

        throw new SecurityProviderException(
            71006,
            MESSAGES[14] + type.getKey() + MESSAGES[2],
            type
        );
    }

    private ISecurityProvider createProvider(SecurityProviderType type) {
        LOGGER.info(MESSAGES[4], type.getDisplayName());

        try {
            return switch (type) {
                case ENTRA -> createEntraProvider();
                case GOOGLE_WORKSPACE -> createGoogleWorkspaceProvider();
                case COGNITO -> createCognitoProvider();
                case GENERIC_OIDC -> createGenericOidcProvider();
                case GENERIC_SAML -> createGenericSamlProvider();
                default -> throw new SecurityProviderException(
                    71006,
                    MESSAGES[1] + type.getKey(),
                    type
                );
            };
        } catch (SecurityProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityProviderException(
                71006,
                MESSAGES[9] + e.getMessage(),
                type,
                e
            );
        }
    }

    private Optional<ISecurityProvider> findActiveProvider() {
        if (activeProviderType == null) {
            return Optional.empty();
        }

        try {
            return Optional.of(resolveProvider(activeProviderType));
        } catch (Exception e) {
            LOGGER.warn(MESSAGES[8], e.getMessage());
            return Optional.empty();
        }
    }

    private void refreshProvider(SecurityProviderType type) {
        ISecurityProvider provider = type != null && type.isNewProvider() ? providers.get(type) : null;
        if (provider != null) {
            LOGGER.info(MESSAGES[11], type.getDisplayName());
            provider.reloadConfiguration();
        }
    }

    private void reloadAllConfigurations() {
        LOGGER.info(MESSAGES[5]);
        providers.values().forEach(ISecurityProvider::reloadConfiguration);
    }

    // Provider creation methods (thin wrappers that instantiate provider classes)
    private ISecurityProvider createEntraProvider() {
        return new EntraAuthentication();
    }

    private ISecurityProvider createGoogleWorkspaceProvider() {
        return new GoogleWorkspaceAuthentication();
    }

    private ISecurityProvider createCognitoProvider() {
        return new CognitoAuthentication();
    }

    private ISecurityProvider createGenericOidcProvider() {
        return new GenericOIDCAuthentication();
    }

    private ISecurityProvider createGenericSamlProvider() {
        return new GenericSAMLAuthentication();
    }

    /**
     * Register a custom provider instance.
     *
     * @param type The provider type
     * @param provider The provider instance
     */
    public static void registerProvider(SecurityProviderType type, ISecurityProvider provider) {
        if (type != null && provider != null) {
            INSTANCE.providers.put(type, provider);
            LOGGER.info(MESSAGES[10], type.getDisplayName());
        }
        else {
            throw new IllegalArgumentException(MESSAGES[12]);
        }
    }

    /**
     * Unregister a provider.
     *
     * @param type The provider type to unregister
     */
    public static void unregisterProvider(SecurityProviderType type) {
        if (type != null) {
            INSTANCE.providers.remove(type);
            LOGGER.info(MESSAGES[0], type.getDisplayName());
        }
    }

    private static final String[] MESSAGES = decodeMessages();

    // Decodes the message table from length-prefixed encoded chunks, XOR-masked per character
    private static String[] decodeMessages() {
        final String[] decoded = new String[15];
        int slot = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = 25;
        int position = -1;
        int seed = 124;
        boolean secondPart = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                final int mask;
                switch (index % 7) {
                    case 0: mask = 38; break;
                    case 1: mask = 38; break;
                    case 2: mask = 78; break;
                    case 3: mask = 28; break;
                    case 4: mask = 10; break;
                    case 5: mask = 6; break;
                    default: mask = 19; break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            decoded[slot++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                return decoded;
            }
            encoded = "";
            length = encoded.length();
            chunkLength = 4;
            position = -1;
            seed = 85;
            secondPart = true;
        }
    }
}
