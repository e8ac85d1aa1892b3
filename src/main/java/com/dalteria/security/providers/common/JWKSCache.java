package com.dalteria.security.providers.common;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;

import java.net.URL;
import java.security.PublicKey;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache for JSON Web Key Set (JWKS) from OIDC providers.
 * Implements automatic refresh with configurable TTL.
 */
public class JWKSCache {

    private static final Logger logger = LoggerFactory.getLogger(JWKSCache.class);

    private static final long DEFAULT_EXPIRATION_MS = 60 * 60 * 1000; // 1 hour
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes

    private final String jwksUri;
    private final long cacheExpirationMs;
    private volatile JWKSet jwkSet;
    private final Map<String, JWK> keyCache;
    private volatile long lastFetchTime;
    private volatile long lastAttemptTime;

    private final ReentrantReadWriteLock lock;

    private SecurityProviderType providerType;

    public JWKSCache(String jwksUri) {
        this(jwksUri, DEFAULT_EXPIRATION_MS);
    }

    public JWKSCache(String jwksUri, long cacheExpirationMs) {
        this.jwksUri = jwksUri;
        this.cacheExpirationMs = cacheExpirationMs;
        this.keyCache = new ConcurrentHashMap<>();
        this.lock = new ReentrantReadWriteLock();
        this.lastFetchTime = 0;
        this.lastAttemptTime = 0;
    }

    public JWKSCache withProviderType(SecurityProviderType providerType) {
        this.providerType = providerType;
        return this;
    }

    /**
     * Get a key by its Key ID (kid).
     *
     * @param keyId The key identifier
     * @return Optional containing the JWK if found
     */
    public Optional<JWK> getKey(String keyId) {
        refreshIfExpired();

        JWK cachedKey = keyCache.get(keyId);
        if (cachedKey != null) {
            return Optional.of(cachedKey);
        }

        // Try to find in JWKSet (might be a new key)
        if (jwkSet != null) {
            JWK key = jwkSet.getKeyByKeyId(keyId);
            if (key != null) {
                keyCache.put(keyId, key);
                return Optional.of(key);
            }
        }

        // Key not found, force a refresh and try again
        logger.info(MESSAGES[1], keyId);
        forceRefresh();

        if (jwkSet != null) {
            JWK key = jwkSet.getKeyByKeyId(keyId);
            if (key != null) {
                keyCache.put(keyId, key);
                return Optional.of(key);
            }
        }

        logger.warn(MESSAGES[13], keyId, jwksUri);
        return Optional.empty();
    }

    /**
     * Get the RSA public key by Key ID.
     *
     * @param keyId The key identifier
     * @return Optional containing the PublicKey if found and is RSA type
     */
    public Optional<PublicKey> getPublicKey(String keyId) {
        return getKey(keyId).flatMap(this::toPublicKey);
    }

    /**
     * Get the public key of the first key in the JWKS, if it is an RSA key.
     * Useful when the token header doesn't specify a kid.
     *
     * @return Optional containing the first PublicKey if available
     */
    public Optional<PublicKey> getFirstPublicKey() {
        refreshIfExpired();

        if (jwkSet == null || jwkSet.getKeys().isEmpty()) {
            return Optional.empty();
        }

        return toPublicKey(jwkSet.getKeys().get(0));
    }

    /**
     * Get the entire JWKSet.
     *
     * @return The JWKSet
     */
    public JWKSet getJwkSet() {
        refreshIfExpired();
        return jwkSet;
    }

