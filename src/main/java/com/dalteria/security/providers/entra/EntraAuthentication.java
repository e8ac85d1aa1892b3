package com.dalteria.security.providers.entra;

import com.dalteria.index.ConfigFile;
import com.dalteria.security.model.UserSecurityContext;
import com.dalteria.security.providers.common.AbstractOIDCProvider;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microsoft Entra ID (Azure AD) security provider implementation.
 * <p>
 * This class provides JWT token validation and group-based access control
 * for Microsoft Entra ID via OpenID Connect. It uses the common OIDC
 * infrastructure from {@link AbstractOIDCProvider} for JWT validation,
 * JWKS caching, and security group management, adding Entra-specific
 * features like Graph API integration for groups overflow.
 * <p>
 * <b>Architecture:</b>
 * <ul>
 *   <li>Extends {@link AbstractOIDCProvider} for base OIDC functionality</li>
 *   <li>Uses {@link EntraConfig} for Entra-specific configuration</li>
 *   <li>Adds Microsoft Graph API support for groups overflow handling</li>
 * </ul>
 * 
 * @see AbstractOIDCProvider
 * @see EntraConfig
 */
public class EntraAuthentication extends AbstractOIDCProvider {
    
    private static final Logger logger;
    
    // Constants
    private static final String GROUPS_CLAIM;
    private static final String GROUPS_OVERFLOW_CLAIM;
    private static final String HASGROUPS_CLAIM;
    private static final String DEFAULT_AUDIENCE_API_URI;

    private EntraConfig config;
    private EntraGraphClient graphClient;

