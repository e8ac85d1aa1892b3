/*
 * Stores A/B test records as JSON documents in one search index through the shared SearchClient.
 * The test id is the document id, so a later write replaces the earlier one. Every write first
 * passes through isInitialized, which lazily checks for or creates the index and caches success.
 * persistTestConfig writes a fresh document, while updateTestCompletion reads the stored one,
 * copies it and adds the outcome fields before writing it back.
 */
package com.dalteria.searchai.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the configurations and outcomes of A/B tests in a search index, so that they outlive restarts; a test's
 * document is keyed by its id.
 */
public class ABTestMetricsPersistenceService {

    static final String INDEX = "dalteria_abtests";
    private static final SBLogger logger = LogManager.getLogger(ABTestMetricsPersistenceService.class.getName());
    private static final ABTestMetricsPersistenceService instance = new ABTestMetricsPersistenceService();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Only ever changes to true; a failed check leaves it false so the next call tries again.
     */
    private volatile boolean initialized;

    public static ABTestMetricsPersistenceService getInstance() {
        return instance;
    }

    /** Whether the index is reachable, creating it on first use. */
    public synchronized boolean isInitialized() {
        // Synchronized so concurrent first callers do not both try to create the index; once true,
        // later calls return without contacting the client.
        if (!initialized) {
            try {
                SearchClient client = SearchClientFactory.getClient();
                // A null client, or a missing index whose creation returns false, leaves
                // initialized false without logging; only a RuntimeException is logged.
                initialized = client != null && (client.hasIndex(INDEX)
                        || client.createIndex(INDEX, org.opensearch.common.settings.Settings.builder(), "{}"));
            } catch (RuntimeException e) {
                logger.warn("A/B test index unavailable: " + e.getMessage());
            }
        }
        return initialized;
    }

    public boolean persistTestConfig(String testId, String testType, String name, String description,
            int collectionId, int variantCollectionId, String status, int trafficPercent,
            Map<String, Object> controlConfig, Map<String, Object> variantConfig) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("testId", testId);
        doc.put("testType", testType);
        doc.put("name", name);
        doc.put("description", description);
        doc.put("collectionId", collectionId);
        doc.put("variantCollectionId", variantCollectionId);
        doc.put("status", status);
        doc.put("trafficPercent", trafficPercent);
        doc.put("controlConfig", controlConfig);
        doc.put("variantConfig", variantConfig);
        // createdAt is set on every call, so persisting the config again for the same id
        // overwrites both the fields and the creation time.
        doc.put("createdAt", System.currentTimeMillis());
        return write(testId, doc);
    }

    /** Marks a stored test finished with its winner and improvement; false when it was never stored. */
    public boolean updateTestCompletion(String testId, String status, String winner, double improvement) {
        if (!isInitialized()) {
            return false;
        }
        Map<String, Object> doc;
        try {
            doc = SearchClientFactory.getClient().getDocument(INDEX, testId);
        } catch (IOException e) {
            logger.warn("A/B test " + testId + " could not be read: " + e.getMessage());
            return false;
        }
        // A missing document is not created here, so completion only applies to tests that were
        // already persisted.
        if (doc == null) {
            return false;
        }
        // Copies the fetched map before adding fields, so the map returned by getDocument is left
        // as it was and insertion order is kept.
        doc = new LinkedHashMap<>(doc);
        doc.put("status", status);
        doc.put("winner", winner);
        doc.put("improvement", improvement);
        doc.put("completedAt", System.currentTimeMillis());
        return write(testId, doc);
    }

    /**
     * Shared write path: returns false when the index is unavailable, and otherwise passes on the
     * client's result.
     */
    private boolean write(String testId, Map<String, Object> doc) {
        if (!isInitialized()) {
            return false;
        }
        try {
            return SearchClientFactory.getClient().indexDocument(INDEX, testId, MAPPER.writeValueAsString(doc));
        } catch (JsonProcessingException e) {
            // A map that Jackson cannot serialize is thrown as a caller error, not reported as
            // false like the other failures.
            throw new IllegalArgumentException("A/B test " + testId + " is not serialisable", e);
        }
    }
}
