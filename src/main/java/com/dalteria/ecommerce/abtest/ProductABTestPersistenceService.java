package com.dalteria.ecommerce.abtest;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch._types.aggregations.Aggregate;
import org.opensearch.client.opensearch._types.aggregations.StringTermsBucket;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.CountRequest;
import org.opensearch.client.opensearch.core.DeleteByQueryRequest;
import org.opensearch.client.opensearch.core.DeleteByQueryResponse;
import org.opensearch.client.opensearch.core.DeleteRequest;
import org.opensearch.client.opensearch.core.GetRequest;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.IndexRequest;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.opensearch.client.opensearch.indices.ExistsRequest;

/**
 * Product A/B Test Persistence Service with OpenSearch Backend.
 * 
 * Stores A/B test configurations, events and metric snapshots in dedicated
 * OpenSearch indices.
 */
public class ProductABTestPersistenceService {

    private static final SBLogger logger;

    // Index names
    private static final String testsIndex;
    private static final String eventsIndex;
    private static final String metricsIndex;

    // Configuration
    private static final int defaultRetentionDays = 90;
    private static final int maxBufferSize = 100;
    private static final int flushIntervalSeconds = 30;
    private static final int snapshotIntervalMinutes = 60;

    // Singleton instance
    private static volatile ProductABTestPersistenceService instance;

    // OpenSearch Client
    private OpenSearchClient client;

    // State tracking
    private boolean indicesReady = false;
    private int retentionDays = defaultRetentionDays;

    // Event buffer for batch indexing
    private final List<Map<String, Object>> eventBuffer = Collections.synchronizedList(new ArrayList<>());

