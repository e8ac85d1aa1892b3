/*
 * Loads and caches per-collection credentials for five commerce platforms, each kept in its own
 * map keyed by collection id and shared through one lazily created instance. A get call runs
 * computeIfAbsent, which calls the matching fetch method to read Properties from ConfigFile and
 * build the credentials object. A missing, empty or failing load yields null, which the map does
 * not store, so that collection is read again on the next call. The invalidate and clear methods
 * drop entries so later gets reload. getConfiguredPlatform checks the platforms in a fixed order
 * and returns a name from a static string table, which a static initializer unpacks before the
 * logger is created.
 */
package com.dalteria.ecommerce.customer;

import com.dalteria.api.web.ui.collection.configuration.AdobeCommerceCredentials;
import com.dalteria.api.web.ui.collection.configuration.BigCommerceCredentials;
import com.dalteria.api.web.ui.collection.configuration.SalesforceCommerceCloudCredentials;
import com.dalteria.api.web.ui.collection.configuration.ShopifyCredentials;
import com.dalteria.api.web.ui.collection.configuration.WooCommerceCredentials;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central store for e-commerce platform credentials, cached per collection.
 */
public class ECommerceCredentialsStore {

    /**
     * Assigned in the static block rather than inline, because its name is taken from the string
     * table and must wait until that table is built.
     */
    private static final SBLogger logger;
    private static ECommerceCredentialsStore instance;
    /**
     * Each cache holds only non-null credentials, because computeIfAbsent records nothing when the
     * fetch returns null.
     */
    private final ConcurrentHashMap<Integer, ShopifyCredentials> shopifyCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, BigCommerceCredentials> bigCommerceCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, SalesforceCommerceCloudCredentials> salesforceCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, WooCommerceCredentials> wooCommerceCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, AdobeCommerceCredentials> adobeCommerceCache = new ConcurrentHashMap<>();
    /**
     * Thirteen entries, indices 0 to 12, filled by decodeStrings and read as log text, logger name
     * and platform names.
     */
    private static final String[] strings;

    static {
        // Must run before the logger line below, which indexes into this array.
        strings = decodeStrings();
        logger = LogManager.getLogger(strings[2]);
    }

    /**
     * Unpacks the class's encoded string table.
     */
    private static String[] decodeStrings() {
        // Size 13 must match the total chunk count of both blocks, or out-of-range writes occur in
        // decodeBlock.
        String[] decoded = new String[13];
        // The returned count is the next free slot, so the second block continues writing right
        // after the first block's entries.
        int count = decodeBlock("", 4, 58, decoded, 0);
        decodeBlock("", 11, 92, decoded, count);
        return decoded;
    }

    /**
     * Splits a packed block into length-prefixed chunks and decodes each one.
     */
    private static int decodeBlock(String packed, int firstLength, int seed, String[] out, int count) {
        // A block is a run of chunks; only the first chunk's length comes from the caller, and
        // each later chunk is preceded by one char whose code is its length.
        int length = packed.length();
        int chunkLength = firstLength;
        // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk and,
        // later, steps past each length char.
        int pos = -1;
        while (true) {
            pos++;
            out[count++] = decodeChunk(packed.substring(pos, pos + chunkLength), seed);
            // Worked trace with firstLength 4: chunk is substring(0,4), pos becomes 4; if 4 is
            // below the length, the char at 4 gives the next length and the next pass starts
            // reading at 5. When pos reaches the end the loop returns the updated count.
            if ((pos += chunkLength) < length) {
                chunkLength = packed.charAt(pos);
            } else {
                return count;
            }
        }
    }

