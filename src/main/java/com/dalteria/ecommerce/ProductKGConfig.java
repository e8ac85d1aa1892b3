package com.dalteria.ecommerce;

import com.dalteria.ecommerce.enricher.ProductKGEnricher;
import com.dalteria.ecommerce.index.ProductContextIndexer;
import com.dalteria.ecommerce.index.ProductEntityIndexer;
import com.dalteria.ecommerce.index.ProductKGIndexManager;
import com.dalteria.ecommerce.index.ProductRelationshipIndexer;
import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductEntityType;
import com.dalteria.ecommerce.model.ProductRelationship;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.Conflicts;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch.core.ScrollResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;

/**
 * Configuration for Product Knowledge Graph.
 * <p>
 * Reads Product KG configuration from admin configuration (accessible from admin UI)
 * and provides access to Product KG indices and operations.
 * </p>
 *
 * <p><strong>Feature Flags:</strong></p>
 * <ul>
 *   <li>Use case extraction</li>
 *   <li>Pros/cons extraction</li>
 *   <li>Computation of similarity relationships</li>
 *   <li>Computation of alternative relationships</li>
 * </ul>
 */
public class ProductKGConfig {

    private static final SBLogger LOG;

    // Configuration keys
    public static final String CONFIG_ENABLED;
    public static final String CONFIG_MIN_CONFIDENCE;
    public static final String CONFIG_EXTRACT_USE_CASES;
    public static final String CONFIG_EXTRACT_PROS_CONS;
    public static final String CONFIG_COMPUTE_SIMILARITY;
    public static final String CONFIG_SIMILARITY_THRESHOLD;
    public static final String CONFIG_COMPUTE_ALTERNATIVES;
    public static final String CONFIG_ALTERNATIVE_PRICE_TOLERANCE;

    // Task ID for LLM provider
    public static final String TASK_PRODUCT_KG;

    // Default values
    private static final boolean DEFAULT_ENABLED = true;
    private static final double DEFAULT_MIN_CONFIDENCE = 0.7;
    private static final boolean DEFAULT_EXTRACT_USE_CASES = true;
    private static final boolean DEFAULT_EXTRACT_PROS_CONS = true;
    private static final boolean DEFAULT_COMPUTE_SIMILARITY = true;
    private static final double DEFAULT_SIMILARITY_THRESHOLD = 0.75;
    private static final boolean DEFAULT_COMPUTE_ALTERNATIVES = true;
    private static final double DEFAULT_ALTERNATIVE_PRICE_TOLERANCE = 0.3;

    // Singleton instance
    private static volatile ProductKGConfig instance;
    private static final Object INSTANCE_LOCK = new Object();

    // Dependencies (injected during initialization)
    private final OpenSearchClient client;
    private final ProductKGIndexManager indexManager;
    private final ProductEntityIndexer entityIndexer;
    private final ProductRelationshipIndexer relationshipIndexer;
    private final ProductContextIndexer contextIndexer;

    // Configuration
    private boolean enabled;
    private double minConfidence;
    private boolean extractUseCases;
    private boolean extractProsCons;
    private boolean computeSimilarity;
    private double similarityThreshold;
    private boolean computeAlternatives;
    private double alternativePriceTolerance;

    // Index initialization state (lazy initialization)
    /** Flag indicating whether Product KG indices have been initialized */
    private volatile boolean indicesInitialized = false;
    /** Lock for thread-safe index initialization */
    private final Object indicesLock = new Object();

    /**
     * Private constructor - use getInstance() to access.
     * Reads configuration from SearchAIManager (admin UI).
     *
     * @param client OpenSearch client
     */
    private ProductKGConfig(OpenSearchClient client) {
        this.client = client;
        this.indexManager = new ProductKGIndexManager(client);
        this.entityIndexer = new ProductEntityIndexer(client);
        this.relationshipIndexer = new ProductRelationshipIndexer(client);
        this.contextIndexer = new ProductContextIndexer(client);

        loadConfiguration();
    }

