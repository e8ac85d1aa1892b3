package com.dalteria.kg.integration;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.kg.extraction.DocumentContextEnricher;
import com.dalteria.kg.extraction.KnowledgeGraphEnricher;
import com.dalteria.kg.extraction.KnowledgeGraphEnricher.ChunkData;
import com.dalteria.kg.index.ContextIndexer;
import com.dalteria.kg.index.DocumentContextIndexer;
import com.dalteria.kg.index.EntityIndexer;
import com.dalteria.kg.index.KnowledgeGraphIndexManager;
import com.dalteria.kg.index.TripleIndexer;
import com.dalteria.kg.model.DocumentContext;
import com.dalteria.kg.query.DocumentRecommendationService;
import com.dalteria.searchai.utils.SearchAIManager;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.segment.TextSegment;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch._types.aggregations.Aggregate;
import org.opensearch.client.opensearch._types.aggregations.CompositeAggregate;
import org.opensearch.client.opensearch._types.aggregations.CompositeAggregationSource;
import org.opensearch.client.opensearch._types.aggregations.CompositeBucket;
import org.opensearch.client.opensearch.core.ScrollResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;

/**
 * Configuration and lifecycle manager for the Knowledge Graph feature.
 * Reads KG settings via SearchAIManager.
 * Initializes and holds references to all KG components.
 */
public class KnowledgeGraphConfig {

    private static final SBLogger logger;

    // Configuration keys
    public static final String CONFIG_ENABLED;
    public static final String CONFIG_MIN_CONFIDENCE;
    public static final String CONFIG_MAX_TRIPLES;
    public static final String CONFIG_ASYNC;
    
    public static final String TASK_KNOWLEDGE_GRAPH;
    
    /**
     * Default enabled state.
     */
    private static final boolean defaultStrict = true;
    
    /**
     * Default minimum confidence threshold for triple extraction.
     */
    private static final double defaultMinConfidence = 0.7;
    
    /**
     * Default max triples per chunk.
     */
    private static final int defaultMaxTriples = 10;
    
    /**
     * Default async processing enabled.
     */
    private static final boolean defaultAsync = true;
    
    /**
     * Entity similarity threshold.
     */
    public static final double ENTITY_SIMILARITY_THRESHOLD = 0.85;

    
    private static volatile KnowledgeGraphConfig instance;
    
    private final KnowledgeGraphIndexManager indexManager;
    private final EntityIndexer entityIndexer;
    private final TripleIndexer tripleIndexer;
    private final ContextIndexer contextIndexer;
    private final DocumentContextIndexer documentContextIndexer;
    
    private boolean enabled;
    private double minConfidence;
    private int maxTriplesPerChunk;
    private boolean asyncProcessing;
    private volatile boolean indicesInitialized = false;
    private final Object lock = new Object();

    private static final String[] STRINGS;