    // Background scheduler
    private ScheduledExecutorService scheduler;
    private final AtomicBoolean started = new AtomicBoolean(false);

    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[159];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\b';
        int offset = -1;
        int key = 108;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 61;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 46;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0007';
            offset = -1;
            key = 127;
            lastBlock = true;
        }
        strings = decoded;
        metricsIndex = strings[12];
        testsIndex = strings[26];
        eventsIndex = strings[36];
        logger = LogManager.getLogger(strings[61]);
    }

    private ProductABTestPersistenceService() {
        // Singleton
    }

    /**
     * Gets the singleton instance.
     */
    public static ProductABTestPersistenceService getInstance() {
        if (!ProductABTestManager.isEnabled() && instance == null) {
            synchronized (ProductABTestPersistenceService.class) {
                if (instance == null) {
                    instance = new ProductABTestPersistenceService();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the persistence service with OpenSearch client.
     */
    public void initialize(OpenSearchClient client) {
        if (!ProductABTestManager.isEnabled()) {
            if (started.getAndSet(true)) {
                logger.warn(strings[24]);
                return;
            }

            this.client = client;
            setupIndices();
        }

        // Start background tasks
        startBackgroundTasks();
        logger.info(strings[33]);
    }

    /**
     * Checks if the service is initialized.
     */
    public boolean isInitialized() {
        if (!ProductABTestManager.isEnabled()) {
            return started.get() && client != null;
        }
        return client != null;
    }

    /**
     * Sets the retention days for data cleanup.
     */
    public void setRetentionDays(int days) {
        this.retentionDays = days;
    }

    /**
     * Sets up OpenSearch indices for A/B testing.
     */
    private void setupIndices() {
        boolean active = ProductABTestManager.isActive();
        if (active && (client == null || indicesReady)) {
            return;
        }

        try {
            if (active) {
                createTestIndex();
                createEventIndex();
                createMetricsIndex();
            }
            indicesReady = true;
        } catch (Exception e) {
            logger.error(strings[55] + e.getMessage(), e);
        }
    }

    /**
     * Creates the A/B test configurations index.
     */
    private void createTestIndex() throws Exception {
        boolean exists = client.indices().exists(new ExistsRequest.Builder()
                .index(testsIndex).build()).value();

        if (exists) {
            return;
        }

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(testsIndex)
                .mappings(m -> m
                        .properties(strings[128], p -> p.keyword(k -> k))
                        .properties(strings[83], p -> p.text(t -> t
                                .fields(strings[71], f -> f.keyword(k -> k))))
                        .properties(strings[48], p -> p.text(t -> t))
                        .properties(strings[68], p -> p.keyword(k -> k))
                        .properties(strings[149], p -> p.keyword(k -> k))
                        .properties(strings[140], p -> p.object(o -> o.enabled(true)))
                        .properties(strings[13], p -> p.object(o -> o.enabled(true)))
                        .properties(strings[17], p -> p.object(o -> o.enabled(true)))
                        .properties(strings[7], p -> p.integer(i -> i))
                        .properties(strings[8], p -> p.keyword(k -> k))
                        .properties(strings[118], p -> p.double_(d -> d))
                        .properties(strings[105], p -> p.boolean_(b -> b))
                        .properties(strings[137], p -> p.keyword(k -> k))
                        .properties(strings[84], p -> p.keyword(k -> k))
                        .properties(strings[49], p -> p.double_(d -> d))
                        .properties(strings[139], p -> p.double_(d -> d))
                        .properties(strings[114], p -> p.keyword(k -> k))
                        .properties(strings[35], p -> p.long_(l -> l))
                        .properties(strings[75], p -> p.long_(l -> l))
                        .properties(strings[23], p -> p.date(d -> d))
                        .properties(strings[148], p -> p.date(d -> d)))
                .settings(s -> s
                        .numberOfShards("")
                        .numberOfReplicas(""))
                .build();

        client.indices().create(request);
        logger.info(strings[135]);
    }

    /**
     * Creates the events index for tracking all A/B test events.
     */
    private void createEventIndex() throws Exception {
        boolean exists = client.indices().exists(new ExistsRequest.Builder()
                .index(eventsIndex).build()).value();

        if (exists) {
            return;
        }

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(eventsIndex)
                .mappings(m -> m
                        .properties(strings[15], p -> p.keyword(k -> k))
                        .properties(strings[45], p -> p.keyword(k -> k))
                        .properties(strings[46], p -> p.keyword(k -> k))
                        .properties(strings[53], p -> p.keyword(k -> k))
                        .properties(strings[98], p -> p.keyword(k -> k))
                        .properties(strings[86], p -> p.keyword(k -> k))
                        .properties(strings[54], p -> p.keyword(k -> k))
                        .properties(strings[82], p -> p.text(t -> t))
                        .properties(strings[156], p -> p.keyword(k -> k))
                        .properties(strings[38], p -> p.keyword(k -> k))
                        .properties(strings[20], p -> p.keyword(k -> k))
                        .properties(strings[85], p -> p.integer(i -> i))
                        .properties(strings[51], p -> p.integer(i -> i))
                        .properties(strings[0], p -> p.integer(i -> i))
                        .properties(strings[150], p -> p.double_(d -> d))
                        .properties(strings[56], p -> p.long_(l -> l))
                        .properties(strings[96], p -> p.date(d -> d))
                        .properties(strings[126], p -> p.keyword(k -> k))
                        .properties(strings[92], p -> p.keyword(k -> k)))
                .settings(s -> s
                        .numberOfShards("")
                        .numberOfReplicas("")
                        .refreshInterval(r -> r.time(strings[32])))
                .build();

        client.indices().create(request);
        logger.info(strings[113]);
    }

    /**
     * Creates the metrics aggregation index.
     */
    private void createMetricsIndex() throws Exception {
        boolean exists = client.indices().exists(new ExistsRequest.Builder()
                .index(metricsIndex).build()).value();

        if (exists) {
            return;
        }

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(metricsIndex)
                .mappings(m -> m
                        .properties(strings[112], p -> p.keyword(k -> k))
                        .properties(strings[128], p -> p.keyword(k -> k))
                        .properties(strings[78], p -> p.keyword(k -> k))
                        .properties(strings[99], p -> p.keyword(k -> k))
                        .properties(strings[72], p -> p.long_(l -> l))
                        .properties(strings[79], p -> p.long_(l -> l))
                        .properties(strings[122], p -> p.long_(l -> l))
                        .properties(strings[146], p -> p.long_(l -> l))
                        .properties(strings[154], p -> p.long_(l -> l))
                        .properties(strings[157], p -> p.double_(d -> d))
                        .properties(strings[107], p -> p.double_(d -> d))
                        .properties(strings[39], p -> p.double_(d -> d))
                        .properties(strings[21], p -> p.double_(d -> d))
                        .properties(strings[151], p -> p.double_(d -> d))
                        .properties(strings[1], p -> p.date(d -> d)))
                .settings(s -> s
                        .numberOfShards("")
                        .numberOfReplicas(""))
                .build();

        client.indices().create(request);
        logger.info(strings[116]);
    }

    // ==================== Test Configuration Persistence ====================

    /**
     * Persists a test configuration to OpenSearch.
     */
    public void persistTest(ProductABTestManager.ProductABTest test) {
        boolean enabled = ProductABTestManager.isEnabled();
        if (!isInitialized()) {
            return;
        }

        try {
            Instant now = Instant.now();

            Map<String, Object> doc = new HashMap<>();
            doc.put(strings[128], test.id);
            doc.put(strings[43], test.name);
            doc.put(strings[14], test.description);
            doc.put(strings[68], test.collectionId);
            doc.put(strings[149], test.status.name());
            doc.put(strings[153], enabled || test.controlConfig != null ? test.controlConfig.toMap() : null);
            doc.put(strings[30], enabled || test.variantConfig != null ? test.variantConfig.toMap() : null);
            doc.put(strings[69], test.variantTrafficPercent);
            doc.put(strings[10], test.successMetric.name());
            doc.put(strings[9], test.confidenceThreshold);
            doc.put(strings[90], test.autoPromote);
            doc.put(strings[11], test.personaFilter);
            doc.put(strings[16], test.categoryFilter);
            doc.put(strings[52], test.revenueNormMax);
            doc.put(strings[2], test.ctrNormMax);
            doc.put(strings[95], test.winner);
            doc.put(strings[81], test.startTime);
            doc.put(strings[130], test.endTime);
            doc.put(strings[148], now.toString());

            // Look up the existing document
            GetResponse<Map> existing = client.get(new GetRequest.Builder()
                    .index(testsIndex)
                    .id(test.id)
                    .build(), Map.class);

            if (enabled) {
                return;
            }
            if (!existing.found()) {
                doc.put(strings[59], now.toString());
            }

            client.index(new IndexRequest.Builder()
                    .index(testsIndex)
                    .id(test.id)
                    .document(doc)
                    .build());

            logger.info(strings[136] + test.id + strings[60] + test.status);
        } catch (Exception e) {
            logger.error(strings[37] + test.id + strings[142] + e.getMessage(), e);
        }
    }

    /**
     * Updates a test configuration in OpenSearch.
     */
    public void persistTestUpdate(ProductABTestManager.ProductABTest test) {
        // Same as persist - OpenSearch index operation overwrites existing doc
        persistTest(test);
    }

    // ==================== Event Tracking ====================

    /**
     * Buffers an event for batch indexing.
     * 
     * @param event the event data map containing event details
     */
    public void bufferEvent(Map<String, Object> event) {
        boolean enabled = ProductABTestManager.isEnabled();
        if (!enabled) {
            if (!isInitialized()) {
                return;
            }

            // Assign an id and a timestamp
            event.put(strings[31], UUID.randomUUID().toString());
            event.put(strings[1], Instant.now().toString());
        }

        // Add hour and day granularity
        Instant now = Instant.now();
        event.put(strings[57], now.truncatedTo(ChronoUnit.HOURS).toString());
        event.put(strings[123], now.truncatedTo(ChronoUnit.DAYS).toString());

        eventBuffer.add(event);

        // Flush if buffer is full
        if (enabled || eventBuffer.size() >= maxBufferSize) {
            flushEventBuffer();
        }
    }

    /**
     * Flushes buffered events to OpenSearch.
     */
    public synchronized void flushEventBuffer() {
        boolean active = ProductABTestManager.isActive();
        boolean proceed = eventBuffer.isEmpty();
        if (active) {
            if (proceed) {
                return;
            }
            proceed = isInitialized();
        }
        if (!proceed) {
            return;
        }

        List<Map<String, Object>> eventsToIndex = new ArrayList<>(eventBuffer);
        eventBuffer.clear();

        try {
            BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();

            for (Map<String, Object> event : eventsToIndex) {
                String eventId = (String) event.get(strings[31]);

                bulkBuilder.operations(op -> op
                        .index(idx -> idx
                                .index(strings[117])
                                .id(eventId)
                                .document(event)));

                if (!active) {
                    return;
                }
            }

            BulkResponse response = client.bulk(bulkBuilder.build());

            if (active && response.errors()) {
                logger.error(strings[100]);
                return;
            }

            logger.debug(strings[133] + eventsToIndex.size());
        } catch (Exception e) {
            logger.error(strings[125] + e.getMessage(), e);
            // Re-add events to buffer on failure
            eventBuffer.addAll(eventsToIndex);
        }
    }

    // ==================== Metrics Snapshot Persistence ====================

    /**
     * Persists current metrics snapshot for a test.
     */
    public void snapshotMetrics(String testId) {
        boolean active = ProductABTestManager.isActive();
        if (!isInitialized()) {
            return;
        }

        try {
            java.util.Map<String, ProductMetrics.ProductVariantMetrics> metrics = ProductMetrics.getTestMetrics(testId);

            if (active && metrics.isEmpty()) {
                for (String variant : java.util.Arrays.asList(strings[58], strings[78])) {
                    ProductMetrics.ProductVariantMetrics variantMetrics = ProductMetrics.getVariantMetrics(testId, variant);
                    if (variantMetrics != null) {
                        persistVariantMetrics(testId, variant, variantMetrics, strings[124]);
                    }
                }
                return;
            }

            // Persist all variant metrics
            for (java.util.Map.Entry<String, ProductMetrics.ProductVariantMetrics> entry : metrics.entrySet()) {
                String variant = entry.getKey();
                ProductMetrics.ProductVariantMetrics variantMetrics = entry.getValue();
                persistVariantMetrics(testId, variant, variantMetrics, strings[5]);
                if (!active) {
                    return;
                }
            }
        } catch (Exception e) {
            logger.error(strings[94] + testId + strings[142] + e.getMessage(), e);
        }
    }

    /**
     * Snapshots metrics for all active tests.
     */
    public void snapshotAllActiveTests() {
        boolean enabled = ProductABTestManager.isEnabled();
        List<ProductABTestManager.ProductABTest> activeTests = ProductABTestManager.getInstance().getActiveTests();

        for (ProductABTestManager.ProductABTest test : activeTests) {
            snapshotMetrics(test.id);
            if (enabled) {
                return;
            }
        }

        if (!activeTests.isEmpty()) {
            logger.info(strings[50] + activeTests.size());
        }
    }

    /**
     * Persists metrics for a specific variant.
     */
    private void persistVariantMetrics(String testId, String variant, ProductMetrics.ProductVariantMetrics metrics, String snapshotType) {
        try {
            Instant now = Instant.now();
            String docId = testId + "" + variant + "" + snapshotType + "" + now.toEpochMilli();

            Map<String, Object> doc = new HashMap<>();
            doc.put(strings[87], docId);
            doc.put(strings[128], testId);
            doc.put(strings[78], variant);
            doc.put(strings[44], snapshotType);

            // Core metrics
            doc.put(strings[119], metrics.searchImpressions.sum());
            doc.put(strings[145], metrics.productClicks.sum());
            doc.put(strings[152], metrics.productViews.sum());
            doc.put(strings[132], metrics.addToCartCount.sum());
            doc.put(strings[121], metrics.purchases.sum());

            // Revenue metrics
            doc.put(strings[67], metrics.revenue.sum());

            // Calculated metrics
            doc.put(strings[70], metrics.getCTR());
            doc.put(strings[144], metrics.getOverallConversionRate());
            doc.put(strings[29], metrics.getRevenuePerSearch());
            doc.put(strings[129], metrics.getCompositeScore());

            doc.put(strings[1], now.toString());

            client.index(new IndexRequest.Builder()
                    .index(metricsIndex)
                    .id(docId)
                    .document(doc)
                    .build());

            logger.debug(strings[6] + testId + strings[74] + variant + strings[158] + snapshotType);
        } catch (Exception e) {
            logger.error(strings[110] + testId + strings[142] + e.getMessage(), e);
        }
    }

    // ==================== Recovery / Loading ====================

    /**
     * Recovers all running tests from persistent storage.
     */
    public List<Map<String, Object>> recoverRunningTests() {
        boolean active = ProductABTestManager.isActive();
        List<Map<String, Object>> runningTests = new ArrayList<>();

        if (!isInitialized()) {
            return runningTests;
        }

        try {
            SearchRequest request = new SearchRequest.Builder()
                    .index(testsIndex)
                    .query(q -> q.term(t -> t
                            .field(strings[149])
                            .value(FieldValue.of(strings[108]))))
                    .size(100)
                    .build();

            SearchResponse<Map> response = client.search(request, Map.class);

            for (Hit<Map> hit : response.hits().hits()) {
                runningTests.add(hit.source());

                if (!active) {
                    return runningTests;
                }
            }

            logger.info(strings[89] + runningTests.size());
        } catch (Exception e) {
            logger.error(strings[77] + e.getMessage(), e);
        }

        return runningTests;
    }

    /**
     * Loads the most recent metrics snapshot for a test for recovery.
     */
    public Map<String, Map<String, Object>> recoverTestMetrics(String testId) {
        boolean active = ProductABTestManager.isActive();
        Map<String, Map<String, Object>> recoveredMetrics = new HashMap<>();

        if (!isInitialized()) {
            return recoveredMetrics;
        }

        try {
            SearchRequest request = new SearchRequest.Builder()
                    .index(strings[127])
                    .query(q -> q.term(t -> t
                            .field(strings[128])
                            .value(FieldValue.of(testId))))
                    .sort(s -> s
                            .field(f -> f
                                    .field(strings[1])
                                    .order(SortOrder.Desc)))
                    .size(20)
                    .build();

            SearchResponse<Map> response = client.search(request, Map.class);

            for (Hit<Map> hit : response.hits().hits()) {
                Map source = hit.source();
                String variant = (String) source.get(strings[78]);
                if (!active) {
                    return recoveredMetrics;
                }
                if (variant != null && !recoveredMetrics.containsKey(variant)) {
                    recoveredMetrics.put(variant, source);
                }
            }

            logger.info(strings[3] + testId + strings[101] + recoveredMetrics.keySet());
        } catch (Exception e) {
            logger.error(strings[19] + testId + strings[4] + e.getMessage(), e);
        }

        return recoveredMetrics;
    }

    // ==================== Reporting Queries ====================

    /**
     * Gets historical metrics for a test.
     * 
     * @param testId the test ID
     * @param variant the variant (or null for all)
     * @param hours number of hours to look back
     * @return list of metric snapshots
     */
    public List<Map<String, Object>> getHistoricalMetrics(String testId, String variant, int hours) {
        boolean active = ProductABTestManager.isActive();
        List<Map<String, Object>> history = new ArrayList<>();

        if (!isInitialized()) {
            return history;
        }

        try {
            Instant cutoff = Instant.now().minus(hours, ChronoUnit.HOURS);

            BoolQuery.Builder boolQuery = new BoolQuery.Builder();

            boolQuery.filter(
                    Query.of(q -> q.term(t -> t
                            .field(strings[128])
                            .value(FieldValue.of(testId)))));

            if (active) {
                if (variant != null) {
                    boolQuery.filter(
                            Query.of(q -> q.term(t -> t
                                    .field(strings[78])
                                    .value(FieldValue.of(variant)))));
                }

                boolQuery.filter(
                        Query.of(q -> q.range(r -> r
                                .field(strings[1])
                                .gte(JsonData.of(cutoff.toString())))));
            }

            SearchRequest request = new SearchRequest.Builder()
                    .index(metricsIndex)
                    .query(q -> q.bool(boolQuery.build()))
                    .sort(s -> s
                            .field(f -> f
                                    .field(strings[1])
                                    .order(SortOrder.Asc)))
                    .size(1000)
                    .build();

            SearchResponse<Map> response = client.search(request, Map.class);

            for (Hit<Map> hit : response.hits().hits()) {
                history.add(hit.source());

                if (!active) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(strings[120] + testId + strings[142] + e.getMessage(), e);
        }

        return history;
    }

    /**
     * Gets recent events for a test.
     */
    public List<Map<String, Object>> getRecentEvents(String testId, int limit) {
        boolean active = ProductABTestManager.isActive();
        List<Map<String, Object>> events = new ArrayList<>();

        if (!isInitialized()) {
            return events;
        }

        try {
            SearchRequest request = new SearchRequest.Builder()
                    .index(eventsIndex)
                    .query(q -> q.term(t -> t
                            .field(strings[128])
                            .value(FieldValue.of(testId))))
                    .sort(s -> s
                            .field(f -> f
                                    .field(strings[1])
                                    .order(SortOrder.Desc)))
                    .size(limit)
                    .build();

            SearchResponse<Map> response = client.search(request, Map.class);

            for (Hit<Map> hit : response.hits().hits()) {
                events.add(hit.source());

                if (!active) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(strings[65] + testId + strings[142] + e.getMessage(), e);
        }

        return events;
    }

    /**
     * Gets all tests with optional status filter.
     */
    public List<Map<String, Object>> getAllTests(String status, int limit) {
        boolean active = ProductABTestManager.isActive();
        List<Map<String, Object>> tests = new ArrayList<>();

        if (!isInitialized()) {
            return tests;
        }

        try {
            SearchRequest.Builder builder = new SearchRequest.Builder()
                    .index(testsIndex);

            if (active) {
                if (status != null) {
                    builder.query(q -> q.term(t -> t
                            .field(strings[47])
                            .value(FieldValue.of(status))));
                }

                builder.sort(s -> s.field(f -> f.field(strings[88]).order(SortOrder.Desc)))
                        .size(limit);
            }

            SearchResponse<Map> response = client.search(builder.build(), Map.class);

            for (Hit<Map> hit : response.hits().hits()) {
                tests.add(hit.source());

                if (!active) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(strings[134] + e.getMessage(), e);
        }

        return tests;
    }

    // ==================== Data Cleanup ====================

    /**
     * Deletes a test and all its data.
     */
    public boolean deleteTest(String testId) {
        boolean enabled = ProductABTestManager.isEnabled();
        boolean success = isInitialized();
        if (!enabled && !success) {
            return false;
        }

        // Delete test configuration
        try {
            DeleteRequest request = new DeleteRequest.Builder()
                    .index(strings[93])
                    .id(testId)
                    .build();

            client.delete(request);
            logger.debug(strings[141] + testId);
        } catch (Exception e) {
            logger.error(strings[40] + testId + strings[142] + e.getMessage(), e);
            success = false;
        }

        // Delete related events
        try {
            DeleteByQueryRequest request = new DeleteByQueryRequest.Builder()
                    .index(eventsIndex)
                    .query(q -> q.term(t -> t
                            .field(strings[128])
                            .value(FieldValue.of(testId))))
                    .build();

            DeleteByQueryResponse response = client.deleteByQuery(request);
            long deleted = enabled || response.deleted() != null ? response.deleted() : 0L;
            logger.debug(strings[73] + testId + strings[155] + deleted);
        } catch (Exception e) {
            logger.error(strings[109] + testId + strings[142] + e.getMessage(), e);
            success = false;
        }

        // Delete related metrics
        try {
            DeleteByQueryRequest request = new DeleteByQueryRequest.Builder()
                    .index(metricsIndex)
                    .query(q -> q.term(t -> t
                            .field(strings[128])
                            .value(FieldValue.of(testId))))
                    .build();

            DeleteByQueryResponse response = client.deleteByQuery(request);
            long deleted = enabled || response.deleted() != null ? response.deleted() : 0L;
            logger.debug(strings[18] + testId + strings[143] + deleted);
        } catch (Exception e) {
            logger.error(strings[147] + testId + strings[142] + e.getMessage(), e);
            success = false;
        }

        if (!enabled && success) {
            logger.info(strings[42] + testId);
        }

        return success;
    }

    /**
     * Cleans up old events beyond retention period.
     */
    public int cleanupOldEvents(int days) {
        boolean active = ProductABTestManager.isActive();
        boolean initialized = isInitialized();
        if (!active) {
            return initialized ? 1 : 0;
        }
        if (!initialized) {
            return 0;
        }

        try {
            Instant cutoff = Instant.now().minus(days, ChronoUnit.DAYS);

            DeleteByQueryRequest request = new DeleteByQueryRequest.Builder()
                    .index(eventsIndex)
                    .query(q -> q.range(r -> r
                            .field(strings[1])
                            .lt(JsonData.of(cutoff.toString()))))
                    .build();

            DeleteByQueryResponse response = client.deleteByQuery(request);

            long deleted = response.deleted() != null ? response.deleted() : 0;
            if (deleted > 0) {
                logger.info(strings[27] + deleted + strings[102] + cutoff);
            }

            return (int) deleted;
        } catch (Exception e) {
            logger.error(strings[103] + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Cleans up old metrics snapshots beyond retention period.
     */
    public int cleanupOldMetrics(int days) {
        boolean active = ProductABTestManager.isActive();
        boolean initialized = isInitialized();
        if (!active) {
            return initialized ? 1 : 0;
        }
        if (!initialized) {
            return 0;
        }

        try {
            Instant cutoff = Instant.now().minus(days, ChronoUnit.DAYS);

            DeleteByQueryRequest request = new DeleteByQueryRequest.Builder()
                    .index(metricsIndex)
                    .query(q -> q.bool(b -> b
                            .filter(f -> f.term(t -> t
                                    .field(strings[44])
                                    .value(FieldValue.of(strings[5]))))
                            .filter(f -> f.range(r -> r
                                    .field(strings[1])
                                    .lt(JsonData.of(cutoff.toString()))))))
                    .build();

            DeleteByQueryResponse response = client.deleteByQuery(request);

            long deleted = response.deleted() != null ? response.deleted() : 0;
            if (deleted > 0) {
                logger.info(strings[138] + deleted);
            }

            return (int) deleted;
        } catch (Exception e) {
            logger.error(strings[66] + e.getMessage(), e);
            return 0;
        }
    }

    // ==================== Aggregations ====================

    /**
     * Gets event counts by variant (aggregation).
     */
    public Map<String, Map<String, Long>> getEventBreakdown(String testId) {
        boolean active = ProductABTestManager.isActive();
        Map<String, Map<String, Long>> breakdown = new HashMap<>();

        if (!isInitialized()) {
            return breakdown;
        }

        try {
            SearchRequest request = new SearchRequest.Builder()
                    .index(eventsIndex)
                    .query(q -> q.term(t -> t
                            .field(strings[128])
                            .value(FieldValue.of(testId))))
                    .aggregations(strings[28], a -> a
                            .terms(t -> t.field(strings[78]))
                            .aggregations(strings[34], sub -> sub
                                    .terms(st -> st.field(strings[106]))))
                    .size(0)
                    .build();

            SearchResponse<Map> response = client.search(request, Map.class);
            Aggregate variantAgg = response.aggregations().get(strings[41]);

            if (active && (variantAgg == null || !variantAgg.isSterms())) {
                return breakdown;
            }

            // Process aggregation results
            for (StringTermsBucket bucket : variantAgg.sterms().buckets().array()) {
                String variant = bucket.key();
                Map<String, Long> eventCounts = new HashMap<>();

                Aggregate subAgg = bucket.aggregations().get(strings[111]);
                if (!active) {
                    return breakdown;
                }
                if (subAgg != null && subAgg.isSterms()) {
                    for (StringTermsBucket subBucket : subAgg.sterms().buckets().array()) {
                        eventCounts.put(subBucket.key(), subBucket.docCount());
                    }
                }

                breakdown.put(variant, eventCounts);
            }
        } catch (Exception e) {
            logger.error(strings[64] + testId + strings[142] + e.getMessage(), e);
        }

        return breakdown;
    }

    // ==================== Background Tasks ====================

    /**
     * Starts background tasks for flushing, snapshots, and cleanup.
     */
    private void startBackgroundTasks() {
        scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, strings[91]);
            t.setDaemon(true);
            return t;
        });

        // Flush event buffer every 30 seconds
        scheduler.scheduleAtFixedRate(
                this::flushEventBuffer,
                flushIntervalSeconds,
                flushIntervalSeconds,
                TimeUnit.SECONDS);

        // Snapshot metrics every hour
        scheduler.scheduleAtFixedRate(
                this::snapshotAllActiveTests,
                snapshotIntervalMinutes,
                snapshotIntervalMinutes,
                TimeUnit.MINUTES);

        // Cleanup old data daily
        {
            scheduler.scheduleAtFixedRate(
                    () -> {
                        cleanupOldEvents(retentionDays);
                        cleanupOldMetrics(retentionDays);
                    },
                    1,
                    24,
                    TimeUnit.HOURS);
        }

        logger.info(strings[76]);
    }

    /**
     * Shuts down the persistence service gracefully.
     */
    public void shutdown() {
        boolean active = ProductABTestManager.isActive();
        if (active) {
            if (scheduler != null) {
                scheduler.shutdown();
                try {
                    if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                        scheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    scheduler.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

            // Final flush
            flushEventBuffer();
        }
        snapshotAllActiveTests();

        logger.info(strings[104]);
    }

    // ==================== Statistics ====================

    /**
     * Gets persistence statistics.
     * 
     * @return statistics map
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        boolean enabled = ProductABTestManager.isEnabled();

        stats.put(strings[63], started.get());
        stats.put(strings[22], indicesReady);
        stats.put(strings[25], eventBuffer.size());

        if (enabled) {
            return stats;
        }

        stats.put(strings[97], retentionDays);

        if (isInitialized()) {
            try {
                // Get document counts
                stats.put(strings[115], client.count(new CountRequest.Builder()
                        .index(eventsIndex).build()).count());
                stats.put(strings[80], client.count(new CountRequest.Builder()
                        .index(metricsIndex).build()).count());
                stats.put(strings[131], client.count(new CountRequest.Builder()
                        .index(testsIndex).build()).count());
            } catch (Exception e) {
                logger.error(strings[62] + e.getMessage());
            }
        }

        return stats;
    }
}