    /**
     * Force a refresh of the JWKS from the provider.
     */
    public void forceRefresh() {
        lock.writeLock().lock();
        try {
            fetchKeys();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Clear the cached keys.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            jwkSet = null;
            keyCache.clear();
            lastFetchTime = 0;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Check if the cache has been initialized with keys.
     *
     * @return true if keys have been loaded
     */
    public boolean isInitialized() {
        return jwkSet != null && !jwkSet.getKeys().isEmpty();
    }

    /**
     * Get the JWKS URI.
     *
     * @return The JWKS URI
     */
    public String getJwksUri() {
        return jwksUri;
    }

    /**
     * Refresh the cache if it has expired.
     */
    private void refreshIfExpired() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastFetchTime >= cacheExpirationMs || jwkSet == null) {
            lock.writeLock().lock();
            try {
                // Double-check after acquiring lock
                if (currentTime - lastFetchTime >= cacheExpirationMs || jwkSet == null) {
                    // Check if we've recently attempted to fetch (avoid hammering on failures)
                    if (currentTime - lastAttemptTime >= REFRESH_INTERVAL_MS || jwkSet == null) {
                        fetchKeys();
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Fetch keys from the provider.
     */
    private void fetchKeys() {
        this.lastAttemptTime = System.currentTimeMillis();
        try {
            logger.debug(MESSAGES[8], jwksUri);
            JWKSet newKeys = JWKSet.load(new URL(jwksUri));

            if (newKeys != null && !newKeys.getKeys().isEmpty()) {
                this.jwkSet = newKeys;
                this.keyCache.clear();
                this.lastFetchTime = System.currentTimeMillis();

                // Pre-populate key cache
                for (JWK key : newKeys.getKeys()) {
                    if (key.getKeyID() != null) {
                        keyCache.put(key.getKeyID(), key);
                    }
                }

                logger.info(MESSAGES[3], jwksUri, newKeys.getKeys().size());
            } else {
                logger.warn(MESSAGES[9], jwksUri);
            }
        } catch (Exception e) {
            logger.error(MESSAGES[10], jwksUri, e.getMessage());

            // Only throw if we have no existing keys
            if (jwkSet == null) {
                throw new SecurityProviderException(
                        72004,
                        MESSAGES[7] + jwksUri + MESSAGES[4] + e.getMessage(),
                        providerType,
                        e
                );
            }
            logger.warn(MESSAGES[6]);
        }
    }

    /**
     * Convert a JWK to a PublicKey.
     *
     * @param jwk The JWK
     * @return Optional containing the PublicKey if successful
     */
    private Optional<PublicKey> toPublicKey(JWK jwk) {
        try {
            if (jwk instanceof RSAKey) {
                RSAKey rsaKey = (RSAKey) jwk;
                return Optional.of(rsaKey.toPublicKey());
            }
            logger.warn(MESSAGES[0], jwk.getKeyType());
            return Optional.empty();
        } catch (Exception e) {
            logger.error(MESSAGES[14], e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Create a JWKSCache for a specific provider type.
     *
     * @param jwksUri      The JWKS URI
     * @param providerType The provider type
     * @return New JWKSCache instance
     */
    public static JWKSCache forProvider(String jwksUri, SecurityProviderType providerType) {
        return new JWKSCache(jwksUri).withProviderType(providerType);
    }

    /**
     * Create a JWKSCache from a standard OIDC discovery endpoint.
     * The JWKS URI is derived from the discovery URL.
     *
     * @param discoveryUrl The OIDC discovery endpoint URL
     * @param providerType The provider type
     * @return New JWKSCache instance
     */
    public static JWKSCache fromDiscovery(String discoveryUrl, SecurityProviderType providerType) {
        String jwksUri = discoveryUrl;
        if (discoveryUrl.contains(MESSAGES[2])) {
            jwksUri = discoveryUrl.replace(MESSAGES[5], MESSAGES[11]);
        } else {
            jwksUri = discoveryUrl + MESSAGES[12];
        }

        return new JWKSCache(jwksUri).withProviderType(providerType);
    }

    private static final String[] MESSAGES;

    // Decodes the message table from its encoded chunks
    static {
        String[] decodedMessages = new String[15];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0018';
        int position = -1;
        outer:
        while (true) {
            int key = 73;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int salt;
                    switch (index % 7) {
                        case 0:
                            salt = 106;
                            break;
                        case 1:
                            salt = 35;
                            break;
                        case 2:
                            salt = 12;
                            break;
                        case 3:
                            salt = 93;
                            break;
                        case 4:
                            salt = 106;
                            break;
                        case 5:
                            salt = 13;
                            break;
                        default:
                            salt = 47;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ salt));
                }
                String decoded = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decodedMessages[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        MESSAGES = decodedMessages;
                        break outer;
                    default:
                        decodedMessages[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '%';
                        position = -1;
                        break;
                }
                key = 28;
                position++;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
}