    // Strings are decoded once at class load.
    static {
        String[] decoded = new String[125];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\f';
        setScopeTag(null);
        int position = -1;
        int key = 81;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 16;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\u000f';
            position = -1;
            key = 79;
            secondBlock = true;
        }
        STRINGS = decoded;
        CONFIG_ENABLED = STRINGS[82];
        CONFIG_ASYNC = STRINGS[5];
        CONFIG_MIN_CONFIDENCE = STRINGS[48];
        CONFIG_MAX_TRIPLES = STRINGS[97];
        TASK_KNOWLEDGE_GRAPH = STRINGS[80];
        logger = LogManager.getLogger(STRINGS[13]);
    }

    private KnowledgeGraphConfig(OpenSearchClient client) {
        this.indexManager = new KnowledgeGraphIndexManager(client);
        this.entityIndexer = new EntityIndexer(client);
        this.tripleIndexer = new TripleIndexer(client);
        this.contextIndexer = new ContextIndexer(client);
        this.documentContextIndexer = new DocumentContextIndexer(client);
        loadConfiguration();
    }

    /**
     * Initialize the KG configuration singleton.
     *
     * @param client OpenSearch client
     */
    public static synchronized void initialize(OpenSearchClient client) {
        if (instance == null) {
            instance = new KnowledgeGraphConfig(client);
            if (instance.isEnabled()) {
                logger.info(STRINGS[23] + instance.asyncProcessing + STRINGS[9]);
            } else {
                logger.info(STRINGS[59]);
            }
        }
    }
    
    /**
     * Initialize indices on-demand. Called when first required by a collection.
     */
    public void ensureIndicesInitialized() {
        if (indicesInitialized) {
            return;
        }
        synchronized (lock) {
            if (indicesInitialized) {
                return;
            }
            if (enabled) {
                logger.info(STRINGS[17]);
                try {
                    indexManager.initializeIndices();
                    indicesInitialized = true;
                    logger.info(STRINGS[71]);
                } catch (Exception e) {
                    logger.error(STRINGS[108] + e.getMessage(), e);
                    return;
                }
            }
            indicesInitialized = true;
        }
    }
    
    /**
     * Check if indices have been initialized.
     * @return true if indices are initialized
     */
    public boolean areIndicesInitialized() {
        return indicesInitialized;
    }

    /**
     * Get the KnowledgeGraphConfig singleton instance.
     *
     * @return the instance
     * @throws IllegalStateException if not initialized
     */
    public static KnowledgeGraphConfig getInstance() {
        if (instance == null) {
            throw new IllegalStateException(STRINGS[88]);
        }
        return instance;
    }

    /**
     * Check if the Knowledge Graph feature is available. Returns true if
     * initialized (KG capability exists globally). Use isEnabledForCollection()
     * for per-collection checks.
     *
     * @return true if available for use
     */
    public static boolean isAvailable() {
        return instance != null;
    }

    /**
     * Check if KG is enabled for a specific collection. This checks:
     * 1. Global KG configuration (available and enabled)
     * 2. Collection's kg_enabled setting
     *
     * @param collection the collection to check
     * @return true if KG should run for this collection
     */
    public static boolean isEnabledForCollection(Collection collection) {
        if (!isAvailable()) {
            return false;
        }
        if (!getInstance().isEnabled()) {
            return false;
        }
        if (collection == null) {
            return false;
        }
        boolean collectionEnabled = collection.isKgEnabled();
        if (collectionEnabled) {
            getInstance().ensureIndicesInitialized();
        }
        return collectionEnabled;
    }

    /**
     * Convenience method using collectionId.
     *
     * @param collectionId the collection ID
     * @return true if KG should run for this collection
     */
    public static boolean isEnabledForCollection(int collectionId) {
        if (!isAvailable()) {
            return false;
        }
        if (!getInstance().isEnabled()) {
            return false;
        }
        try {
            return isEnabledForCollection(
                    CollectionManager.getInstance().getCollection(collectionId));
        } catch (Exception e) {
            logger.debug(STRINGS[95] + collectionId + STRINGS[18] + e.getMessage());
            return false;
        }
    }

    /**
     * Check if KG is enabled for any collection in the given list.
     *
     * @param collectionIds list of collection IDs
     * @return true if any collection has KG enabled
     */
    public static boolean isEnabledForAnyCollection(java.util.List<Integer> collectionIds) {
        if (!isAvailable())            return false;
        if (!getInstance().isEnabled())            return false;
        
        for (int colId : collectionIds) {
            if (isEnabledForCollection(colId)) {
                return true;
            }
        }
        return false;
    }

    // ========== Configuration Loading ==========

    /**
     * Load configuration from SearchAIManager.
     */
    @SuppressWarnings("unchecked")
    private void loadConfiguration() {
        try {
            Map<String, Object> kgConfig = com.dalteria.searchai.utils.SearchAIManager.getKnowledgeGraphConfig();
            
            this.enabled = readBoolean(kgConfig, STRINGS[85], defaultStrict);
            
            Map<String, Object> extractionConfig = (Map<String, Object>) kgConfig.getOrDefault(STRINGS[14], Map.of());
            this.minConfidence = readDouble(extractionConfig, STRINGS[28], defaultMinConfidence);
            this.maxTriplesPerChunk = readInt(extractionConfig, STRINGS[25], defaultMaxTriples);
            this.asyncProcessing = readBoolean(extractionConfig, STRINGS[58], defaultAsync);
            
            logger.info(STRINGS[39] + enabled + STRINGS[87] + minConfidence + STRINGS[76] + maxTriplesPerChunk
                    + STRINGS[79] + asyncProcessing);
            
        } catch (Exception e) {
            logger.info(STRINGS[26] + e.getMessage());
            // Use defaults when config not available
            this.enabled = defaultStrict;
            this.minConfidence = defaultMinConfidence;
            this.maxTriplesPerChunk = defaultMaxTriples;
            this.asyncProcessing = defaultAsync;
        }
    }


    private boolean readBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }
    
    private double readDouble(Map<String, Object> map, String key, double defaultValue) {
        Object value = map.get(key);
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
    
    private int readInt(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Reload configuration from SearchAIManager.
     */
    public void reloadConfiguration() {
        loadConfiguration();
        logger.info(STRINGS[24]);
    }

    // ========== Getters ==========

    public boolean isEnabled() {
        return enabled;
    }

    public double getMinConfidence() {
        return minConfidence;
    }

    public int getMaxTriplesPerChunk() {
        return maxTriplesPerChunk;
    }

    public boolean isAsyncProcessing() {
        return asyncProcessing;
    }

    public KnowledgeGraphIndexManager getIndexManager() {
        return indexManager;
    }

    public EntityIndexer getEntityIndexer() {
        return entityIndexer;
    }

    public TripleIndexer getTripleIndexer() {
        return tripleIndexer;
    }

    public ContextIndexer getContextIndexer() {
        return contextIndexer;
    }

    public DocumentContextIndexer getDocumentContextIndexer() {
        return documentContextIndexer;
    }

    /**
     * Get the extraction model name from the task provider configuration.
     *
     * @return the extraction model name
     */
    public String getExtractionModel() {
        return com.dalteria.searchai.utils.SearchAIManager.getTaskProviderConfig(STRINGS[111]).getModel();
    }

    // ========== Knowledge Graph Rebuild ==========
    
    /**
     * Rebuild the knowledge graph for a specific collection, from its corpus
     * chunks or, when no document IDs are found there, from its source documents.
     * 
     * @param collectionId The collection ID to process
     * @return Result map with statistics
     * @throws Exception if indexing fails
     */
     public Map<String, Object> rebuildKnowledgeGraph(int collectionId) throws Exception {
        long startTime = System.currentTimeMillis();
        logger.info(STRINGS[72] + collectionId);
        
        // Ensure KG indices are initialized
        ensureIndicesInitialized();
        
        Collection collection = CollectionManager.getInstance().getCollection(collectionId);
        if (collection == null) {
            throw new IllegalArgumentException(STRINGS[29] + collectionId);
        }
        
        DecimalFormat df = new DecimalFormat(STRINGS[2]);
        String collectionTag = df.format(collectionId);
        String corpusIndex = STRINGS[75] + collectionTag + STRINGS[35];
        
        OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
        List<String> documentIds = collectDocumentIds(client, corpusIndex);
        logger.info(STRINGS[40] + documentIds.size() + STRINGS[16] + collectionId);

        List<DocumentData> documentsToProcess = null;
        if (documentIds.isEmpty()) {
            logger.info(STRINGS[90] + collectionId + STRINGS[64]);
            documentsToProcess = loadDocuments(collectionId);
        }

        if (documentsToProcess != null) {
            logger.info(STRINGS[96] + documentsToProcess.size() + STRINGS[60] + collectionId);
            if (documentsToProcess.isEmpty()) {
                long duration = System.currentTimeMillis() - startTime;
                Map<String, Object> result = new LinkedHashMap<>();
                result.put(STRINGS[86], collectionId);
                result.put(STRINGS[66], collection.getName());
                result.put(STRINGS[70], 0);
                result.put(STRINGS[7], STRINGS[104]);
                result.put(STRINGS[37], duration);
                return result;
            }
        }

        indexManager.deleteKGEntityData(collectionId);

        logger.info(STRINGS[73] + collectionId);

        KnowledgeGraphEnricher enricher = KnowledgeGraphEnricher.getInstance();
        int processedCount = 0;
        int errorCount = 0;

        if (documentsToProcess != null) {
            int chunkSize = 500;
            DocumentSplitter splitter = DocumentSplitters.recursive(chunkSize, 100);
            for (DocumentData docData : documentsToProcess) {
                try {
                    String content = docData.content();
                    if (content == null || content.isBlank()) {
                        continue;
                    }

                    Document document = Document.from(content,
                            Metadata.from(STRINGS[105], docData.uid()));
                    List<TextSegment> segments = splitter.split(document);

                    List<ChunkData> chunkData = new ArrayList<>();
                    for (int i = 0; i < segments.size(); i++) {
                        chunkData.add(new ChunkData(
                                docData.uid() + STRINGS[113] + i,
                                segments.get(i).text(),
                                i
                        ));
                    }

                    if (chunkData.isEmpty()) {
                        continue;
                    }

                    String documentUrl = docData.url() != null ? docData.url() : docData.uid();
                    String docSourceType = docData.sourceType() != null ? docData.sourceType()
                            : resolveSourceType(collection);
                    String docFormat = docData.format() != null ? docData.format() : STRINGS[93];
                    enricher.enrichDocument(
                            docData.uid(),
                            documentUrl,
                            chunkData,
                            collection,
                            docSourceType,
                            docFormat,
                            Instant.now()
                    );

                    processedCount++;
                    if (processedCount % 25 == 0) {
                        logger.info(STRINGS[91] + processedCount + "" + documentsToProcess.size() + STRINGS[6]);
                    }
                } catch (Exception e) {
                    errorCount++;
                    logger.warn(STRINGS[34] + docData.uid() + STRINGS[78] + e.getMessage());
                }
            }
        } else {
            for (String docId : documentIds) {
                try {
                    List<ChunkData> chunks = collectChunks(client, corpusIndex, docId);
                    if (chunks.isEmpty()) {
                        continue;
                    }

                    String documentUrl = findDocumentValue(client, collectionId, docId);
                    if (documentUrl == null) {
                        documentUrl = docId;
                    }

                    enricher.enrichDocument(
                            docId,
                            documentUrl,
                            chunks,
                            collection,
                            resolveSourceType(collection),
                            STRINGS[45],
                            Instant.now()
                    );
                    processedCount++;
                    if (processedCount % 25 == 0) {
                        logger.info(STRINGS[116] + processedCount + "" + documentIds.size() + STRINGS[118]);
                    }
                } catch (Exception e) {
                    errorCount++;
                    logger.warn(STRINGS[61] + docId + STRINGS[78] + e.getMessage());
                }
            }
        }

        indexManager.refreshIndices();
        
        long duration = System.currentTimeMillis() - startTime;
        logger.info(STRINGS[121] + collectionId
                + STRINGS[53] + processedCount + STRINGS[20] + errorCount + STRINGS[21] + duration + STRINGS[106]);
        
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(STRINGS[84], collectionId);
        result.put(STRINGS[33], collection.getName());
        result.put(STRINGS[3], processedCount);
        result.put(STRINGS[15], errorCount);
        result.put(STRINGS[22], documentsToProcess == null ? STRINGS[115] : STRINGS[99]);
        result.put(STRINGS[51], duration);
        return result;
    }

    private List<String> collectDocumentIds(OpenSearchClient client, String corpusIndex) {
        List<String> documentIds = new ArrayList<>();
        try {
            Map<String, String> after = null;
            int pageSize = 10000;
            while (true) {
                int currentPageSize = pageSize;
                Map<String, String> currentAfter = after;
                SearchResponse<Map> response = client.search(s -> s
                        .index(corpusIndex)
                        .size(0)
                        .aggregations(STRINGS[30], agg -> agg
                                .composite(c -> {
                                    c.size(currentPageSize)
                                            .sources(List.of(Map.of(STRINGS[11],
                                                    CompositeAggregationSource.of(source -> source
                                                            .terms(terms -> terms.field(STRINGS[0]))))));
                                    if (currentAfter != null) {
                                        c.after(Map.of(STRINGS[105], currentAfter.get(STRINGS[105])));
                                    }
                                    return c;
                                })),
                        Map.class
                );
                Aggregate aggregate = response.aggregations().get(STRINGS[32]);
                if (aggregate == null || !aggregate.isComposite()) {
                    break;
                }

                CompositeAggregate composite = aggregate.composite();
                List<CompositeBucket> buckets = composite.buckets().array();
                if (buckets.isEmpty()) {
                    break;
                }
                for (CompositeBucket bucket : buckets) {
                    JsonData keyValue = bucket.key().get(STRINGS[105]);
                    if (keyValue != null) {
                        String docId = keyValue.to(String.class);
                        documentIds.add(docId);
                    }
                }

                Map<String, JsonData> afterKey = composite.afterKey();
                if (afterKey == null || afterKey.isEmpty()) {
                    break;
                }
                after = new HashMap<>();
                for (Map.Entry<String, JsonData> entry : afterKey.entrySet()) {
                    after.put(entry.getKey(), entry.getValue().to(String.class));
                }
            }
            logger.info(STRINGS[122] + documentIds.size() + STRINGS[46] + corpusIndex);
        } catch (Exception e) {
            logger.info(STRINGS[120] + corpusIndex + STRINGS[78] + e.getMessage());
        }
        return documentIds;
    }

    /**
     * The chunks of one document in the collection's corpus index, in their order
     * (the index is refreshed first so that chunks just stored are found).
     */
    List<ChunkData> loadDocumentChunks(int collectionId, String docId) throws Exception {
        String corpusIndex = STRINGS[75] + new DecimalFormat(STRINGS[2]).format(collectionId) + STRINGS[35];
        OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
        client.indices().refresh(r -> r.index(corpusIndex));
        return collectChunks(client, corpusIndex, docId);
    }

    private List<ChunkData> collectChunks(OpenSearchClient client, String corpusIndex, String docId) throws Exception {
        List<ChunkData> chunks = new ArrayList<>();
        SearchResponse<Map> response = client.search(s -> s
                .index(corpusIndex)
                .query(q -> q.term(t -> t.field(STRINGS[103]).value(FieldValue.of(docId))))
                .size(1000)
                .sort(sort -> sort.field(f -> f.field(STRINGS[36]).order(SortOrder.Asc))),
                Map.class
        );

        int chunkIndex = 0;
        for (var hit : response.hits().hits()) {
            String text = (String) ((Map<?, ?>) hit.source()).get(STRINGS[67]);
            if (text != null && !text.isEmpty()) {
                chunks.add(new ChunkData(hit.id(), text, chunkIndex));
                chunkIndex++;
            }
        }
        return chunks;
    }

    private String findDocumentValue(OpenSearchClient client, int collectionId, String docId) {
        try {
            String collectionTag = String.format(STRINGS[38], Integer.valueOf(collectionId));
            String ragIndex = STRINGS[98] + collectionTag;

            SearchResponse<Map> response = client.search(s -> s
                    .index(ragIndex)
                    .query(q -> q.term(t -> t.field(STRINGS[105]).value(FieldValue.of(docId))))
                    .source(src -> src.filter(f -> f.includes(STRINGS[109])))
                    .size(1),
                    Map.class
            );

            if (response.hits().hits().isEmpty()) {
                return null;
            }

            Map<?, ?> source = (Map<?, ?>) response.hits().hits().get(0).source();
            if (source == null) {
                return null;
            }
            Object urlValue = source.get(STRINGS[1]);
            if (urlValue instanceof String) {
                return (String) urlValue;
            }
            if (urlValue instanceof List<?> urlList && !urlList.isEmpty()) {
                return String.valueOf(urlList.get(0));
            }
        } catch (Exception e) {
            logger.debug(STRINGS[74] + docId + STRINGS[78] + e.getMessage());
        }
        return null;
    }

    String resolveSourceType(Collection collection) {
        int type = collection.getCollectionType();
        if (type == 101) {
            return STRINGS[44];
        }
        if (type == 113) {
            return STRINGS[44];
        }
        if (type == 222) {
            return STRINGS[44];
        }
        if (type == 228) {
            return STRINGS[44];
        }
        if (type == 235) {
            return STRINGS[44];
        }
        if (type == 100) {
            return STRINGS[57];
        }
        if (type == 114) {
            return STRINGS[57];
        }
        if (type == 105) {
            return STRINGS[19];
        }
        if (type == 109) {
            return STRINGS[19];
        }
        if (type == 108) {
            return STRINGS[19];
        }
        return STRINGS[12];
    }
    
    // ========== Document Context Rebuild ==========

    /**
     * Rebuild document contexts for a collection from its source documents.
     * 
     * @param collectionId The collection ID to process
     * @return Statistics map with processing counts
     * @throws Exception if processing fails
     */
    public Map<String, Object> rebuildDocumentContexts(int collectionId) throws Exception {
        long startTime = System.currentTimeMillis();
        logger.info(STRINGS[102] + collectionId);
        
        // Ensure KG indices are initialized
        ensureIndicesInitialized();
        
        // Initialize recommendation service if needed
        if (!DocumentRecommendationService.isAvailable()) {
            DocumentRecommendationService.initialize(documentContextIndexer);
        }
        
        // Get collection info
        Collection collection = CollectionManager.getInstance().getCollection(collectionId);
        if (collection == null) {
            throw new IllegalArgumentException(STRINGS[89] + collectionId);
        }
        
        // Load source documents
        List<DocumentData> sourceDocuments = loadDocuments(collectionId);
        logger.info(STRINGS[96] + sourceDocuments.size() + STRINGS[8] + collectionId);
        
        if (sourceDocuments.isEmpty()) {
            logger.info(STRINGS[63] + collectionId);

            return Map.of(
                STRINGS[3], 0,
                STRINGS[123], 0,
                STRINGS[51], System.currentTimeMillis() - startTime
            );
        }

        // Delete existing contexts for this collection
        documentContextIndexer.deleteByCollection(collectionId);
        logger.info(STRINGS[68] + collectionId);
        
        // Get enricher and reset statistics
        DocumentContextEnricher enricher = DocumentContextEnricher.getInstance();
        enricher.resetStatistics();
        
        // Process documents
        List<DocumentContext> contexts = new ArrayList<>();
        int processedCount = 0;
        int errorCount = 0;
        int batchSize = 25;
        
        for (DocumentData doc : sourceDocuments) {
            try {
                DocumentContext context = enricher.enrichDocument(
                    doc.uid(),
                    doc.url(),
                    doc.title(),
                    doc.content(),
                    collectionId,
                    collection.getName(),
                    doc.sourceType(),
                    doc.format()
                );
                
                if (context != null && context.contextId() != null) {
                    contexts.add(context);
                }
                processedCount++;
                
                // Batch indexing
                if (contexts.size() >= batchSize) {
                    documentContextIndexer.bulkIndexContexts(contexts);
                    logger.info(STRINGS[92] + contexts.size() + STRINGS[62] + processedCount + "" + sourceDocuments.size() + "");
                    contexts.clear();
                }
            } catch (Exception e) {
                logger.warn(STRINGS[81] + doc.uid() + STRINGS[78] + e.getMessage());
                errorCount++;
            }
        }
        
        // Index remaining contexts
        if (!contexts.isEmpty()) {
            documentContextIndexer.bulkIndexContexts(contexts);
            logger.info(STRINGS[65] + contexts.size() + STRINGS[27]);
        }
        
        // Refresh indices
        indexManager.refreshIndices();
        
        long duration = System.currentTimeMillis() - startTime;
        int indexedCount = processedCount - errorCount;
        
        logger.info(STRINGS[52] + collectionId + 
            STRINGS[124] + processedCount + STRINGS[49] + indexedCount + STRINGS[114] + errorCount + STRINGS[119] + duration + STRINGS[107]);
        
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(STRINGS[84], collectionId);
        result.put(STRINGS[33], collection.getName());
        result.put(STRINGS[3], processedCount);
        result.put(STRINGS[42], indexedCount);
        result.put(STRINGS[77], errorCount);
        result.put(STRINGS[51], duration);
        if (SBLogger.getScopeTag() != null) {
			setScopeTag("");
		}
        return result;
    }
    
    /**
     * Load source documents for a collection.
     *
     * @param collectionId Collection ID
     * @return List of DocumentData records
     * @throws Exception if failed to load documents
     */
    private List<DocumentData> loadDocuments(int collectionId) throws Exception {
        List<DocumentData> documents = new ArrayList<>();
        
        // Build index name
        String indexName = STRINGS[98] + String.format(STRINGS[110], collectionId);
        
        OpenSearchClient client = com.dalteria.index.rag.OpensearchJavaClient.getInstance().getClient();
        int batchSize = 100;
        
        // Initial search with scroll
        SearchResponse<Map> response = client.search(s -> s
            .index(indexName)
            .size(batchSize)
            .scroll(t -> t.time(STRINGS[112]))
            .source(src -> src.filter(f -> f.includes(STRINGS[105], STRINGS[1], STRINGS[47], STRINGS[54],
                    STRINGS[41], STRINGS[10], STRINGS[31]))),
            Map.class
        );
        
        String scrollId = response.scrollId();
        List<Hit<Map>> hits = response.hits().hits();
        
        while (hits != null && !hits.isEmpty()) {
            for (var hit : hits) {
                Map<String, Object> source = (Map<String, Object>) hit.source();
                if (source == null) {
                    continue;
                }
                
                String uid = getStringValue(source, STRINGS[105]);
                if (uid == null) {
                    uid = hit.id();
                }
                
                String url = getStringValue(source, STRINGS[1]);
                String title = getStringValue(source, STRINGS[4]);
                String content = getStringValue(source, STRINGS[50]);
                // Fall back to an alternate field when the content is missing
                if (content == null || content.isEmpty()) {
                    content = getStringValue(source, STRINGS[117]);
                }
                String sourceType = getStringValue(source, STRINGS[43]);
                String format = getStringValue(source, STRINGS[94]);
                
                if (url != null && content != null && !content.isEmpty()) {
                    documents.add(new DocumentData(uid, url, title, content, sourceType, format));
                }
            }
            
            // Get next batch
            final String currentScrollId = scrollId;
            ScrollResponse<Map> scrollResponse = client.scroll(s -> s
                .scrollId(currentScrollId)
                .scroll(t -> t.time(STRINGS[55])),
                Map.class
            );
            
            scrollId = scrollResponse.scrollId();
            hits = scrollResponse.hits().hits();
        }
        
        // Clear scroll context
        if (scrollId != null) {
            try {
                final String finalScrollId = scrollId;
                client.clearScroll(s -> s.scrollId(finalScrollId));
            } catch (Exception e) {
                logger.debug(STRINGS[56] + e.getMessage());
            }
        }
        
        return documents;
    }
    
    /**
     * Helper to extract string value from document source.
     */
    private String getStringValue(Map<String, Object> source, String key) {
        Object value = source.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? String.valueOf(value) : String.valueOf(list.get(0));
        }
        return String.valueOf(value);
    }
    
    /**
     * Record representing source document data for KG processing.
     */
    private record DocumentData(
        String uid,
        String url,
        String title,
        String content,
        String sourceType,
        String format
    ) {}
    
    /**
     * Get KG document context statistics for a collection.
     * 
     * @param collectionId Collection ID
     * @return Statistics map
     * @throws Exception if query fails
     */
    public Map<String, Object> getDocumentContextStatus(int collectionId) throws Exception {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put(STRINGS[84], collectionId);
        
        long totalContexts = documentContextIndexer.countContexts(collectionId);
        status.put(STRINGS[100], totalContexts);
        
        if (totalContexts > 0) {
            // Get facets if there's data
            status.put(STRINGS[101], documentContextIndexer.getAllFacets(collectionId));
            status.put(STRINGS[83], documentContextIndexer.getStatistics(collectionId));
        }
        
        return status;
    }

    // ========== Lifecycle ==========

    /**
     * Shutdown the KG configuration.
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            logger.info(STRINGS[69]);
            instance = null;
        }
    }
    
    
    private static String scopeTag=null;
    public static void setScopeTag(String scopeTag) {
    	KnowledgeGraphConfig.scopeTag = scopeTag;
    }
    public static String getScopeTag() {
    	return KnowledgeGraphConfig.scopeTag;
    }

    /** Token read by the listeners' guards: never null. */
    public static String guardToken() {
        return scopeTag == null ? "" : scopeTag;
    }
    
}
