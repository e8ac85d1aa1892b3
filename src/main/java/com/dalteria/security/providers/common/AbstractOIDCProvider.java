package com.dalteria.security.providers.common;

import com.dalteria.security.model.UserSecurityContext;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for OIDC/OAuth2 security providers.
 * Consolidates shared functionality: JWKS caching, token verification,
 * claim extraction, security group resolution, and UserSecurityContext building.
 *
 * <p>Subclasses provide provider-specific details:</p>
 * <ul>
 *   <li>Configuration loading</li>
 *   <li>Claim name mappings (username, groups)</li>
 *   <li>URL construction (JWKS endpoint, issuer)</li>
 *   <li>Audience computation</li>
 * </ul>
 */
public abstract class AbstractOIDCProvider implements ISecurityProvider {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected JWKSCache jwksCache;
    protected OIDCTokenVerifier tokenVerifier;
    protected volatile boolean initialized = false;
    protected int clockSkewSeconds = 60;

    private static final String[] STRINGS;

    // Decodes the constant string table from length-prefixed, XOR-masked chunks.
    static {
        String[] decoded = new String[25];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        int key = 43;
        boolean lastPart = false;
        int[] masks = {12, 6, 104, 118, 92, 85, 58};
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ masks[j % 7]));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u001a';
            position = -1;
            key = 52;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    // ===== Abstract methods for subclass configuration =====

    /**
     * Load provider-specific configuration.
     */
    protected abstract void loadConfiguration();

    /** Returns the JWKS endpoint URL for this provider. */
    protected abstract String getJwksUri();

    /** Returns the expected token issuer. */
    protected abstract String getIssuer();

    /** Returns the expected token audience. */
    protected abstract String getAudience();

    /** Returns the list of security groups for this provider. */
    protected abstract List<SecurityGroup> getSecurityGroups();

    /** Returns the claim name used to extract the username. Override for provider-specific claims. */
    protected String getUsernameClaim() {
        return STRINGS[3];
    }

    /** Returns the claim name used to extract the email. */
    protected String getEmailClaim() {
        return STRINGS[24];
    }

    /** Returns the claim name used to extract user groups. */
    protected String getGroupsClaim() {
        return STRINGS[10];
    }

    /** Returns the claim name used to extract the display name. */
    protected String getDisplayNameClaim() {
        return STRINGS[18];
    }

    /** Returns the config file name for the provider type. */
    protected abstract String getConfigurationFileName();

    // ===== Shared initialization =====

    /**
     * Initializes the provider: loads config, creates JWKS cache and token verifier.
     * Does nothing if already initialized.
     */
    protected synchronized void initialize() {
        if (initialized) {
            return;
        }
        try {
            logger.info(STRINGS[22], this.getProviderType().getDisplayName());
            loadConfiguration();

            String jwksUri = getJwksUri();
            if (jwksUri != null && !jwksUri.isBlank()) {
                jwksCache = new JWKSCache(jwksUri)
                        .withProviderType(this.getProviderType());
            }

            if (jwksCache != null) {
                tokenVerifier = OIDCTokenVerifier.builder()
                        .jwksCache(jwksCache)
                        .issuer(getIssuer())
                        .audience(getAudience())
                        .clockSkewSeconds(clockSkewSeconds)
                        .providerType(this.getProviderType())
                        .build();
            }

            this.initialized = true;
            logger.info(STRINGS[5], this.getProviderType().getDisplayName());
        } catch (Exception e) {
            logger.error(STRINGS[16], this.getProviderType().getDisplayName(), e.getMessage(), e);
            throw new SecurityProviderException(71006,
                    STRINGS[1] + e.getMessage(), this.getProviderType(), e);
        }
    }

    /** Ensures the provider is initialized before use. */
    protected void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }

    // ===== ISecurityProvider implementation =====

    @Override
    public boolean authenticateToken(String token) {
        ensureInitialized();
        if (token == null || token.isBlank()) {
            logger.warn(STRINGS[14]);
            return false;
        }
        try {
            return tokenVerifier.verifyToken(token);
        } catch (SecurityProviderException e) {
            logger.warn(STRINGS[6], e.getMessage());
            return false;
        } catch (Exception e) {
            logger.error(STRINGS[21], e);
            return false;
        }
    }

    @Override
    public String extractUsername(String token) {
        ensureInitialized();
        return tokenVerifier.extractStringClaim(token, getUsernameClaim());
    }

    @Override
    public String extractEmail(String token) {
        ensureInitialized();
        return tokenVerifier.extractStringClaim(token, getEmailClaim());
    }

    @Override
    public List<String> extractGroups(String token) {
        ensureInitialized();
        return tokenVerifier.extractListClaim(token, getGroupsClaim());
    }

    @Override
    public SecurityGroup resolveSecurityGroup(String groupName) {
        if (groupName == null) return null;
        List<SecurityGroup> groups = getSecurityGroups();
        if (groups == null || groups.isEmpty()) return null;
        return groups.stream()
                .filter(g -> g.matches(groupName))
                .findFirst()
                .orElse(null);
    }

    @Override
    public UserSecurityContext buildSecurityContext(String token) {
        ensureInitialized();

        String username = extractUsername(token);
        String email = extractEmail(token);
        List<String> providerGroups = extractGroups(token);
        String displayName = tokenVerifier.extractStringClaim(token, getDisplayNameClaim());
        String subject = tokenVerifier.extractSubject(token);
        Instant exp = tokenVerifier.extractExpiration(token);

        Set<String> sbGroupNames = new HashSet<>();
        SecurityGroup highestPriorityGroup = null;

        for (String pg : providerGroups) {
            SecurityGroup resolved = resolveSecurityGroup(pg);
            if (resolved != null) {
                sbGroupNames.add(resolved.getName());
                if (highestPriorityGroup == null ||
                        resolved.getPriority() > highestPriorityGroup.getPriority()) {
                    highestPriorityGroup = resolved;
                }
            }
        }

        String role = determineRole(highestPriorityGroup);
        boolean isAdmin = highestPriorityGroup != null && highestPriorityGroup.isAdminRole();

        UserSecurityContext ctx = UserSecurityContext.builder()
                .username(username != null ? username : email)
                .email(email)
                .displayName(displayName)
                .userId(subject)
                .role(role)
                .groups(sbGroupNames.isEmpty() ? new HashSet<>(providerGroups) : sbGroupNames)
                .authMethod(this.getProviderType().getKey())
                .ssoProvider(this.getProviderType().name())
                .isAdmin(isAdmin)
                .expirationTime(exp)
                .build();

        logger.debug(STRINGS[15],
                ctx.getUsername(), ctx.getRole(), ctx.getGroups().size());
        return ctx;
    }

    @Override
    public boolean testConnection() {
        try {
            ensureInitialized();
            if (jwksCache != null) {
                jwksCache.forceRefresh();
                return jwksCache.isInitialized();
            }
            return false;
        } catch (Exception e) {
            logger.error(STRINGS[23], e.getMessage());
            return false;
        }
    }

    @Override
    public void reloadConfiguration() {
        initialized = false;
        if (jwksCache != null) {
            jwksCache.clear();
        }
        initialize();
    }

    // ===== Shared helper methods =====

    /**
     * Determines the DalteRia role based on the resolved security group.
     */
    protected String determineRole(SecurityGroup securityGroup) {
        if (securityGroup != null) {
            return securityGroup.getRole();
        }
        return STRINGS[8];
    }

    /**
     * Finds the highest-priority DalteRia group for a list of provider groups.
     */
    protected SecurityGroup findHighestPriorityGroup(List<String> providerGroups) {
        if (providerGroups == null || providerGroups.isEmpty()) return null;
        return providerGroups.stream()
                .map(this::resolveSecurityGroup)
                .filter(Objects::nonNull)
                .max(Comparator.comparingInt(SecurityGroup::getPriority))
                .orElse(null);
    }

    /**
     * Gets the set of collection IDs accessible by the given provider groups.
     * Null means access to all collections; an empty set means access to none.
     */
    protected Set<Integer> getAccessibleCollections(List<String> providerGroups) {
        Set<Integer> collections = new HashSet<>();
        for (String pg : providerGroups) {
            SecurityGroup sg = resolveSecurityGroup(pg);
            if (sg != null) {
                if (sg.hasAllCollectionsAccess()) {
                    return null;
                }
                collections.addAll(sg.getCollectionIds());
            }
        }
        return collections;
    }

    /**
     * Checks if the user has access to a specific collection.
     */
    protected boolean hasCollectionAccess(int collectionId, List<String> providerGroups) {
        if (providerGroups == null) {
            return false;
        }
        for (String pg : providerGroups) {
            SecurityGroup sg = resolveSecurityGroup(pg);
            if (sg != null && (sg.hasAllCollectionsAccess() || sg.getCollectionIds().contains(collectionId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts additional claims from the JWT token, excluding a fixed set of claim names.
     */
    protected String extractAdditionalClaims(String token) {
        try {
            Map<String, Object> allClaims = tokenVerifier.extractAllClaims(token);
            Set<String> excluded = Set.of(STRINGS[7], STRINGS[2], STRINGS[11], STRINGS[19],
                    STRINGS[12], STRINGS[0], STRINGS[9], STRINGS[3], STRINGS[17], STRINGS[13],
                    STRINGS[4]);
            Map<String, Object> additional = allClaims.entrySet().stream()
                    .filter(e -> !excluded.contains(e.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            return additional.isEmpty() ? null : additional.toString();
        } catch (Exception e) {
            logger.warn(STRINGS[20], e.getMessage());
            return null;
        }
    }
}
