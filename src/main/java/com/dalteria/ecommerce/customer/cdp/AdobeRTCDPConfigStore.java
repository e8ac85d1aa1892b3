/*
 * Keeps one credential record per collection id as a document in an OpenSearch index and serves
 * reads through an in-memory cache whose entries expire. A lazily created singleton fetches the
 * shared OpenSearch client and creates the index with its field mapping if it is absent. Reads,
 * saves and deletes first retry that setup whenever no client is held. Secrets are encrypted
 * before indexing and decrypted on load, so cached objects hold the plain secret.
 */
package com.dalteria.ecommerce.customer.cdp;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.GetResponse;

public class AdobeRTCDPConfigStore {

    private static final SBLogger logger;
    public static final String INDEX_NAME;

    /**
     * Volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly constructed store.
     */
    private static volatile AdobeRTCDPConfigStore instance;

    /**
     * Keyed by collection id and concurrent because the single instance is shared across threads;
     * a stale entry stays until the next getConfig for that id replaces it.
     */
    private final Map<Integer, ExpiringCredentials> cache = new ConcurrentHashMap<>();

    /**
     * Stays null when setup could not obtain a client, which is the signal ensureClient uses to
     * retry.
     */
    private OpenSearchClient client;

    private static final String[] STRINGS;

