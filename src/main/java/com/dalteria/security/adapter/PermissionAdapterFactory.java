package com.dalteria.security.adapter;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for PermissionAdapter instances.
 *
 * Maps collectionType to the appropriate PermissionAdapter implementation.
 * Thread-safe with caching for performance.
 *
 * Usage:
 * <pre>
 * PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(collectionType);
 * Optional&lt;PermissionDocument&gt; perm = adapter.fetchPermission(docId, collectionId, null);
 * </pre>
 */
public class PermissionAdapterFactory {

    private static final Logger log = LoggerFactory.getLogger(PermissionAdapterFactory.class);

    // Cached adapters by collection type
    private static final Map<Integer, PermissionAdapter> adapters = new ConcurrentHashMap<>();

    // Registered adapter classes by collection type
    private static final Map<Integer, Class<? extends PermissionAdapter>> adapterClasses = new ConcurrentHashMap<>();

    // Per-position XOR values used to decode the message table
    private static final int[] MESSAGE_KEY = {83, 19, 14, 13, 96, 65, 47};

    // Decoded log messages and source system names
    private static final String[] MESSAGES;

    // Shared state consulted by the adapters; unset (null) in normal operation
    private static int[] flags;

    static {
        String[] decoded = new String[30];
        int count = 0;
        count = decodeSegment(decoded, count, "", '\u0011', 60);
        decodeSegment(decoded, count, "", '\u0004', 127);
        MESSAGES = decoded;

        registerAdapter(229, DropboxPermissionAdapter.class);
        registerAdapter(230, BoxPermissionAdapter.class);
        registerAdapter(221, SharePointOnlinePermissionAdapter.class);
        registerAdapter(223, ConfluencePermissionAdapter.class);
        registerAdapter(224, GoogleDrivePermissionAdapter.class);
        registerAdapter(225, SharePointOnPremPermissionAdapter.class);
        registerAdapter(110, S3PermissionAdapter.class);
        registerAdapter(100, FileSystemPermissionAdapter.class);
        registerAdapter(105, DatabasePermissionAdapter.class);
        registerAdapter(109, MongoDBPermissionAdapter.class);
        registerAdapter(227, AzureDevOpsPermissionAdapter.class);
        registerAdapter(210, AEMPermissionAdapter.class);
        registerAdapter(233, OneDrivePermissionAdapter.class);
        registerAdapter(234, AzureBlobPermissionAdapter.class);
        registerAdapter(231, ZendeskPermissionAdapter.class);
        registerAdapter(232, DocuSignPermissionAdapter.class);
        registerAdapter(235, SitecorePermissionAdapter.class);
        registerAdapter(236, TeamsPermissionAdapter.class);
        registerAdapter(237, SalesforcePermissionAdapter.class);
        registerAdapter(238, ServiceNowPermissionAdapter.class);
        registerAdapter(239, JiraPermissionAdapter.class);
        registerAdapter(240, AlfrescoPermissionAdapter.class);
        registerAdapter(241, DrupalPermissionAdapter.class);
        registerAdapter(244, EDSPermissionAdapter.class);
    }

    /**
     * Decodes length-prefixed chunks of {@code data} into {@code target}, starting at {@code index}.
     *
     * @return the next free index in {@code target}
     */
    private static int decodeSegment(String[] target, int index, String data, char firstLength, int key) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ MESSAGE_KEY[j % 7]));
            }
            target[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    private PermissionAdapterFactory() {
        // Private constructor to prevent instantiation
    }

    /**
     * Register an adapter class for a collection type.
     *
     * @param collectionType the collection type
     * @param adapterClass the adapter class
     */
    public static void registerAdapter(int collectionType,
            Class<? extends PermissionAdapter> adapterClass) {
        adapterClasses.put(collectionType, adapterClass);
        log.info(MESSAGES[2],
                adapterClass.getSimpleName(), collectionType);
    }

    /**
     * Get or create a PermissionAdapter for the given collection type.
     *
     * @param collectionType the collection type
     * @return the adapter, or null if not supported
     */
    public static PermissionAdapter getAdapter(int collectionType) {
        PermissionAdapter adapter = adapters.get(collectionType);

        if (adapter == null) {
            Class<? extends PermissionAdapter> adapterClass = adapterClasses.get(collectionType);
            if (adapterClass == null) {
                log.debug(MESSAGES[26],
                        collectionType);
                return null;
            }
            try {
                adapter = adapterClass.getDeclaredConstructor().newInstance();
                adapters.put(collectionType, adapter);
                log.debug(MESSAGES[1],
                        adapterClass.getSimpleName(), collectionType);
            } catch (Exception e) {
                log.error(MESSAGES[23],
                        collectionType, e.getMessage(), e);
                return null;
            }
        }

        return adapter;
    }

    /**
     * Get an adapter as Optional.
     *
     * @param collectionType the collection type
     * @return Optional containing the adapter if available
     */
    public static Optional<PermissionAdapter> getAdapterOptional(int collectionType) {
        return Optional.ofNullable(getAdapter(collectionType));
    }

    /**
     * Check if a collection type supports permission fetching.
     *
     * @param collectionType the collection type
     * @return true if permission fetching is supported
     */
    public static boolean supportsPermissions(int collectionType) {
        return adapterClasses.containsKey(collectionType);
    }

    /**
     * Get the source system identifier for a collection type.
     *
     * @param collectionType the collection type
     * @return the source system string
     */
    public static String getSourceSystem(int collectionType) {
        return switch (collectionType) {
            case 225 -> MESSAGES[0];
            case 221 -> MESSAGES[8];
            case 229 -> MESSAGES[5];
            case 230 -> MESSAGES[22];
            case 210 -> MESSAGES[19];
            case 224 -> MESSAGES[20];
            case 223 -> MESSAGES[29];
            case 227 -> MESSAGES[12];
            case 110 -> MESSAGES[25];
            case 105 -> MESSAGES[17];
            case 109 -> MESSAGES[13];
            case 233 -> MESSAGES[14];
            case 234 -> MESSAGES[11];
            case 231 -> MESSAGES[24];
            case 232 -> MESSAGES[6];
            case 235 -> MESSAGES[9];
            case 236 -> MESSAGES[7];
            case 238 -> MESSAGES[16];
            case 241 -> MESSAGES[15];
            case 240 -> MESSAGES[3];
            case 239 -> MESSAGES[28];
            case 237 -> MESSAGES[27];
            case 100 -> MESSAGES[10];
            case 244 -> MESSAGES[21];
            default -> MESSAGES[4];
        };
    }

    /**
     * Get all registered collection types that support permissions.
     *
     * @return array of collection types
     */
    public static int[] getSupportedCollectionTypes() {
        return adapterClasses.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Clear the adapter cache.
     */
    public static void clearCache() {
        adapters.clear();
        log.info(MESSAGES[18]);
    }

    static int[] flags() {
        return flags;
    }

    /**
     * Get the number of registered adapters.
     *
     * @return count of registered adapters
     */
    public static int getRegisteredAdapterCount() {
        return adapterClasses.size();
    }
}
