package com.dalteria.ecommerce.config;

import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.IndexResponse;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.opensearch.client.opensearch.indices.IndexSettings;

/**
 * Store for field mapping configuration per collection.
 * Uses OpenSearch as the persistence layer.
 */
public class FieldMappingConfigStore {

    private static final String[] STRINGS;

    static {
        String[] strings = new String[45];
        int next = decodeStrings(strings, 0, "", '\u001f', 120);
        decodeStrings(strings, next, "", '\u0019', 33);
        STRINGS = strings;
    }

    private static final SBLogger logger = LogManager.getLogger(STRINGS[6]);
    public static final String INDEX_NAME = STRINGS[26];

    private static FieldMappingConfigStore instance;

    private final OpenSearchClient client;

    // Cached configs per collection
    private final ConcurrentHashMap<Integer, ConfigCacheEntry> cache = new ConcurrentHashMap<>();
    private static final long cacheTtlMillis = 5 * 60 * 1000; // 5 minutes

    private FieldMappingConfigStore(OpenSearchClient client) {
        this.client = client;
    }

    /**
     * Decodes a packed string table; every entry after the first is preceded by its length.
     */
    private static int decodeStrings(String[] target, int start, String data, int firstLength, int key) {
        int index = start;
        int length = firstLength;
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ maskFor(k)));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
            position++;
        }
    }

    private static int maskFor(int position) {
        switch (position % 7) {
            case 0:
                return 37;
            case 1:
                return 117;
            case 2:
                return 18;
            case 3:
                return 47;
            case 4:
                return 36;
            case 5:
                return 112;
            default:
                return 67;
        }
    }

    public static synchronized FieldMappingConfigStore getInstance() {
        if (instance == null) {
            try {
                ProductKGConfig config = ProductKGConfig.getInstance();
                if (config != null) {
                    instance = new FieldMappingConfigStore(config.getClient());
                    instance.ensureIndex();
                } else {
                    throw new RuntimeException(STRINGS[0]);
                }
            } catch (Exception e) {
                logger.error(STRINGS[24] + e.getMessage(), e);
                throw new RuntimeException(STRINGS[25], e);
            }
        }
        return instance;
    }

    public static synchronized FieldMappingConfigStore getInstance(OpenSearchClient client) {
        if (instance == null) {
            instance = new FieldMappingConfigStore(client);
            try {
                instance.ensureIndex();
            } catch (Exception e) {
                logger.error(STRINGS[37] + e.getMessage(), e);
            }
        }
        return instance;
    }

    public static boolean isAvailable() {
        try {
            return ProductKGConfig.isAvailable() && instance != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Create the config index if it doesn't exist.
     */
    private void ensureIndex() throws IOException {
        boolean exists = client.indices().exists(r -> r.index(INDEX_NAME)).value();
        if (!exists) {
            createIndex();
            logger.info(STRINGS[17]);
        }
    }

    private void createIndex() throws IOException {
        CreateIndexRequest createRequest = CreateIndexRequest.of(b -> b
            .index(INDEX_NAME)
            .settings(IndexSettings.of(s -> s
                .numberOfShards("")
                .numberOfReplicas("")
                .refreshInterval(t -> t.time(STRINGS[44]))
            ))
            .mappings(m -> m
                .properties(STRINGS[41], p -> p.integer(i -> i))
                .properties(STRINGS[30], p -> p.keyword(k -> k))
                .properties(STRINGS[1], p -> p.keyword(k -> k))
                .properties(STRINGS[40], p -> p.keyword(k -> k))
                .properties(STRINGS[18], p -> p.keyword(k -> k))
                .properties(STRINGS[7], p -> p.keyword(k -> k))
                .properties(STRINGS[22], p -> p.keyword(k -> k))
                .properties(STRINGS[32], p -> p.keyword(k -> k))
                .properties(STRINGS[23], p -> p.keyword(k -> k))
                .properties(STRINGS[14], p -> p.keyword(k -> k))
                .properties(STRINGS[10], p -> p.keyword(k -> k))
                .properties(STRINGS[4], p -> p.keyword(k -> k))
                .properties(STRINGS[13], p -> p.keyword(k -> k))
                .properties(STRINGS[21], p -> p.keyword(k -> k))
                .properties(STRINGS[3], p -> p.keyword(k -> k))
                .properties(STRINGS[43], p -> p.keyword(k -> k))
                .properties(STRINGS[11], p -> p.keyword(k -> k))
                .properties(STRINGS[35], p -> p.keyword(k -> k))
                .properties(STRINGS[39], p -> p.keyword(k -> k))
                .properties(STRINGS[33], p -> p.keyword(k -> k))
                .properties(STRINGS[8], p -> p.keyword(k -> k))
                .properties(STRINGS[34], p -> p.keyword(k -> k))
                .properties(STRINGS[38], p -> p.keyword(k -> k))
                .properties(STRINGS[31], p -> p.keyword(k -> k))
                .properties(STRINGS[19], p -> p.keyword(k -> k))
                .properties(STRINGS[20], p -> p.keyword(k -> k))
                .properties(STRINGS[9], p -> p.keyword(k -> k))
                .properties(STRINGS[27], p -> p.long_(l -> l))
            )
        );
        client.indices().create(createRequest);
    }

    /**
     * Get field mapping configuration for a collection.
     */
    public FieldMappingConfig getConfig(int collectionId) {
        FieldMappingConfig result;

        // Check cache first
        ConfigCacheEntry cacheEntry = cache.get(collectionId);
        boolean hasCachedConfig = cacheEntry != null;
        if (hasCachedConfig && !cacheEntry.isExpired()) {
            return cacheEntry.config;
        } else {
            // Try to fetch from OpenSearch
            String docId = STRINGS[2] + collectionId;

            try {
                GetResponse<Map> response = client.get(
                        r -> r.index(STRINGS[36]).id(docId),
                        Map.class
                );

                if (response.found()) {
                    Map<String, Object> source = response.source();
                    if (source != null) {
                        FieldMappingConfig config = FieldMappingConfig.fromDocument(source);
                        cache.put(collectionId, new ConfigCacheEntry(
                                config,
                                response.seqNo(),
                                response.primaryTerm()
                        ));
                        result = config;
                    } else {
                        result = new FieldMappingConfig();
                        result.setCollectionId(collectionId);
                    }
                } else {
                    result = new FieldMappingConfig();
                    result.setCollectionId(collectionId);
                }
            } catch (Exception e) {
                logger.debug(STRINGS[28] + collectionId + STRINGS[5] + e.getMessage());
                result = new FieldMappingConfig();
                result.setCollectionId(collectionId);
            }
        }

        return result;
    }

    /**
     * Save field mapping configuration for a collection.
     */
    public void saveConfig(FieldMappingConfigStore.FieldMappingConfig config) throws IOException {
        config.setLastUpdated(System.currentTimeMillis());
        String docId = STRINGS[16] + config.getCollectionId();

        IndexResponse response;
        ConfigCacheEntry cacheEntry = cache.get(config.getCollectionId());
        boolean hasVersion = cacheEntry != null && cacheEntry.versionStamp >= 0;
        if (hasVersion) {
            long ifSeqNo = cacheEntry.versionStamp;
            long ifPrimaryTerm = cacheEntry.revision;

            response = client.index(
                    r -> r.index(INDEX_NAME)
                            .id(docId)
                            .document(config.toDocument())
                            .ifSeqNo(ifSeqNo)
                            .ifPrimaryTerm(ifPrimaryTerm)
            );
        } else {
            response = client.index(
                    r -> r.index(INDEX_NAME)
                            .id(docId)
                            .document(config.toDocument())
            );
        }

        // Invalidate cache
        cache.remove(config.getCollectionId());

        logger.info(STRINGS[12] + config.getCollectionId()
                + STRINGS[29] + response.version() + STRINGS[15] + response.seqNo());
    }

    /**
     * Delete field mapping configuration for a collection.
     */
    public void deleteConfig(int collectionId) throws IOException {
        String docId = STRINGS[2] + collectionId;

        client.delete(r -> r.index(INDEX_NAME).id(docId));

        // Invalidate cache
        cache.remove(collectionId);

        logger.info(STRINGS[42] + collectionId);
    }

    /**
     * Invalidate cache for a collection.
     */
    public void invalidateCache(int collectionId) {
        cache.remove(collectionId);
    }

    /**
     * Clear all cached configs.
     */
    public void clearCache() {
        cache.clear();
    }

    // ============ Inner Classes ============

    /**
     * Cache entry with expiry.
     */
    private static class ConfigCacheEntry {
        FieldMappingConfigStore.FieldMappingConfig config;
        long versionStamp;
        long revision;
        long cachedAt;

        ConfigCacheEntry(FieldMappingConfigStore.FieldMappingConfig config, long versionStamp, long revision) {
            this.config = config;
            this.versionStamp = versionStamp;
            this.revision = revision;
            this.cachedAt = System.currentTimeMillis();
        }

        boolean isExpired() {
            return System.currentTimeMillis() - cachedAt > cacheTtlMillis;
        }
    }

    /**
     * Field mapping configuration for a collection.
     */
    public static class FieldMappingConfig {
        private static final String[] STRINGS;

        static {
            String[] strings = new String[121];
            int next = decodeStrings(strings, 0, "", '\u0003', 20);
            decodeStrings(strings, next, "", '\u0004', 126);
            STRINGS = strings;
        }

        // Collection identifier
        private int collectionId;
        private String collectionName;

        // Field mappings
        private String priceField;
        private String compareAtPriceField;
        private String imageUrlField;
        private String productUrlField;
        private String currencyField;
        private String availabilityField;
        private String productNameField;
        private String brandField;
        private String categoryField;
        private String descriptionField;
        private String genderField;
        private String colorField;

        // Aliases
        private List<String> priceFieldAliases;
        private List<String> compareAtPriceFieldAliases;
        private List<String> imageUrlFieldAliases;
        private List<String> productUrlFieldAliases;
        private List<String> currencyFieldAliases;
        private List<String> availabilityFieldAliases;
        private List<String> productNameFieldAliases;
        private List<String> brandFieldAliases;
        private List<String> categoryFieldAliases;
        private List<String> descriptionFieldAliases;
        private List<String> genderFieldAliases;
        private List<String> colorFieldAliases;

        // Default currency
        private String defaultCurrency;

        // Timestamp
        private long lastUpdated;

        public FieldMappingConfig() {
            defaultCurrency = STRINGS[96];
            priceFieldAliases = Arrays.asList(STRINGS[26], STRINGS[102], STRINGS[82], STRINGS[28], STRINGS[80]);
            compareAtPriceFieldAliases = Arrays.asList(STRINGS[72], STRINGS[108], STRINGS[29], STRINGS[91], STRINGS[119], STRINGS[7], STRINGS[33], STRINGS[0]);
            imageUrlFieldAliases = Arrays.asList(STRINGS[95], STRINGS[35], STRINGS[47], STRINGS[54], STRINGS[17], STRINGS[76], STRINGS[83], STRINGS[92]);
            productUrlFieldAliases = Arrays.asList(STRINGS[23], STRINGS[4], STRINGS[112], STRINGS[79], STRINGS[10]);
            currencyFieldAliases = Arrays.asList(STRINGS[1], STRINGS[118], STRINGS[14]);
            availabilityFieldAliases = Arrays.asList(STRINGS[109], STRINGS[104], STRINGS[117]);
            productNameFieldAliases = Arrays.asList(STRINGS[62], STRINGS[30], STRINGS[48], STRINGS[106], STRINGS[111]);
            brandFieldAliases = Arrays.asList(STRINGS[68], STRINGS[93], STRINGS[87], STRINGS[90]);
            categoryFieldAliases = Arrays.asList(STRINGS[97], STRINGS[38], STRINGS[71], STRINGS[40], STRINGS[63], STRINGS[85]);
            descriptionFieldAliases = Arrays.asList(STRINGS[21], STRINGS[55], STRINGS[44], STRINGS[86]);
            genderFieldAliases = Arrays.asList(STRINGS[114], STRINGS[56], STRINGS[100], STRINGS[15], STRINGS[39]);
            colorFieldAliases = Arrays.asList(STRINGS[13], STRINGS[31], STRINGS[24], STRINGS[45], STRINGS[67], STRINGS[57], STRINGS[84], STRINGS[5]);
            lastUpdated = System.currentTimeMillis();
        }

        /**
         * Decodes a packed string table; every entry after the first is preceded by its length.
         */
        private static int decodeStrings(String[] target, int start, String data, int firstLength, int key) {
            int index = start;
            int length = firstLength;
            int position = 0;
            while (true) {
                char[] chars = data.substring(position, position + length).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    chars[k] = (char) (chars[k] ^ (key ^ maskFor(k)));
                }
                target[index++] = new String(chars).intern();
                position += length;
                if (position >= data.length()) {
                    return index;
                }
                length = data.charAt(position);
                position++;
            }
        }

        private static int maskFor(int position) {
            switch (position % 7) {
                case 0:
                    return 13;
                case 1:
                    return 22;
                case 2:
                    return 17;
                case 3:
                    return 18;
                case 4:
                    return 123;
                case 5:
                    return 57;
                default:
                    return 126;
            }
        }

        public int getCollectionId() { return collectionId; }
        public void setCollectionId(int collectionId) { this.collectionId = collectionId; }
        public String getCollectionName() { return collectionName; }
        public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
        public String getPriceField() { return priceField; }
        public void setPriceField(String priceField) { this.priceField = priceField; }
        public String getCompareAtPriceField() { return compareAtPriceField; }
        public void setCompareAtPriceField(String compareAtPriceField) { this.compareAtPriceField = compareAtPriceField; }
        public String getImageUrlField() { return imageUrlField; }
        public void setImageUrlField(String imageUrlField) { this.imageUrlField = imageUrlField; }
        public String getProductUrlField() { return productUrlField; }
        public void setProductUrlField(String productUrlField) { this.productUrlField = productUrlField; }
        public String getCurrencyField() { return currencyField; }
        public void setCurrencyField(String currencyField) { this.currencyField = currencyField; }
        public String getAvailabilityField() { return availabilityField; }
        public void setAvailabilityField(String availabilityField) { this.availabilityField = availabilityField; }
        public String getProductNameField() { return productNameField; }
        public void setProductNameField(String productNameField) { this.productNameField = productNameField; }
        public String getBrandField() { return brandField; }
        public void setBrandField(String brandField) { this.brandField = brandField; }
        public String getCategoryField() { return categoryField; }
        public void setCategoryField(String categoryField) { this.categoryField = categoryField; }
        public String getDescriptionField() { return descriptionField; }
        public void setDescriptionField(String descriptionField) { this.descriptionField = descriptionField; }
        public String getGenderField() { return genderField; }
        public void setGenderField(String genderField) { this.genderField = genderField; }
        public String getColorField() { return colorField; }
        public void setColorField(String colorField) { this.colorField = colorField; }

        public List<String> getPriceFieldAliases() { return priceFieldAliases; }
        public void setPriceFieldAliases(List<String> priceFieldAliases) { this.priceFieldAliases = priceFieldAliases; }
        public List<String> getCompareAtPriceFieldAliases() { return compareAtPriceFieldAliases; }
        public void setCompareAtPriceFieldAliases(List<String> compareAtPriceFieldAliases) { this.compareAtPriceFieldAliases = compareAtPriceFieldAliases; }
        public List<String> getImageUrlFieldAliases() { return imageUrlFieldAliases; }
        public void setImageUrlFieldAliases(List<String> imageUrlFieldAliases) { this.imageUrlFieldAliases = imageUrlFieldAliases; }
        public List<String> getProductUrlFieldAliases() { return productUrlFieldAliases; }
        public void setProductUrlFieldAliases(List<String> productUrlFieldAliases) { this.productUrlFieldAliases = productUrlFieldAliases; }
        public List<String> getCurrencyFieldAliases() { return currencyFieldAliases; }
        public void setCurrencyFieldAliases(List<String> currencyFieldAliases) { this.currencyFieldAliases = currencyFieldAliases; }
        public List<String> getAvailabilityFieldAliases() { return availabilityFieldAliases; }
        public void setAvailabilityFieldAliases(List<String> availabilityFieldAliases) { this.availabilityFieldAliases = availabilityFieldAliases; }
        public List<String> getProductNameFieldAliases() { return productNameFieldAliases; }
        public void setProductNameFieldAliases(List<String> productNameFieldAliases) { this.productNameFieldAliases = productNameFieldAliases; }
        public List<String> getBrandFieldAliases() { return brandFieldAliases; }
        public void setBrandFieldAliases(List<String> brandFieldAliases) { this.brandFieldAliases = brandFieldAliases; }
        public List<String> getCategoryFieldAliases() { return categoryFieldAliases; }
        public void setCategoryFieldAliases(List<String> categoryFieldAliases) { this.categoryFieldAliases = categoryFieldAliases; }
        public List<String> getDescriptionFieldAliases() { return descriptionFieldAliases; }
        public void setDescriptionFieldAliases(List<String> descriptionFieldAliases) { this.descriptionFieldAliases = descriptionFieldAliases; }
        public List<String> getGenderFieldAliases() { return genderFieldAliases; }
        public void setGenderFieldAliases(List<String> genderFieldAliases) { this.genderFieldAliases = genderFieldAliases; }
        public List<String> getColorFieldAliases() { return colorFieldAliases; }
        public void setColorFieldAliases(List<String> colorFieldAliases) { this.colorFieldAliases = colorFieldAliases; }

        public String getDefaultCurrency() { return defaultCurrency; }
        public void setDefaultCurrency(String defaultCurrency) { this.defaultCurrency = defaultCurrency; }
        public long getLastUpdated() { return lastUpdated; }
        public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }

        /**
         * Get all price field aliases including the primary field.
         */
        public List<String> getEffectivePriceFields() {
            return combineFields(priceField, priceFieldAliases);
        }

        public List<String> getEffectiveCompareAtPriceFields() {
            return combineFields(compareAtPriceField, compareAtPriceFieldAliases);
        }

        public List<String> getEffectiveImageUrlFields() {
            return combineFields(imageUrlField, imageUrlFieldAliases);
        }

        public List<String> getEffectiveProductUrlFields() {
            return combineFields(productUrlField, productUrlFieldAliases);
        }

        public List<String> getEffectiveCurrencyFields() {
            return combineFields(currencyField, currencyFieldAliases);
        }

        public List<String> getEffectiveAvailabilityFields() {
            return combineFields(availabilityField, availabilityFieldAliases);
        }

        public List<String> getEffectiveProductNameFields() {
            return combineFields(productNameField, productNameFieldAliases);
        }

        public List<String> getEffectiveBrandFields() {
            return combineFields(brandField, brandFieldAliases);
        }

        public List<String> getEffectiveCategoryFields() {
            return combineFields(categoryField, categoryFieldAliases);
        }

        public List<String> getEffectiveDescriptionFields() {
            return combineFields(descriptionField, descriptionFieldAliases);
        }

        public List<String> getEffectiveGenderFields() {
            return combineFields(genderField, genderFieldAliases);
        }

        public List<String> getEffectiveColorFields() {
            return combineFields(colorField, colorFieldAliases);
        }

        private List<String> combineFields(String primary, List<String> aliases) {
            List<String> fields = new ArrayList<>();
            boolean hasPrimary = primary != null && !primary.isEmpty();
            if (hasPrimary) {
                fields.add(primary);
            }
            boolean hasAliases = aliases != null;
            if (hasAliases) {
                for (String alias : aliases) {
                    boolean contains = fields.contains(alias);
                    if (!contains) {
                        fields.add(alias);
                    }
                }
            }
            return fields;
        }

        public Map<String, Object> toDocument() {
            Map<String, Object> doc = new HashMap<>();
            doc.put(STRINGS[49], collectionId);
            doc.put(STRINGS[46], collectionName);
            doc.put(STRINGS[116], priceField);
            doc.put(STRINGS[50], compareAtPriceField);
            doc.put(STRINGS[94], imageUrlField);
            doc.put(STRINGS[73], productUrlField);
            doc.put(STRINGS[53], currencyField);
            doc.put(STRINGS[81], availabilityField);
            doc.put(STRINGS[74], productNameField);
            doc.put(STRINGS[105], brandField);
            doc.put(STRINGS[36], categoryField);
            doc.put(STRINGS[98], descriptionField);
            doc.put(STRINGS[66], genderField);
            doc.put(STRINGS[58], colorField);
            doc.put(STRINGS[3], priceFieldAliases);
            doc.put(STRINGS[16], compareAtPriceFieldAliases);
            doc.put(STRINGS[99], imageUrlFieldAliases);
            doc.put(STRINGS[103], productUrlFieldAliases);
            doc.put(STRINGS[43], currencyFieldAliases);
            doc.put(STRINGS[19], availabilityFieldAliases);
            doc.put(STRINGS[77], productNameFieldAliases);
            doc.put(STRINGS[61], brandFieldAliases);
            doc.put(STRINGS[69], categoryFieldAliases);
            doc.put(STRINGS[59], descriptionFieldAliases);
            doc.put(STRINGS[20], genderFieldAliases);
            doc.put(STRINGS[75], colorFieldAliases);
            doc.put(STRINGS[18], defaultCurrency);
            doc.put(STRINGS[37], lastUpdated);
            return doc;
        }

        public static FieldMappingConfig fromDocument(Map<String, Object> doc) {
            FieldMappingConfig config = new FieldMappingConfig();
            if (doc.get(STRINGS[42]) != null) {
                config.setCollectionId(((Number) doc.get(STRINGS[49])).intValue());
            }
            config.setCollectionName((String) doc.get(STRINGS[32]));
            config.setPriceField((String) doc.get(STRINGS[11]));
            config.setCompareAtPriceField((String) doc.get(STRINGS[120]));
            config.setImageUrlField((String) doc.get(STRINGS[41]));
            config.setProductUrlField((String) doc.get(STRINGS[70]));
            config.setCurrencyField((String) doc.get(STRINGS[78]));
            config.setAvailabilityField((String) doc.get(STRINGS[34]));
            config.setProductNameField((String) doc.get(STRINGS[101]));
            config.setBrandField((String) doc.get(STRINGS[12]));
            config.setCategoryField((String) doc.get(STRINGS[107]));
            config.setDescriptionField((String) doc.get(STRINGS[8]));
            config.setGenderField((String) doc.get(STRINGS[113]));
            config.setColorField((String) doc.get(STRINGS[60]));

            if (doc.get(STRINGS[9]) != null) config.setPriceFieldAliases((List<String>) doc.get(STRINGS[3]));
            if (doc.get(STRINGS[115]) != null) config.setCompareAtPriceFieldAliases((List<String>) doc.get(STRINGS[16]));
            if (doc.get(STRINGS[22]) != null) config.setImageUrlFieldAliases((List<String>) doc.get(STRINGS[99]));
            if (doc.get(STRINGS[65]) != null) config.setProductUrlFieldAliases((List<String>) doc.get(STRINGS[103]));
            if (doc.get(STRINGS[110]) != null) config.setCurrencyFieldAliases((List<String>) doc.get(STRINGS[43]));
            if (doc.get(STRINGS[88]) != null) config.setAvailabilityFieldAliases((List<String>) doc.get(STRINGS[19]));
            if (doc.get(STRINGS[89]) != null) config.setProductNameFieldAliases((List<String>) doc.get(STRINGS[77]));
            if (doc.get(STRINGS[25]) != null) config.setBrandFieldAliases((List<String>) doc.get(STRINGS[61]));
            if (doc.get(STRINGS[27]) != null) config.setCategoryFieldAliases((List<String>) doc.get(STRINGS[69]));
            if (doc.get(STRINGS[2]) != null) config.setDescriptionFieldAliases((List<String>) doc.get(STRINGS[59]));
            if (doc.get(STRINGS[51]) != null) config.setGenderFieldAliases((List<String>) doc.get(STRINGS[20]));
            if (doc.get(STRINGS[52]) != null) config.setColorFieldAliases((List<String>) doc.get(STRINGS[75]));

            if (doc.get(STRINGS[6]) != null) {
                config.setDefaultCurrency((String) doc.get(STRINGS[18]));
            }
            if (doc.get(STRINGS[64]) != null) {
                config.setLastUpdated(((Number) doc.get(STRINGS[37])).longValue());
            }

            return config;
        }
    }
}