    /**
     * Initializes the Product KG system.
     * <p>
     * NOTE: Index initialization is deferred until first use (lazy initialization).
     * Call {@link #ensureIndicesInitialized()} before performing index operations.
     * </p>
     *
     * @param client OpenSearch client
     */
    public static synchronized void initialize(OpenSearchClient client) {
        if (instance == null) {
            instance = new ProductKGConfig(client);

            if (instance.isEnabled()) {
                LOG.info(strings[24] + instance.extractUseCases +
                        strings[83] + instance.extractProsCons +
                        strings[120]);
            } else {
                LOG.info(strings[96]);
            }
        }
        // Indices are initialized lazily on first use
    }

    /**
     * Ensures Product KG indices are initialized.
     * Called lazily before first index operation.
     * Thread-safe - only initializes once.
     */
    public void ensureIndicesInitialized() {
        if (indicesInitialized) {
            return;
        }

        synchronized (indicesLock) {
            if (indicesInitialized) {
                return;
            }

            if (enabled) {
                LOG.info(strings[94]);
                try {
                    indexManager.initializeIndices();
                    indicesInitialized = true;
                    LOG.info(strings[119]);
                } catch (Exception e) {
                    LOG.error(strings[95] + e.getMessage(), e);
                    // Don't set flag to true - allow retry on next operation
                }
            } else {
                // Mark as initialized when disabled
                indicesInitialized = true;
            }
        }
    }

    /**
     * Checks if indices have been successfully initialized.
     *
     * @return true if indices are ready for use
     */
    public boolean areIndicesInitialized() {
        return indicesInitialized;
    }

    /**
     * Gets the singleton instance.
     *
     * @return ProductKGConfig instance
     * @throws IllegalStateException if not initialized
     */
    public static ProductKGConfig getInstance() {
        if (instance == null) {
            throw new IllegalStateException(strings[0]);
        }
        return instance;
    }

    /**
     * Checks if instance is available.
     *
     * @return true if initialized
     */
    public static boolean isAvailable() {
        return instance != null;
    }

    /**
     * Loads configuration from SearchAIManager (admin UI).
     */
    private void loadConfiguration() {
        try {
            Map<String, Object> kgConfig = SearchAIManager.getProductKgConfig();

            // Top-level configuration
            enabled = readBoolean(kgConfig, strings[37], DEFAULT_ENABLED);

            // Extraction settings
            Map<String, Object> extractConfig = (Map<String, Object>) kgConfig.getOrDefault(strings[101], Map.of());
            minConfidence = clamp(readDouble(extractConfig, strings[111], DEFAULT_MIN_CONFIDENCE), 0.0, 1.0);
            extractUseCases = readBoolean(extractConfig, strings[102], DEFAULT_EXTRACT_USE_CASES);
            extractProsCons = readBoolean(extractConfig, strings[2], DEFAULT_EXTRACT_PROS_CONS);

            // Similarity settings
            Map<String, Object> similarityConfig = (Map<String, Object>) kgConfig.getOrDefault(strings[45], Map.of());
            computeSimilarity = readBoolean(similarityConfig, strings[48], DEFAULT_COMPUTE_SIMILARITY);
            similarityThreshold = clamp(readDouble(similarityConfig, strings[97], DEFAULT_SIMILARITY_THRESHOLD), 0.0, 1.0);

            // Alternative settings
            Map<String, Object> altConfig = (Map<String, Object>) kgConfig.getOrDefault(strings[27], Map.of());
            computeAlternatives = readBoolean(altConfig, strings[116], DEFAULT_COMPUTE_ALTERNATIVES);
            alternativePriceTolerance = clamp(readDouble(altConfig, strings[86], DEFAULT_ALTERNATIVE_PRICE_TOLERANCE), 0.0, 1.0);

            LOG.info(strings[14] + enabled +
                    strings[104] + minConfidence +
                    strings[88] + extractUseCases +
                    strings[52] + extractProsCons +
                    strings[117] + computeSimilarity +
                    strings[42] + similarityThreshold +
                    strings[40] + computeAlternatives +
                    strings[58] + alternativePriceTolerance);

        } catch (Exception e) {
            LOG.info(strings[38] + e.getMessage());
            // Set defaults
            enabled = DEFAULT_ENABLED;
            minConfidence = DEFAULT_MIN_CONFIDENCE;
            extractUseCases = DEFAULT_EXTRACT_USE_CASES;
            extractProsCons = DEFAULT_EXTRACT_PROS_CONS;
            computeSimilarity = DEFAULT_COMPUTE_SIMILARITY;
            similarityThreshold = DEFAULT_SIMILARITY_THRESHOLD;
            computeAlternatives = DEFAULT_COMPUTE_ALTERNATIVES;
            alternativePriceTolerance = DEFAULT_ALTERNATIVE_PRICE_TOLERANCE;
        }
    }

