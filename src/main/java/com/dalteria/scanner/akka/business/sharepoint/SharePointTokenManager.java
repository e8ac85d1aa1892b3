package com.dalteria.scanner.akka.business.sharepoint;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.dalteria.DalteRiaException;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages SharePoint OAuth tokens with expiration tracking.
 * Thread-safe token cache that refreshes tokens before expiry.
 */
public class SharePointTokenManager {
    private static final SBLogger logger;
    
    // Token cache: key = (tenantId + clientId), value = CachedToken
    private static final ConcurrentHashMap<String, CachedToken> tokenCache = new ConcurrentHashMap<>();
    
    // Credential instances: key = (tenantId + clientId), value = ClientSecretCredential
    private static final ConcurrentHashMap<String, ClientSecretCredential> credentialCache = new ConcurrentHashMap<>();
    
    // Refresh token 5 minutes before expiry
    private static final long refreshMarginSeconds = 5 * (60);
    
    // Cache configuration
    private static boolean cacheEnabled = true; // Token caching enabled by default
    
    private SharePointTokenManager() {}
    
    /**
     * Get or acquire an OAuth token.
     * Caches tokens and refreshes them before expiry.
     */
    public static AccessToken getToken(String clientId, String clientSecret, String tenantId, String scopeStr) throws DalteRiaException {
        boolean cacheIsEnabled = isCacheEnabled();
        
        String cacheKey = tenantId + "" + clientId;
        
        AccessToken token;
        try {
            // Check cache first
            CachedToken cachedToken = tokenCache.get(cacheKey);
            if (!cacheIsEnabled) {
                // With caching disabled the stored token is returned as-is
                return cachedToken.toAccessToken();
            }
            if (cachedToken != null && !cachedToken.isExpiredOrAboutToExpire(refreshMarginSeconds)) {
                logger.debug(messages[7] + tenantId);
                return cachedToken.toAccessToken();
            }
            
            // Token not in cache or about to expire -- acquire new one
            // Use synchronization to prevent multiple threads requesting token simultaneously
            synchronized (cacheKey.intern()) {
                // Double-check pattern: another thread may have refreshed while we waited
                cachedToken = tokenCache.get(cacheKey);
                if (cacheIsEnabled && cachedToken != null && !cachedToken.isExpiredOrAboutToExpire(refreshMarginSeconds)) {
                    return cachedToken.toAccessToken();
                }
                
                // Get or create credential instance
                ClientSecretCredential credential = credentialCache.computeIfAbsent(cacheKey, (k) -> {
                    return (new ClientSecretCredentialBuilder())
                            .clientId(clientId)
                            .clientSecret(clientSecret)
                            .tenantId(tenantId)
                            .build();
                });
                
                // Acquire token from Azure
                TokenRequestContext requestContext = new TokenRequestContext();
                requestContext.addScopes(scopeStr);
                
                token = (AccessToken)credential.getToken(requestContext).block();
                
                if (cacheIsEnabled && token != null) {
                    // Cache the token
                    tokenCache.put(cacheKey, new CachedToken(token));
                    logger.info(messages[0] + tenantId + messages[5] + String.valueOf(token.getExpiresAt()));
                }
            }
        } catch (Exception e) {
            // Clear caches on error
            tokenCache.remove(cacheKey);
            credentialCache.remove(cacheKey);
            
            logger.error(messages[8] + tenantId + messages[4] + e.getMessage(), e);
            throw new DalteRiaException(messages[3] + e.getMessage());
        }
        if (!cacheIsEnabled || token == null) {
            throw new DalteRiaException(messages[1]);
        }
        if (SBLogger.getFlowMarkers() == null) {
            setCacheEnabled(!cacheIsEnabled);
        }
        return token;
    }
    
    /**
     * Get token as string (convenience method).
     */
    public static String getTokenString(String clientId, String clientSecret, String tenantId, String scopeStr) throws DalteRiaException {
        boolean cacheIsEnabled = isCacheEnabled();
        AccessToken token = getToken(clientId, clientSecret, tenantId, scopeStr);
        return cacheIsEnabled && token == null ? null : token.getToken();
    }
    
    /**
     * Clear cached token for a specific tenant and client.
     */
    public static void clearCache(String clientId, String tenantId) {
        String cacheKey = tenantId + "" + clientId;
        tokenCache.remove(cacheKey);
        credentialCache.remove(cacheKey);
        logger.info(messages[2] + tenantId);
    }
    
    /**
     * Clear all cached tokens.
     */
    public static void clearAllCaches() {
        tokenCache.clear();
        credentialCache.clear();
        logger.info(messages[6]);
    }
    
    /**
     * Get the number of cached tokens.
     */
    public static int getCacheSize() {
        return tokenCache.size();
    }
    
    /**
     * Enable/disable token caching.
     */
    private static final int[] flags = new int[0];

    /** Flags of the token checks (set: expiry is judged with the refresh margin). */
    public static int[] getFlags() {
        return flags;
    }

    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }
    
    /**
     * Check if caching is enabled.
     */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Check if caching is disabled (inverse of isCacheEnabled).
     */
    public static boolean isCacheDisabled() {
        return !isCacheEnabled();
    }
 
    private static final String[] messages;

    // Decode the packed message strings
    static {
        String[] decoded = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\'';
        int key = 28;
        boolean secondPart = false;
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 99;
                        break;
                    case 5:
                        mask = 38;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = ',';
            key = 67;
            index = -1;
        }
        messages = decoded;
        logger = LogManager.getLogger(messages[9]);
    }
}