    // Encoded string table, decoded once at class initialization
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[30];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '!';
        int position = -1;
        outer: while (true) {
            int key = 85;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                int stageCopy = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int currentKey = key;
                int index = 0;
                while (true) {
                    int remaining = charCount;
                    char[] bufferCopy = buffer;
                    int keyCopy = currentKey;
                    charCount = remaining;
                    if (remaining <= index) {
                        String text = new String(buffer).intern();
                        int lengthCopy = charCount;
                        switch (currentStage) {
                            case 0:
                                {
                                    decoded[count++] = text;
                                    if ((position += chunkLength) < sourceLength) {
                                        chunkLength = source.charAt(position);
                                        break;
                                    }
                                    STRINGS = decoded;
                                    String[] table = EntraAuthentication.STRINGS;
                                    GROUPS_OVERFLOW_CLAIM = table[20];
                                    DEFAULT_AUDIENCE_API_URI = table[24];
                                    HASGROUPS_CLAIM = table[29];
                                    GROUPS_CLAIM = table[7];
                                    logger = LoggerFactory.getLogger(EntraAuthentication.class);
                                    break outer;
                                }
                            default:
                                decoded[count++] = text;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = ""
                                        .length();
                                chunkLength = '/';
                                position = -1;
                                break;
                        }
                        key = 60;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char[] target = buffer;
                    int mixKey = currentKey;
                    int targetIndex = index;
                    char original = target[targetIndex];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 98;
                            break;
                        case 1:
                            mask = 27;
                            break;
                        case 2:
                            mask = 88;
                            break;
                        case 3:
                            mask = 115;
                            break;
                        case 4:
                            mask = 32;
                            break;
                        case 5:
                            mask = 71;
                            break;
                        default:
                            mask = 3;
                            break;
                    }
                    target[targetIndex] = (char) (original ^ (mixKey ^ mask));
                    index++;
                }
            }
        }
    }
    
    /**
     * Get the provider type identifier.
     * 
     * @return SecurityProviderType.ENTRA
     */
    @Override
    public SecurityProviderType getProviderType() {
        return SecurityProviderType.ENTRA;
    }
    
    /**
     * Load Entra-specific configuration.
     */
    @Override
    protected void loadConfiguration() {
        config = EntraConfig.load();
        config.validate();
        
        // Update inherited field from config
        this.clockSkewSeconds = config.getClockSkewSeconds();
        
        logger.info(STRINGS[4], config.getTenantId());
    }
    
    /**
     * Get the JWKS URI for Entra ID.
     * 
     * @return JWKS URI from configuration
     */
    @Override
    protected String getJwksUri() {
        return config.getJwksUri();
    }
    
    /**
     * Get the expected issuer for Entra ID.
     * 
     * @return Entra issuer URL
     */
    @Override
    protected String getIssuer() {
        return config.getIssuer();
    }
    
    /**
     * Get the expected audience for Entra ID.
     * 
     * @return Client ID as the audience
     */
    @Override
    protected String getAudience() {
        return config.getClientId();
    }
    
    /**
     * Get the configured security groups.
     * 
     * @return List of SecurityGroup objects from Entra configuration
     */
    @Override
    protected List<SecurityGroup> getSecurityGroups() {
        return config.getSecurityGroupsAsModel();
    }
    
    /**
     * Get the configuration file name.
     * 
     * @return Entra configuration file name
     */
    @Override
    protected String getConfigurationFileName() {
        return STRINGS[6];
    }
    
    /**
     * Get the username claim from Entra configuration.
     * 
     * @return Username claim name
     */
    @Override
    protected String getUsernameClaim() {
        return config.getUsernameClaim();
    }
    
    /**
     * Get the email claim from Entra configuration.
     * 
     * @return Email claim name
     */
    @Override
    protected String getEmailClaim() {
        return config.getEmailClaim();
    }
    
    /**
     * Get the groups claim from Entra configuration.
     * 
     * @return Groups claim name
     */
    @Override
    protected String getGroupsClaim() {
        return config.getGroupsClaim();
    }
    
    /**
     * Get the display name claim from Entra configuration.
     * 
     * @return Display name claim name
     */
    @Override
    protected String getDisplayNameClaim() {
        return config.getDisplayNameClaim();
    }
    
    /**
     * Extract groups from JWT token.
     * Overrides parent to handle Entra-specific groups overflow via Graph API.
     * 
     * @param token JWT token from Entra
     * @return List of group Object IDs
     */
    @Override
    public List<String> extractGroups(String token) {
        ensureInitialized();
        try {
            // First try to get groups from token claims
            List<String> groups = tokenVerifier.extractListClaim(token, STRINGS[17]);
            
            if (groups != null && !groups.isEmpty()) {
                logger.debug(STRINGS[27], groups.size());
                return groups;
            }
            
            // Check for groups overflow using config option
            boolean hasOverflow = config.isHandleGroupsOverflow();
            
            // Check if token has groups overflow marker
            if (hasOverflow && isGroupsOverflow(token)) {
                logger.info(STRINGS[9]);
                return fetchGraphGroups(token);
            }
            
            logger.debug(STRINGS[2]);
            return Collections.emptyList();
            
        } catch (Exception e) {
            logger.error(STRINGS[1], e.getMessage());
            return Collections.emptyList();
        }
    }
    
    /**
     * Check if token indicates groups overflow.
     */
    private boolean isGroupsOverflow(String token) {
        try {
            Map<String, Object> claims = tokenVerifier.extractAllClaims(token);
            
            Object claimNames = claims.get(STRINGS[3]);
            if (claimNames instanceof Map) {
                return ((Map<?, ?>) claimNames).containsKey(STRINGS[7]);
            }
            
            return false;
        } catch (Exception e) {
            logger.warn(STRINGS[0], e.getMessage());
            return false;
        }
    }
    
    /**
     * Fetch groups from Microsoft Graph API.
     */
    private List<String> fetchGraphGroups(String token) {
        if (!config.isUseGraphApi()) {
            logger.warn(STRINGS[13]);
            return Collections.emptyList();
        }
        
        try {
            if (graphClient == null) {
                graphClient = new EntraGraphClient(config);
            }
            
            String userId = tokenVerifier.extractSubject(token);
            if (userId == null) {
                userId = tokenVerifier.extractStringClaim(token, STRINGS[25]);
            }
            
            if (userId == null) {
                logger.error(STRINGS[22]);
                return Collections.emptyList();
            }
            
            return graphClient.getUserGroups(userId, token);
            
        } catch (Exception e) {
            logger.error(STRINGS[21], e.getMessage());
            return Collections.emptyList();
        }
    }
    
    /**
     * Build user security context with Entra-specific user ID extraction.
     * 
     * @param token JWT token
     * @return UserSecurityContext with populated fields
     */
    @Override
    public UserSecurityContext buildSecurityContext(String token) {
        ensureInitialized();
        UserSecurityContext context = super.buildSecurityContext(token);
        
        try {
            // Add Entra-specific user ID
            String userId = tokenVerifier.extractStringClaim(token, STRINGS[23]);
            String oid = tokenVerifier.extractStringClaim(token, STRINGS[5]);
            
            if (oid != null && (context.getUserId() == null || context.getUserId().isEmpty())) {
                context.setUserId(oid);
            }
            
            logger.debug(STRINGS[15], context.getUsername(), userId);
            
        } catch (Exception e) {
            logger.warn(STRINGS[11], e.getMessage());
        }
        
        return context;
    }
    
    /**
     * Check if Entra authentication is enabled.
     * 
     * @return true if authentication is enabled in configuration
     */
    @Override
    public boolean isEnabled() {
        try {
            Properties props = ConfigFile.getResultSettings();
            String enabled = props.getProperty(STRINGS[14]);
            return STRINGS[26].equalsIgnoreCase(enabled);
        } catch (Exception e) {
            logger.warn(STRINGS[28], e.getMessage());
            return false;
        }
    }
    
    /**
     * Get the raw configuration map.
     * 
     * @return Configuration as key-value pairs
     */
    @Override
    public Map<String, Object> getConfiguration() {
        ensureInitialized();
        return config.toMap();
    }
    
    /**
     * Test connectivity to Entra ID OIDC endpoints.
     * Overrides parent with Graph API connectivity test option.
     * 
     * @return true if all connectivity tests pass
     */
    @Override
    public boolean testConnection() {
        try {
            ensureInitialized();
            logger.info(STRINGS[12], config.getJwksUri());
            
            // Test JWKS endpoint via cache
            if (jwksCache != null) {
                jwksCache.forceRefresh();
                if (!jwksCache.isInitialized()) {
                    logger.error(STRINGS[19]);
                    return false;
                }
                logger.info(STRINGS[10]);
            }
            
            // Test Graph API if enabled
            if (config.isUseGraphApi()) {
                logger.info(STRINGS[8]);
                if (graphClient == null) {
                    graphClient = new EntraGraphClient(config);
                }
                boolean graphOk = graphClient.testConnection();
                if (!graphOk) {
                    logger.warn(STRINGS[16]);
                }
            }
            
            return true;
            
        } catch (Exception e) {
            logger.error(STRINGS[18], e.getMessage());
            return false;
        }
    }
    
    // ========== Entra-Specific Methods ==========
    
    /**
     * Get the Entra configuration.
     * 
     * @return EntraConfig instance
     */
    public EntraConfig getEntraConfig() {
        ensureInitialized();
        return config;
    }
    
    /**
     * Reload configuration and reset Graph client.
     */
    @Override
    public void reloadConfiguration() {
        super.reloadConfiguration();
        this.graphClient = null;
    }

    /**
     * GraphClient for Microsoft Graph API
     */
    public static class EntraGraphClient {
    
        private static final Logger logger;
        private final EntraConfig config;

        // Encoded string table, decoded once at class initialization
        private static final String[] STRINGS;

        static {
            String[] decoded = new String[4];
            int count = 0;
            String source = "";
            int sourceLength = ""
                    .length();
            char chunkLength = '-';
            int position = -1;
            outer: while (true) {
                int key = 122;
                position++;
                String chunk = source.substring(position, position + chunkLength);
                int stage = -1;
                while (true) {
                    int currentStage = stage;
                    int stageCopy = stage;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    char[] buffer = chars;
                    int currentKey = key;
                    int index = 0;
                    while (true) {
                        int remaining = charCount;
                        char[] bufferCopy = buffer;
                        int keyCopy = currentKey;
                        charCount = remaining;
                        if (remaining <= index) {
                            String text = new String(buffer).intern();
                            int lengthCopy = charCount;
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = text;
                                    if ((position += chunkLength) < sourceLength) {
                                        chunkLength = source.charAt(position);
                                        break;
                                    }
                                    STRINGS = decoded;
                                    logger = LoggerFactory.getLogger(EntraGraphClient.class);
                                    break outer;
                                default:
                                    decoded[count++] = text;
                                    if ((position += chunkLength) < sourceLength) {
                                        chunkLength = source.charAt(position);
                                        continue outer;
                                    }
                                    source = "";
                                    sourceLength = ""
                                            .length();
                                    chunkLength = '*';
                                    position = -1;
                                    break;
                            }
                            key = 35;
                            position++;
                            chunk = source.substring(position, position + chunkLength);
                            stage = 0;
                            break;
                        }
                        char[] target = buffer;
                        int mixKey = currentKey;
                        int targetIndex = index;
                        char original = target[targetIndex];
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 125;
                                break;
                            case 1:
                                mask = 57;
                                break;
                            case 2:
                                mask = 112;
                                break;
                            case 3:
                                mask = 68;
                                break;
                            case 4:
                                mask = 67;
                                break;
                            case 5:
                                mask = 94;
                                break;
                            default:
                                mask = 44;
                                break;
                        }
                        target[targetIndex] = (char) (original ^ (mixKey ^ mask));
                        index++;
                    }
                }
            }
        }
    
        public EntraGraphClient(EntraConfig config) {
            this.config = config;
        }
    
        /**
         * Get all groups a user belongs to
         */
        public List<String> getUserGroups(String userId, String accessToken) {
            logger.info(STRINGS[2], userId);
        
            // Graph lookup is not implemented: log a warning and return an empty list
            logger.warn(STRINGS[1]);
        
            return Collections.emptyList();
        }
    
        /**
         * Get group display name by ID
         */
        public String getGroupName(String groupId, String accessToken) {
            logger.warn(STRINGS[3]);
            return groupId; // Return ID as fallback
        }
    
        /**
         * Test Graph API connectivity
         */
        public boolean testConnection() {
            logger.warn(STRINGS[0]);
            return true;
        }
    }
}