    private boolean readBoolean(Map<String, Object> config, String key, boolean defaultValue) {
        Object value = config.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    private double readDouble(Map<String, Object> config, String key, double defaultValue) {
        Object value = config.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reloads configuration from admin settings.
     * Call this if admin settings are updated at runtime.
     */
    public void reloadConfiguration() {
        loadConfiguration();
        LOG.info(strings[99]);
    }

    /**
     * Checks if Product KG is enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets minimum confidence threshold for LLM-extracted entities.
     *
     * @return minimum confidence (0.0 to 1.0)
     */
    public double getMinConfidence() {
        return minConfidence;
    }

    /**
     * Checks if use case extraction is enabled.
     *
     * @return true if enabled
     */
    public boolean isExtractUseCases() {
        return extractUseCases;
    }

    /**
     * Checks if pros/cons extraction is enabled.
     *
     * @return true if enabled
     */
    public boolean isExtractProsCons() {
        return extractProsCons;
    }

    /**
     * Checks if similarity computation is enabled.
     *
     * @return true if enabled
     */
    public boolean isComputeSimilarity() {
        return computeSimilarity;
    }

    /**
     * Gets similarity threshold for relationship creation.
     *
     * @return similarity threshold (0.0 to 1.0)
     */
    public double getSimilarityThreshold() {
        return similarityThreshold;
    }

    /**
     * Checks if alternative computation is enabled.
     *
     * @return true if enabled
     */
    public boolean isComputeAlternatives() {
        return computeAlternatives;
    }

    /**
     * Gets price tolerance for alternative relationships.
     *
     * @return price tolerance (0.0 to 1.0)
     */
    public double getAlternativePriceTolerance() {
        return alternativePriceTolerance;
    }

    /**
     * Gets the index manager for Product KG indices.
     *
     * @return ProductKGIndexManager instance
     */
    public ProductKGIndexManager getIndexManager() {
        return indexManager;
    }

    /**
     * Gets the entity indexer for Product KG indices.
     *
     * @return ProductEntityIndexer instance
     */
    public ProductEntityIndexer getEntityIndexer() {
        return entityIndexer;
    }

    /**
     * Gets the relationship indexer for Product KG indices.
     *
     * @return ProductRelationshipIndexer instance
     */
    public ProductRelationshipIndexer getRelationshipIndexer() {
        return relationshipIndexer;
    }

    /**
     * Gets the context indexer for Product KG indices.
     *
     * @return ProductContextIndexer instance
     */
    public ProductContextIndexer getContextIndexer() {
        return contextIndexer;
    }

    /**
     * Gets the OpenSearch client.
     *
     * @return OpenSearchClient instance
     */
    public OpenSearchClient getClient() {
        return client;
    }

    /**
     * Gets the LLM model configured for KG extraction.
     * Uses the task provider config if available, otherwise the default model.
     *
     * @return model ID
     */
    public String getExtractionModel() {
        try {
            return SearchAIManager.getTaskProviderConfig(strings[43]).getModel();
        } catch (Exception e) {
            // Fall back to the default model
            return SearchAIManager.getDefaultModel();
        }
    }

    /**
     * Checks if a collection should use Product Discovery mode.
     *
     * <p>Product Discovery mode is used for collections of the product discovery type.</p>
     *
     * @param collection The collection to check
     * @return true if Product Discovery mode should be used
     */
    public static boolean isProductDiscoveryCollection(Collection collection) {
        if (collection == null) {
            return false;
        }

        // 226 is the product discovery collection type
        int collectionType = collection.getCollectionType();
        return collectionType == 226;
    }

    /**
     * Checks if a collection should use Product Discovery mode by ID.
     *
     * @param collectionId The collection ID
     * @return true if Product Discovery mode should be used
     */
    public static boolean isProductDiscoveryCollection(int collectionId) {
        try {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            return isProductDiscoveryCollection(collection);
        } catch (Exception e) {
            LOG.debug(strings[84] + collectionId + strings[62] + e.getMessage());
            return false;
        }
    }

    /**
     * Checks if Product Discovery is fully enabled for a collection.
     * Requires both: Product KG enabled AND a product discovery collection.
     *
     * @param collection The collection to check
     * @return true if Product KG processing should be performed
     */
    public static boolean isEnabledForCollection(Collection collection) {
        if (!isAvailable()) {
            return false;
        }
        if (!getInstance().isEnabled()) {
            return false;
        }
        return isProductDiscoveryCollection(collection);
    }

    /**
     * Checks if Product Discovery is fully enabled for a collection by ID.
     *
     * @param collectionId The collection ID
     * @return true if Product KG processing should be performed
     */
    public static boolean isEnabledForCollection(int collectionId) {
        if (!isAvailable()) {
            return false;
        }
        if (!getInstance().isEnabled()) {
            return false;
        }
        return isProductDiscoveryCollection(collectionId);
    }

    /**
     * Checks if the Product KG is in effect for a collection: available, enabled and a product discovery collection.
     *
     * @param collection The collection to check
     * @return true if Product KG data should be used for the collection
     */
    public static boolean isProductKgEffective(Collection collection) {
        return isEnabledForCollection(collection);
    }

    /**
     * Gets the loggers of the Product KG.
     *
     * @return the loggers
     */
    public static SBLogger[] getLoggers() {
        return new SBLogger[] { LOG };
    }

    /**
     * Rebuilds the Product Knowledge Graph from the docs index.
     *
     * <p>This method:
     * <ol>
     *   <li>Queries all documents from docs index for the given collection</li>
     *   <li>Deletes existing Product KG data for the collection</li>
     *   <li>Enriches each product</li>
     *   <li>Indexes the new entities, relationships and contexts</li>
     *   <li>Rebuilds the relationships between products</li>
     * </ol>
     *
     * @param collectionId The collection to rebuild
     * @return Map containing rebuild statistics: products processed, entities indexed,
     *         relationships indexed, contexts indexed, failed products and total time in milliseconds
     * @throws Exception if rebuild fails
     */
    public Map<String, Object> rebuildProductKG(int collectionId) throws Exception {
        long startTime = System.currentTimeMillis();
        String collectionIdStr = String.valueOf(collectionId);

        LOG.info(strings[107] + collectionId);

        // Ensure Product KG indices are initialized
        ensureIndicesInitialized();

        // Get collection info
        Collection collection = CollectionManager.getInstance().getCollection(collectionId);
        if (collection == null) {
            throw new IllegalArgumentException(strings[72] + collectionId);
        }
        String collectionName = collection.getName();

        // Query docs index for products from this collection
        String docsIndex = String.format(strings[92], collectionId);
        String query = strings[87] + docsIndex;

        List<Map<String, Object>> docs = scrollAll(OpensearchJavaClient.getInstance().getClient(), query);

        LOG.info(strings[71] + docs.size() + strings[16] + collectionId);

        if (docs.isEmpty()) {
            long elapsed = System.currentTimeMillis() - startTime;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[66], 0);
            result.put(strings[21], 0);
            result.put(strings[112], 0);
            result.put(strings[76], 0);
            result.put(strings[115], strings[118]);
            result.put(strings[46], elapsed);
            return result;
        }

        // Delete existing Product KG data for this collection
        indexManager.deleteCollectionData(collectionIdStr);
        indexManager.refreshIndices();
        LOG.info(strings[50] + collectionId);

        // Use the enricher for extraction
        ProductKGEnricher enricher = new ProductKGEnricher(false);

        // Process each document
        int processed = 0;
        int entitiesCreated = 0;
        int relationshipsCreated = 0;
        int contextsCreated = 0;
        int failed = 0;

        // Collect all entities and relationships for bulk indexing
        List<ProductEntity> allEntities = new ArrayList<>();
        List<ProductRelationship> allRelationships = new ArrayList<>();
        List<ProductContext> allContexts = new ArrayList<>();

        int batchSize = 25;

        for (Map<String, Object> doc : docs) {
            try {
                // Extract fields from doc
                String productId = readString(doc, strings[93]);
                if (productId == null) {
                    productId = readString(doc, strings[91]);
                }
                if (productId == null) {
                    // Documents without a product ID are skipped
                    continue;
                }
                String sku = readString(doc, strings[110]);

                String title = readString(doc, strings[4]);
                if (title == null) {
                    title = readString(doc, strings[39]);
                }

                String description = readString(doc, strings[65]);
                String brand = readString(doc, strings[78]);
                Double price = readOptionalDouble(doc, strings[103]);
                Double rating = readOptionalDouble(doc, strings[82]);
                Integer reviewCount = readOptionalInt(doc, strings[7]);

                // Enrich the product
                ProductKGEnricher.EnrichmentResult result = enricher.enrichProduct(
                        productId,
                        sku,
                        title,
                        description,
                        brand,
                        price,
                        null,
                        null,
                        readString(doc, strings[6]),
                        readString(doc, strings[22]),
                        null,
                        rating,
                        reviewCount,
                        null,
                        null,
                        collectionIdStr,
                        collectionName
                );

                // Collect results
                if (result.productEntity() != null) {
                    allEntities.add(result.productEntity());
                }
                if (result.extractedEntities() != null) {
                    allEntities.addAll(result.extractedEntities());
                }
                if (result.relationships() != null) {
                    allRelationships.addAll(result.relationships());
                }
                if (result.context() != null) {
                    allContexts.add(result.context());
                }

                processed++;

                // Index in batches
                if (processed % batchSize == 0) {
                    entitiesCreated += indexEntities(allEntities);
                    relationshipsCreated += indexRelationships(allRelationships);
                    contextsCreated += indexContexts(allContexts);

                    LOG.info(strings[12] +
                            processed + "" + docs.size());
                }

            } catch (Exception e) {
                LOG.warn(strings[74] + e.getMessage());
                failed++;
            }
        }

        // Index remaining entities
        entitiesCreated += indexEntities(allEntities);
        relationshipsCreated += indexRelationships(allRelationships);
        contextsCreated += indexContexts(allContexts);

        // Refresh indices
        indexManager.refreshIndices();

        LOG.info(strings[5]);

        // Rebuild inter-product relationships
        Map<String, Object> relResult = rebuildRelationships(collectionId);
        int interProductRels = ((Number) relResult.getOrDefault(strings[112], 0)).intValue();
        relationshipsCreated += interProductRels;

        long elapsed = System.currentTimeMillis() - startTime;

        LOG.info(strings[10] +
                collectionId +
                strings[19] + processed +
                strings[29] + entitiesCreated +
                strings[30] + relationshipsCreated +
                strings[47] + contextsCreated +
                strings[59] + failed +
                strings[113] + elapsed + strings[31]);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put(strings[66], processed);
        result.put(strings[23], entitiesCreated);
        result.put(strings[112], relationshipsCreated);
        result.put(strings[17], contextsCreated);
        result.put(strings[55], failed);
        result.put(strings[46], elapsed);

        return result;
    }

    /**
     * Scroll through all documents in an index.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> scrollAll(OpenSearchClient client, String index) {
        List<Map<String, Object>> results = new ArrayList<>();
        String scrollId = null;
        boolean completed = false;

        try {
            SearchResponse<Map> response = client.search(s -> s
                            .index(index)
                            .size(100)
                            .scroll(t -> t.time(strings[81]))
                            .source(src -> src
                                    .filter(f -> f
                                            .includes(strings[106],
                                                    strings[22],
                                                    strings[35],
                                                    strings[98],
                                                    strings[13],
                                                    strings[28],
                                                    strings[36],
                                                    strings[80],
                                                    strings[73],
                                                    strings[89],
                                                    strings[20],
                                                    strings[69]))),
                    Map.class);

            scrollId = response.scrollId();
            List<Hit<Map>> hits = response.hits().hits();

            while (hits != null && !hits.isEmpty()) {
                for (Hit<Map> hit : hits) {
                    Map<String, Object> source = hit.source();
                    if (source != null) {
                        results.add(source);
                    }
                }

                // final for lambda
                final String finalScrollId = scrollId;
                ScrollResponse<Map> scrollResponse = client.scroll(s -> s
                        .scrollId(finalScrollId)
                        .scroll(t -> t.time(strings[77])), Map.class);

                scrollId = scrollResponse.scrollId();
                hits = scrollResponse.hits().hits();
            }
            completed = true;

        } catch (Exception e) {
            LOG.error(strings[51] + e.getMessage());
        } finally {
            // final for lambda
            final String finalScrollId = scrollId;
            if (finalScrollId != null) {
                try {
                    client.clearScroll(s -> s.scrollId(finalScrollId));
                } catch (Exception e) {
                    LOG.debug((completed ? strings[67] : strings[41]) + e.getMessage());
                }
            }
        }

        return results;
    }

    /**
     * Index a batch of entities and clear the list.
     */
    private int indexEntities(List<ProductEntity> entities) throws Exception {
        if (entities.isEmpty()) return 0;
        int count = entities.size();
        entityIndexer.bulkIndexEntities(entities);
        entities.clear();
        return count;
    }

    /**
     * Index a batch of relationships and clear the list.
     */
    private int indexRelationships(List<ProductRelationship> relationships) throws Exception {
        if (relationships.isEmpty()) return 0;
        int count = relationships.size();
        relationshipIndexer.bulkIndexRelationships(relationships);
        relationships.clear();
        return count;
    }

    /**
     * Index a batch of contexts and clear the list.
     */
    private int indexContexts(List<ProductContext> contexts) throws Exception {
        if (contexts.isEmpty()) return 0;
        int count = contexts.size();
        contextIndexer.bulkIndexContexts(contexts);
        contexts.clear();
        return count;
    }

    /**
     * Safely read string from doc.
     */
    private String readString(Map<String, Object> doc, String key) {
        Object value = doc.get(key);
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (!list.isEmpty()) {
                return String.valueOf(list.get(0));
            }
        }
        return String.valueOf(value);
    }

