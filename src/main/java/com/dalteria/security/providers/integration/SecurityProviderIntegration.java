package com.dalteria.security.providers.integration;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dalteria.index.ConfigFile;
import com.dalteria.security.filter.PermissionFilterService;
import com.dalteria.security.model.UserSecurityContext;
import com.dalteria.security.providers.common.ISecurityProvider;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderFactory;
import com.dalteria.security.providers.common.SecurityProviderType;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration point between the application and the security providers.
 *
 * <p>It exposes:</p>
 * <ul>
 *   <li>Authentication orchestration for SAML and OIDC flows</li>
 *   <li>Signed JWT issuing for the authenticated user context</li>
 *   <li>The token store holding the user context for each issued token</li>
 * </ul>
 */
public class SecurityProviderIntegration {

    private static final Logger log = LoggerFactory.getLogger(SecurityProviderIntegration.class);

    /** Encoded string table of this class. */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[50];
        int count = decodeBlock("", '\u0017', 55, decoded, 0);
        decodeBlock("", '3', 111, decoded, count);
        STRINGS = decoded;
    }

    /** Name of the Hazelcast map for token store. */
    private static final String TOKEN_MAP_NAME = STRINGS[27];

    /** Default token TTL in minutes (24 hours). */
    private static final int DEFAULT_TTL_MINUTES = 1440;

    /** JWT header parameter carrying the user's groups. */
    private static final String SB_USER_GROUPS_HEADER = STRINGS[12];

    private static final String SB_ROLE_HEADER = STRINGS[4];

    // Singleton instance
    private static final SecurityProviderIntegration INSTANCE = new SecurityProviderIntegration();

    // Hazelcast instance for token management
    private HazelcastInstance hazelcastInstance;

    // Permission filter service
    private PermissionFilterService permissionFilterService;

    private SecurityProviderIntegration() {
    }

    /**
     * Decodes one encoded block into the string table. Each entry after the first
     * is preceded by a char holding its length.
     *
     * @return the next free index in the table
     */
    private static int decodeBlock(String block, char firstLength, int key, String[] out, int count) {
        int position = 0;
        int length = firstLength;
        while (true) {
            out[count++] = decodeChunk(block.substring(position, position + length), key);
            position += length;
            if (position >= block.length()) {
                return count;
            }
            length = block.charAt(position);
            position++;
        }
    }

    private static String decodeChunk(String chunk, int key) {
        int[] masks = {104, 65, 126, 103, 30, 59, 1};
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
        }
        return new String(chars).intern();
    }

    public static SecurityProviderIntegration getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes the integration layer with Hazelcast instance.
     */
    public void initialize(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
        log.info(STRINGS[20]);
    }

    /**
     * Sets the permission filter service.
     */
    public void setPermissionFilterService(PermissionFilterService permissionFilterService) {
        this.permissionFilterService = permissionFilterService;
    }

    /**
     * Stores the user context for the given token.
     */
    private void storeContext(String token, UserSecurityContext context) {
        if (hazelcastInstance == null) {
            log.warn(STRINGS[1]);
            return;
        }
        try {
            IMap<String, UserSecurityContext> tokenMap =
                hazelcastInstance.getMap(STRINGS[28]);
            tokenMap.put(token, context, DEFAULT_TTL_MINUTES, TimeUnit.MINUTES);
            log.debug(STRINGS[23],
                context.getUsername(), DEFAULT_TTL_MINUTES);
        } catch (Exception e) {
            log.error(STRINGS[32], e.getMessage());
        }
    }

    /**
     * Applies role info from matching provider group entries onto the user's context.
     *
     * A user group matches a provider group when both are equal ignoring case.
     * When multiple groups match, the entry with the highest priority sets the role.
     *
     * The user's groups are extended with the mapped group names of all matching entries.
     */
    private void applyGroupRoles(UserSecurityContext context, ISecurityProvider provider) {
        Set<String> userGroups = context.getGroups();
        if (userGroups == null || userGroups.isEmpty()) {
            log.debug(STRINGS[16], context.getUsername());
            return;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> groupEntries = (List<Map<String, Object>>)
            provider.getConfiguration().get(STRINGS[34]);
        if (groupEntries == null || groupEntries.isEmpty()) {
            log.debug(STRINGS[2]);
            return;
        }

        // Track best-match role and build merged groups from all matching provider groups.
        int bestPriority = 0;
        String bestRole = STRINGS[40]; // default role
        // Start from the user's own groups and add the mapped names of matching provider groups
        Set<String> mergedGroups = new HashSet<>(userGroups);
        List<String> matchedProviderGroupNames = new ArrayList<>();

        for (Map<String, Object> entry : groupEntries) {
            String groupNameField = resolveGroupName(entry, provider.getProviderType());
            if (groupNameField == null || !matchesAnyGroup(new ArrayList<>(userGroups), groupNameField)) {
                continue;
            }

            // Always add the mapped group name, whatever the entry's priority
            String providerGroupName = (String) entry.get(STRINGS[24]);
            mergedGroups.add(providerGroupName);
            matchedProviderGroupNames.add(providerGroupName);

            // Track the highest-priority role
            Object priorityObj = entry.get(STRINGS[43]);
            int priority = priorityObj == null ? 1 : ((Number) entry.get(STRINGS[36])).intValue();
            if (priority > bestPriority) {
                bestPriority = priority;
                String role = (String) entry.get(STRINGS[18]);
                if (role != null) {
                    bestRole = role;
                }
            }
        }

        context.setGroups(mergedGroups);

        context.setRole(bestRole);
        if (STRINGS[14].equalsIgnoreCase(bestRole) || STRINGS[5].equalsIgnoreCase(bestRole)) {
            context.setAdmin(true);
        }

        log.info(STRINGS[10],
            context.getUsername(), userGroups.size(), matchedProviderGroupNames.size(), bestRole);
    }

    /**
     * Resolves the group name from a provider config entry, using the provider's own
     * field when it is set and a common fallback field otherwise.
     */
    private String resolveGroupName(Map<String, Object> entry, SecurityProviderType type) {
        String field;
        switch (type) {
            case LDAP:
                field = STRINGS[6];
                break;
            case INTERNAL:
                field = STRINGS[22];
                break;
            case GENERIC_SAML:
                field = STRINGS[37];
                break;
            case OKTA:
                field = STRINGS[13];
                break;
            case ENTRA:
                field = STRINGS[11];
                break;
            default:
                field = null;
                break;
        }
        return field != null && entry.get(field) != null
            ? (String) entry.get(field) : (String) entry.get(STRINGS[47]);
    }

    /**
     * Checks if any user group matches the provider group field.
     * Returns true if they are equal ignoring case.
     */
    private boolean matchesAnyGroup(List<String> userGroups, String providerGroupField) {
        for (String userGroup : userGroups) {
            if (userGroup.equalsIgnoreCase(providerGroupField)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the user security context for the given token.
     *
     * @param token The authentication token
     * @return UserSecurityContext if found and not expired, null otherwise
     */
    public UserSecurityContext getContext(String token) {
        if (hazelcastInstance == null) {
            log.warn(STRINGS[30]);
            return null;
        }
        // Strip the scheme prefix so all callers get the raw token
        String rawToken = token.startsWith(STRINGS[8]) ? token.substring(7) : token;
        try {
            IMap<String, UserSecurityContext> tokenMap =
                hazelcastInstance.getMap(TOKEN_MAP_NAME);
            UserSecurityContext context = tokenMap.get(rawToken);

            if (context != null && !context.isExpired()) {
                return context;
            }

            // Token expired or not found
            if (context != null) {
                tokenMap.remove(rawToken);
            }
        } catch (Exception e) {
            log.error(STRINGS[21], e.getMessage());
        }
        return null;
    }

    /**
     * Invalidates a token and removes it from the store.
     */
    public void invalidateToken(String token) {
        if (hazelcastInstance == null) {
            return;
        }
        // Strip the scheme prefix so all callers get the raw token
        String rawToken = token.startsWith(STRINGS[39]) ? token.substring(7) : token;
        try {
            IMap<String, UserSecurityContext> tokenMap =
                hazelcastInstance.getMap(TOKEN_MAP_NAME);
            tokenMap.remove(rawToken);
            log.debug(STRINGS[33]);
        } catch (Exception e) {
            log.error(STRINGS[15], e.getMessage());
        }
    }

    /**
     * Determines which provider is currently enabled from the result settings.
     * Returns the enabled provider type, or null if none is enabled.
     */
    public SecurityProviderType getEnabledProvider() {
        Properties settings = ConfigFile.getResultSettings();

        // ENTRA
        if (STRINGS[44].equalsIgnoreCase(settings.getProperty(STRINGS[19]))) {
            return SecurityProviderType.ENTRA;
        }
        // GOOGLE_WORKSPACE
        if (STRINGS[31].equalsIgnoreCase(settings.getProperty(STRINGS[29]))) {
            return SecurityProviderType.GOOGLE_WORKSPACE;
        }
        // COGNITO
        if (STRINGS[31].equalsIgnoreCase(settings.getProperty(STRINGS[7]))) {
            return SecurityProviderType.COGNITO;
        }
        // GENERIC_OIDC
        if (STRINGS[31].equalsIgnoreCase(settings.getProperty(STRINGS[9]))) {
            return SecurityProviderType.GENERIC_OIDC;
        }
        // GENERIC_SAML
        if (STRINGS[31].equalsIgnoreCase(settings.getProperty(STRINGS[41]))) {
            return SecurityProviderType.GENERIC_SAML;
        }
        // LDAP
        if (STRINGS[31].equalsIgnoreCase(settings.getProperty(STRINGS[45]))) {
            return SecurityProviderType.LDAP;
        }
        // OKTA
        if (STRINGS[31].equalsIgnoreCase(settings.getProperty(STRINGS[3]))) {
            return SecurityProviderType.OKTA;
        }
        // INTERNAL
        if (STRINGS[31].equalsIgnoreCase(settings.getProperty(STRINGS[35]))) {
            return SecurityProviderType.INTERNAL;
        }

        return null;
    }

    /**
     * Checks if security features are enabled (any provider configured).
     */
    public boolean isSecurityEnabled() {
        return getEnabledProvider() != null;
    }

    /**
     * Checks if the active provider uses the new Provider Factory.
     */
    public boolean isUsingNewProvider() {
        SecurityProviderType type = getEnabledProvider();
        return type != null && type.isNewProvider();
    }

    /**
     * Authenticates via SAML and returns JWT token and user context.
     *
     * @param samlAssertion The SAML assertion
     * @return Authentication result with JWT and context
     * @throws SecurityProviderException if authentication fails
     */
    public AuthenticationResult authenticateSAML(String samlAssertion) {
        log.info(STRINGS[0]);

        SecurityProviderType providerType = SecurityProviderType.GENERIC_SAML;
        ISecurityProvider provider = SecurityProviderFactory.getProvider(providerType);

        if (!provider.authenticateToken(samlAssertion)) {
            throw new SecurityProviderException(70010,
                STRINGS[26], providerType);
        }

        UserSecurityContext context = provider.buildSecurityContext(samlAssertion);

        // Apply per-group role assignment
        applyGroupRoles(context, provider);

        String jwt = buildToken(context);

        log.info(STRINGS[46], context.getUsername());

        return new AuthenticationResult(jwt, context);
    }

    /**
     * Authenticates via OIDC and returns JWT token and user context.
     *
     * @param providerType The OIDC provider type
     * @param accessToken The access token from OAuth callback
     * @param idToken The ID token (optional, may be null)
     * @return Authentication result with JWT and context
     * @throws SecurityProviderException if authentication fails
     */
    public AuthenticationResult authenticateOIDC(SecurityProviderType providerType,
                                                  String accessToken,
                                                  String idToken) {

        log.info(STRINGS[38],
            providerType.getDisplayName());

        ISecurityProvider provider = SecurityProviderFactory.getProvider(providerType);

        // Use ID token if available, fall back to access token
        String tokenForAuth = (idToken != null) ? idToken : accessToken;

        if (!provider.authenticateToken(tokenForAuth)) {
            throw new SecurityProviderException(70010,
                STRINGS[17], providerType);
        }

        UserSecurityContext context = provider.buildSecurityContext(tokenForAuth);

        // Apply per-group role assignment
        applyGroupRoles(context, provider);

        String jwt = buildToken(context);

        log.info(STRINGS[48],
            context.getUsername(), providerType.getDisplayName());

        return new AuthenticationResult(jwt, context);
    }

    /**
     * Generic authentication method that routes to SAML or OIDC based on provider type.
     *
     * @param providerKey The provider type key
     * @param credential The credential (SAML assertion or OIDC token)
     * @return Authentication result with JWT and context
     * @throws SecurityProviderException if authentication fails
     */
    public AuthenticationResult authenticate(String providerKey, String credential) {
        SecurityProviderType providerType = SecurityProviderType.fromKeyOrThrow(providerKey);

        if (providerType.getProtocol() == SecurityProviderType.ProviderProtocol.SAML) {
            return authenticateSAML(credential);
        } else {
            return authenticateOIDC(providerType, credential, null);
        }
    }

    /**
     * Builds a signed JWT for the user context, valid for one day, and stores the
     * context under the token.
     */
    private String buildToken(UserSecurityContext context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date expirationDate = calendar.getTime();

        String groupsHeaderValue = context.getGroups() != null ? String.join("", context.getGroups()) : "";
        String ssoProvider = context.getSsoProvider() != null ? context.getSsoProvider() : STRINGS[49];

        SecretKey key = Keys.hmacShaKeyFor(
            Decoders.BASE64.decode(STRINGS[42]));

        String accessToken = Jwts.builder()
            .setSubject(context.getUsername())
            .setHeaderParam(SB_USER_GROUPS_HEADER, groupsHeaderValue)
            .setHeaderParam(STRINGS[25], ssoProvider)
            .setExpiration(expirationDate)
            .signWith(key)
            .compact();

        storeContext(accessToken, context);

        return accessToken;
    }

    /**
     * Authentication result containing token and user context.
     */
    public static class AuthenticationResult {
        private final String token;
        private final UserSecurityContext context;

        public AuthenticationResult(String token, UserSecurityContext context) {
            this.token = token;
            this.context = context;
        }

        public String getToken() {
            return token;
        }

        public UserSecurityContext getContext() {
            return context;
        }

        public String getUsername() {
            return context.getUsername();
        }

        public Set<String> getGroups() {
            return context.getGroups();
        }

        public String getRole() {
            return context.getRole();
        }
    }

}