    /**
     * Each char is XORed with the block seed combined with one of seven keys chosen by position
     * modulo 7, so the key pattern repeats every seven chars; applying the same XOR twice restores
     * the input.
     */
    private static String decodeChunk(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 90;
                    break;
                case 4:
                    key = 58;
                    break;
                case 5:
                    key = 29;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ key));
        }
        // Interning makes the result share identity with equal pooled strings.
        return new String(chars).intern();
    }

    private ECommerceCredentialsStore() {
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; every later call returns
     * the same store and its caches.
     */
    public static synchronized ECommerceCredentialsStore getInstance() {
        if (instance == null) {
            instance = new ECommerceCredentialsStore();
        }
        return instance;
    }

    // ==================== SHOPIFY ====================

    /**
     * Gets Shopify credentials for a collection.
     */
    public ShopifyCredentials getShopifyCredentials(int collectionId) {
        // Other updates that hit the same map bin wait while the fetch runs, since computeIfAbsent
        // holds it during the mapping call.
        return shopifyCache.computeIfAbsent(collectionId, this::fetchShopifyCredentials);
    }

    private ShopifyCredentials fetchShopifyCredentials(int collectionId) {
        try {
            Properties props = ConfigFile.getCollectionShopifyCredentials(collectionId);
            // Null or empty properties count as not configured and fall through to the null
            // return.
            if (props != null && !props.isEmpty()) {
                return ShopifyCredentials.fromProperties(props);
            }
        } catch (Exception e) {
            // The exception is logged with the collection id and not rethrown, so callers see only
            // a null result and the failure is retried on the next get.
            logger.error(strings[8] + collectionId + strings[12] + e.getMessage());
        }
        return null;
    }

    /**
     * Invalidates Shopify credentials cache for a collection.
     */
    public void invalidateShopifyCredentials(int collectionId) {
        shopifyCache.remove(collectionId);
    }

    // ==================== BIGCOMMERCE ====================

    /**
     * Gets BigCommerce credentials for a collection.
     */
    public BigCommerceCredentials getBigCommerceCredentials(int collectionId) {
        // Same caching and retry-on-null behaviour as the Shopify path.
        return bigCommerceCache.computeIfAbsent(collectionId, this::fetchBigCommerceCredentials);
    }

    private BigCommerceCredentials fetchBigCommerceCredentials(int collectionId) {
        try {
            Properties props = ConfigFile.getCollectionBigCommerceCredentials(collectionId);
            if (props != null && !props.isEmpty()) {
                return BigCommerceCredentials.fromProperties(props);
            }
        } catch (Exception e) {
            logger.error(strings[1] + collectionId + strings[12] + e.getMessage());
        }
        return null;
    }

    /**
     * Invalidates BigCommerce credentials cache for a collection.
     */
    public void invalidateBigCommerceCredentials(int collectionId) {
        bigCommerceCache.remove(collectionId);
    }

    // ==================== SALESFORCE ====================

    /**
     * Gets Salesforce credentials for a collection.
     */
    public SalesforceCommerceCloudCredentials getSalesforceCredentials(int collectionId) {
        return salesforceCache.computeIfAbsent(collectionId, this::fetchSalesforceCredentials);
    }

    private SalesforceCommerceCloudCredentials fetchSalesforceCredentials(int collectionId) {
        try {
            Properties props = ConfigFile.getCollectionSalesforceCredentials(collectionId);
            if (props != null && !props.isEmpty()) {
                return SalesforceCommerceCloudCredentials.fromProperties(props);
            }
        } catch (Exception e) {
            logger.error(strings[7] + collectionId + strings[12] + e.getMessage());
        }
        return null;
    }

    /**
     * Invalidates Salesforce credentials cache for a collection.
     */
    public void invalidateSalesforceCredentials(int collectionId) {
        salesforceCache.remove(collectionId);
    }

    // ==================== WOOCOMMERCE ====================

    /**
     * Gets WooCommerce credentials for a collection.
     */
    public WooCommerceCredentials getWooCommerceCredentials(int collectionId) {
        return wooCommerceCache.computeIfAbsent(collectionId, this::fetchWooCommerceCredentials);
    }

    private WooCommerceCredentials fetchWooCommerceCredentials(int collectionId) {
        try {
            Properties props = ConfigFile.getCollectionWooCommerceCredentials(collectionId);
            if (props != null && !props.isEmpty()) {
                return WooCommerceCredentials.fromProperties(props);
            }
        } catch (Exception e) {
            logger.error(strings[5] + collectionId + strings[12] + e.getMessage());
        }
        return null;
    }

    /**
     * Invalidates WooCommerce credentials cache for a collection.
     */
    public void invalidateWooCommerceCredentials(int collectionId) {
        wooCommerceCache.remove(collectionId);
    }

    // ==================== ADOBE COMMERCE ====================

    /**
     * Gets Adobe Commerce credentials for a collection.
     */
    public AdobeCommerceCredentials getAdobeCommerceCredentials(int collectionId) {
        // Same caching and retry-on-null behaviour as the other platforms.
        return adobeCommerceCache.computeIfAbsent(collectionId, this::fetchAdobeCommerceCredentials);
    }

    private AdobeCommerceCredentials fetchAdobeCommerceCredentials(int collectionId) {
        try {
            Properties props = ConfigFile.getCollectionAdobeCommerceCredentials(collectionId);
            if (props != null && !props.isEmpty()) {
                return AdobeCommerceCredentials.fromProperties(props);
            }
        } catch (Exception e) {
            // Message is built from a different table entry after the id than the other platforms
            // use.
            logger.error(strings[10] + collectionId + strings[4] + e.getMessage());
        }
        return null;
    }

    /**
     * Invalidates Adobe Commerce credentials cache for a collection.
     */
    public void invalidateAdobeCommerceCredentials(int collectionId) {
        adobeCommerceCache.remove(collectionId);
    }

    // ==================== GENERIC HELPERS ====================

    /**
     * Gets the configured platform type for a collection.
     */
    public String getConfiguredPlatform(int collectionId) {
        // Order sets precedence: if both Shopify and BigCommerce are enabled and valid, Shopify's
        // name is returned and the others are not checked. Each check loads and caches that
        // platform's credentials as a side effect.
        ShopifyCredentials shopify = getShopifyCredentials(collectionId);
        if (shopify != null && shopify.isEnabled() && shopify.isValid()) {
            return strings[9];
        }

        BigCommerceCredentials bigcommerce = getBigCommerceCredentials(collectionId);
        if (bigcommerce != null && bigcommerce.isEnabled() && bigcommerce.isValid()) {
            return strings[3];
        }

        SalesforceCommerceCloudCredentials salesforce = getSalesforceCredentials(collectionId);
        if (salesforce != null && salesforce.isEnabled() && salesforce.isValid()) {
            return strings[0];
        }

        WooCommerceCredentials woocommerce = getWooCommerceCredentials(collectionId);
        if (woocommerce != null && woocommerce.isEnabled() && woocommerce.isValid()) {
            return strings[11];
        }

        AdobeCommerceCredentials adobeCommerce = getAdobeCommerceCredentials(collectionId);
        if (adobeCommerce != null && adobeCommerce.isEnabled() && adobeCommerce.isValid()) {
            return strings[6];
        }

        // Reached when no platform has credentials that are both enabled and valid, including when
        // all fetches failed.
        return null;
    }

    /**
     * Checks if a collection has any e-commerce integration enabled.
     */
    public boolean hasECommerceIntegration(int collectionId) {
        // Triggers the same loads as getConfiguredPlatform, so calling it warms the caches too.
        return getConfiguredPlatform(collectionId) != null;
    }

    /**
     * Invalidates all credentials cache for a collection.
     */
    public void invalidateAllCredentials(int collectionId) {
        // Touches only this collection's entries; other collections keep their cached credentials.
        shopifyCache.remove(collectionId);
        bigCommerceCache.remove(collectionId);
        salesforceCache.remove(collectionId);
        wooCommerceCache.remove(collectionId);
        adobeCommerceCache.remove(collectionId);
    }

    /**
     * Clears all caches.
     */
    public void clearAllCaches() {
        // After this, every collection reloads from ConfigFile on its next get.
        shopifyCache.clear();
        bigCommerceCache.clear();
        salesforceCache.clear();
        wooCommerceCache.clear();
        adobeCommerceCache.clear();
    }
}