    /**
     * Safely read optional double from doc.
     */
    private Double readOptionalDouble(Map<String, Object> doc, String key) {
        Object value = doc.get(key);
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Safely read optional int from doc.
     */
    private Integer readOptionalInt(Map<String, Object> doc, String key) {
        Object value = doc.get(key);
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Rebuilds only the relationships between products without re-extracting entities.
     *
     * <p>This method:</p>
     * <ol>
     *   <li>Reads existing product entities from the index</li>
     *   <li>Deletes existing relationships for the collection</li>
     *   <li>Computes new relationships between products</li>
     * </ol>
     *
     * @param collectionId The collection ID
     * @return Map containing statistics: products processed, products skipped,
     *         relationships indexed and total time in milliseconds
     * @throws Exception if rebuild fails
     */
    public Map<String, Object> rebuildRelationships(int collectionId) throws Exception {
        long startTime = System.currentTimeMillis();
        String collectionIdStr = String.valueOf(collectionId);

        // Ensure Product KG indices are initialized
        ensureIndicesInitialized();

        // Step 1: Get all product entities for this collection
        List<ProductEntity> products = entityIndexer.getEntitiesByType(
                ProductEntityType.PRODUCT, collectionIdStr, 10000);

        LOG.info(strings[75] + products.size() + strings[1] + collectionId);

        if (products.isEmpty()) {
            long elapsed = System.currentTimeMillis() - startTime;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[11], 0);
            result.put(strings[34], 0);
            result.put(strings[114], 0);
            result.put(strings[44], strings[18]);
            result.put(strings[32], elapsed);
            return result;
        }

        // Step 2: Delete existing relationships for this collection
        client.deleteByQuery(d -> d
                .index(strings[79])
                .conflicts(Conflicts.Proceed)
                .query(q -> q
                        .term(t -> t
                                .field(strings[68])
                                .value(FieldValue.of(collectionIdStr)))));
        indexManager.refreshIndices();
        LOG.info(strings[64] + collectionId);

        // Step 3: Use enricher's existing relationship computation methods
        ProductKGEnricher enricher = new ProductKGEnricher(false);

        int productsProcessed = 0;
        int productsSkipped = 0;
        int relationshipsIndexed = 0;

        // Collect relationships in batches
        List<ProductRelationship> batch = new ArrayList<>();
        int batchSize = 50;

        for (ProductEntity product : products) {
            // Skip products without embeddings for similarity computation
            if (product.embedding() != null && product.embedding().length > 0) {
                // Use ProductKGEnricher's computation methods

                // Compute similarity relationships
                List<ProductRelationship> similar =
                        enricher.computeSimilarityRelationships(product, collectionIdStr, 5);

                // Compute alternative relationships
                List<ProductRelationship> alternatives =
                        enricher.computeAlternativeRelationships(product, collectionIdStr, 5);

                // Compute compatible relationships
                List<ProductRelationship> compatible =
                        enricher.computeCompatibleRelationships(product, collectionIdStr, 3);

                // Compute bundle relationships
                List<ProductRelationship> bundles =
                        enricher.computeBundleRelationships(product, collectionIdStr, 3);

                // Compute upgrade relationships
                List<ProductRelationship> upgrades =
                        enricher.computeUpgradeRelationships(product, collectionIdStr, 3);

                // Add to batch
                batch.addAll(similar);
                batch.addAll(alternatives);
                batch.addAll(compatible);
                batch.addAll(bundles);
                batch.addAll(upgrades);
            } else {
                productsSkipped++;
            }

            productsProcessed++;

            // Flush batch when it reaches the limit
            if (batch.size() >= batchSize) {
                relationshipIndexer.bulkIndexRelationships(batch);
                relationshipsIndexed += batch.size();
                batch.clear();
            }
        }

        // Index any remaining relationships
        if (!batch.isEmpty()) {
            relationshipIndexer.bulkIndexRelationships(batch);
            relationshipsIndexed += batch.size();
        }

        // Refresh indices
        indexManager.refreshIndices();

        long elapsed = System.currentTimeMillis() - startTime;

        if (productsSkipped > 0) {
            LOG.warn(strings[90] +
                    productsSkipped + strings[53] + productsProcessed + strings[61] + collectionId + strings[15]);
        }

        LOG.info(strings[85] +
                collectionId +
                strings[109] + productsProcessed +
                strings[54] + productsSkipped +
                strings[25] + relationshipsIndexed +
                strings[49] + elapsed + strings[33]);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put(strings[66], productsProcessed);
        result.put(strings[105], productsSkipped);
        result.put(strings[112], relationshipsIndexed);
        result.put(strings[46], elapsed);

        return result;
    }

    /**
     * Shuts down the Product KG system.
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            LOG.info(strings[100]);
            instance = null;
        }
    }

    // Encoded string table
    private static final String[] strings;

    static {
        String[] decoded = new String[121];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '9';
        int pos = -1;
        int key = 37;
        boolean lastSegment = false;
        // Each entry is length-prefixed; the first segment uses key 37, the second key 67
        while (true) {
            char[] chars = data.substring(++pos, pos + partLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 116;
                        break;
                    case 4:
                        mask = 80;
                        break;
                    case 5:
                        mask = 58;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (lastSegment) {
                break;
            }
            data = "";
            dataLength = data.length();
            partLength = '8';
            pos = -1;
            key = 67;
            lastSegment = true;
        }

        strings = decoded;
        CONFIG_COMPUTE_SIMILARITY = strings[63];
        CONFIG_ALTERNATIVE_PRICE_TOLERANCE = strings[9];
        CONFIG_SIMILARITY_THRESHOLD = strings[57];
        CONFIG_COMPUTE_ALTERNATIVES = strings[3];
        CONFIG_EXTRACT_USE_CASES = strings[56];
        CONFIG_MIN_CONFIDENCE = strings[70];
        CONFIG_ENABLED = strings[60];
        CONFIG_EXTRACT_PROS_CONS = strings[8];
        TASK_PRODUCT_KG = strings[26];
        LOG = LogManager.getLogger(strings[108]);
    }
}