    // Decodes the encoded string table: two blocks of length-prefixed segments, each XOR-masked with its own key.
    static {
        String[] decoded = new String[26];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int segmentLength = '2';
        int pos = -1;
        int key = 109;
        boolean secondBlock = false;
        while (true) {
            pos++;
            decoded[count++] = decode(data.substring(pos, pos + segmentLength), key);
            pos += segmentLength;
            if (pos < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\r';
            pos = -1;
            key = 97;
            secondBlock = true;
        }
        STRINGS = decoded;
        INDEX_NAME = STRINGS[16];
        logger = LogManager.getLogger(STRINGS[6]);
    }

    /**
     * Each char is XORed with the key combined with one of seven masks picked by position mod 7;
     * with key 109, index 0 and index 7 both use 109 ^ 7 = 106. Applying the same masks again
     * restores the input, and interning lets equal results share one instance.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 95;
                    break;
                case 4:
                    mask = 126;
                    break;
                case 5:
                    mask = 86;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Setup failures are swallowed inside initIndex, so construction always succeeds even when
     * OpenSearch is unreachable.
     */
    private AdobeRTCDPConfigStore() {
        initIndex();
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two racing
     * threads from both constructing it.
     */
    public static AdobeRTCDPConfigStore getInstance() {
        if (instance == null) {
            synchronized (AdobeRTCDPConfigStore.class) {
                if (instance == null) {
                    instance = new AdobeRTCDPConfigStore();
                }
            }
        }
        return instance;
    }

    /**
     * The client is assigned before the index check, so if creation later throws, the client is
     * already set and ensureClient will not retry setup.
     */
    private void initIndex() {
        try {
            client = OpensearchJavaClient.getInstance().getClient();
            if (client == null) {
                logger.warn(STRINGS[21]);
                return;
            }
            boolean indexExists = client.indices()
                    .exists(e -> e.index(STRINGS[3]))
                    .value();
            // The index is only created when missing; mappings of an existing index are left
            // unchanged.
            if (!indexExists) {
                client.indices().create(idx -> idx
                        .index(INDEX_NAME)
                        .settings(s -> s
                                .numberOfShards("")
                                .numberOfReplicas("")
                                .refreshInterval(r -> r.time(STRINGS[2])))
                        .mappings(m -> m
                                .properties(STRINGS[17], p -> p.integer(i -> i))
                                .properties(STRINGS[11], p -> p.boolean_(b -> b))
                                .properties(STRINGS[18], p -> p.keyword(k -> k))
                                .properties(STRINGS[25], p -> p.keyword(k -> k))
                                .properties(STRINGS[14], p -> p.keyword(k -> k))));
                logger.info(STRINGS[19]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[15] + e.getMessage());
        }
    }

    private void ensureClient() {
        if (client == null) {
            initIndex();
        }
    }

    /**
     * A fixed prefix plus the id gives one document per collection, so saving again overwrites the
     * earlier one.
     */
    private String documentId(int collectionId) {
        return STRINGS[12] + collectionId;
    }

    /**
     * Any lookup failure or missing document counts as disabled.
     */
    public boolean isEnabled(int collectionId) {
        AdobeRTCDPCredentials config = getConfig(collectionId);
        return config != null && config.isConfigured();
    }

    /**
     * The cache is used while the entry is fresh; otherwise the document is fetched, its secret
     * decrypted and the result cached again.
     */
    public AdobeRTCDPCredentials getConfig(int collectionId) {
        ExpiringCredentials cached = cache.get(collectionId);
        if (cached != null && !cached.isExpired()) {
            return cached.credentials;
        }

        ensureClient();
        if (client == null) {
            return null;
        }

        try {
            GetResponse<Map> response = client.get(g -> g
                    .index(INDEX_NAME)
                    .id(documentId(collectionId)), Map.class);

            if (!response.found() || response.source() == null) {
                return null;
            }

            AdobeRTCDPCredentials credentials = AdobeRTCDPCredentials.fromDocument(response.source());
            // The stored secret is replaced in place, so the returned and cached object carries
            // the decrypted value.
            credentials.setClientSecret(decryptSecret(credentials.getClientSecret()));
            // Clamps the lifetime to at least one minute, e.g. a stored 0 or -5 becomes 1.
            int ttl = Math.max(1, credentials.getCacheTtlMinutes());
            cache.put(collectionId, new ExpiringCredentials(credentials, ttl));
            return credentials;

        } catch (Exception e) {
            // Nothing is cached on failure, so the next call queries the index again.
            logger.debug(STRINGS[10] + collectionId + STRINGS[4] + e.getMessage());
            return null;
        }
    }

    /**
     * Indexing errors propagate to the caller, and the cache is updated only after the write
     * succeeds.
     */
    public void saveConfig(int collectionId, AdobeRTCDPCredentials config) throws Exception {
        ensureClient();
        if (client == null) {
            throw new IllegalStateException(STRINGS[23]);
        }

        String plainSecret = config.getClientSecret();
        Map<String, Object> doc = config.toDocument(collectionId);
        // Only the document gets the encrypted secret; config keeps the plain one, matching what
        // getConfig caches after decrypting.
        doc.put(STRINGS[24], encryptSecret(plainSecret));

        client.index(i -> i
                .index(INDEX_NAME)
                .id(documentId(collectionId))
                .document(doc));

        int ttl = Math.max(1, config.getCacheTtlMinutes());
        cache.put(collectionId, new ExpiringCredentials(config, ttl));
        logger.info(STRINGS[7] + collectionId
                + STRINGS[20] + config.isEnabled());
    }

    public void deleteConfig(int collectionId) {
        ensureClient();
        // Eviction happens before the client check, so local state is cleared even when the index
        // cannot be reached.
        cache.remove(collectionId);
        if (client == null) {
            return;
        }
        try {
            client.delete(d -> d.index(INDEX_NAME).id(documentId(collectionId)));
            logger.info(STRINGS[5] + collectionId);
        } catch (Exception e) {
            // Delete failures are logged rather than thrown, so callers cannot tell a failed
            // delete from a successful one.
            logger.warn(STRINGS[0]
                    + collectionId + STRINGS[9] + e.getMessage());
        }
    }

    /**
     * Only the local entry is dropped; the next getConfig reloads the document from the index.
     */
    public void invalidate(int collectionId) {
        cache.remove(collectionId);
    }

    private String encryptSecret(String plainSecret) {
        // Null or blank secrets are stored unchanged.
        if (plainSecret == null || plainSecret.isBlank()) {
            return plainSecret;
        }
        try {
            return CollectionManager.getInstance().getAESAlgorithm()
                    .encrypt2(plainSecret, STRINGS[22]);
        } catch (Exception e) {
            logger.error(STRINGS[1] + e.getMessage());
            // Throwing here aborts saveConfig before anything is indexed or cached.
            throw new IllegalStateException(STRINGS[1] + e.getMessage(), e);
        }
    }

    private String decryptSecret(String storedSecret) {
        if (storedSecret == null || storedSecret.isBlank()) {
            return storedSecret;
        }
        try {
            return CollectionManager.getInstance().getAESAlgorithm()
                    .decrypt2(storedSecret, STRINGS[8]);
        } catch (Exception e) {
            logger.debug(STRINGS[13] + e.getMessage());
            // A value that cannot be decrypted is passed through unchanged instead of failing the
            // load.
            return storedSecret;
        }
    }
}
