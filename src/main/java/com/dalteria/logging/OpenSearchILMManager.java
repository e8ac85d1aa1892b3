/*
 * Manages OpenSearch log indices that share a configured name prefix: it installs an index
 * template, deletes indices whose trailing date is older than the global retention, reports index
 * counts and sizes, and can delete every matching index. All state is static: a client obtained
 * once and an initialized flag, both set by initialize(). The template, retention and stats
 * methods call initialize themselves on first use and return a neutral result if the client is
 * still unavailable. Keys, index patterns and log text come from a table built once in the static
 * initializer, and forceCleanup swaps the global retention around a call to applyRetentionPolicy.
 */
package com.dalteria.logging;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.indices.DeleteIndexRequest;
import org.opensearch.client.opensearch.indices.DeleteIndexResponse;
import org.opensearch.client.opensearch.indices.GetIndexRequest;
import org.opensearch.client.opensearch.indices.GetIndexResponse;
import org.opensearch.client.opensearch.indices.IndicesStatsRequest;
import org.opensearch.client.opensearch.indices.IndicesStatsResponse;
import org.opensearch.client.opensearch.indices.PutTemplateRequest;
import org.opensearch.client.opensearch.indices.PutTemplateResponse;

/**
 * OpenSearch Index Lifecycle Manager
 * 
 * Manages log index lifecycle and retention policies:
 * - Index template management
 * - Global retention policy application
 * - Index statistics and monitoring
 * - Manual cleanup operations
 */
public class OpenSearchILMManager {

    /**
     * Set only by initialize; volatile so that a thread reading it outside the synchronized
     * initialize sees the value another thread stored.
     */
    private static volatile OpenSearchClient openSearchClient;
    /**
     * Stays false if getting the client failed, so a later call to initialize tries again.
     */
    private static volatile boolean initialized;
    private static SBLogger logger;
    /**
     * Holds every key, index pattern and log fragment used below, indexed by position; it is
     * filled once when the class loads.
     */
    private static final String[] strings;

    static {
        // Decodes the packed string table
        String[] decoded = new String[41];
        // Counts the table entries written so far; the table has 41 slots.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first segment's length is taken from this char's numeric value; each later segment's
        // length is read from the char just before it in the packed text.
        char segmentLength = '@';
        int pos = -1;
        // Each char is XORed with this key combined with one of seven masks, and the key changes
        // for the second block.
        int key = 75;
        boolean secondBlock = false;
        while (true) {
            pos++;
            // pos first skips the length char and then marks where the segment starts.
            String segment = packed.substring(pos, pos + segmentLength);
            char[] chars = segment.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 88;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                // XOR is its own inverse, so applying the same key and mask to a char restores the
                // value it was packed from.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            // If chars remain, the char at pos gives the next segment's length and the loop goes
            // on inside the same block.
            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            // Only two blocks are read, so the loop ends once the second block is used up.
            if (secondBlock) {
                break;
            }
            // Resets the position, length char and key so that the second block is read in the
            // same way.
            secondBlock = true;
            packed = "";
            packedLength = packed.length();
            segmentLength = '/';
            pos = -1;
            key = 96;
        }
        strings = decoded;
        openSearchClient = null;
        initialized = false;
        logger = LogManager.getLogger(strings[5]);
    }

    /**
     * The class offers only static methods, so no instances are made.
     */
    private OpenSearchILMManager() {
    }

    /**
     * Initialize the ILM manager with OpenSearch client
     */
    public static synchronized void initialize() {
        // Synchronized, so concurrent first callers run this setup only once, and later calls
        // return here.
        if (initialized) {
            return;
        }
        try {
            openSearchClient = OpensearchJavaClient.getInstance().getClient();
            initialized = true;
            logger.info(strings[39]);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers find out about the failure only
            // through isInitialized.
            logger.error(strings[34] + e.getMessage());
        }
    }

    public static boolean isInitialized() {
        // Both checks are needed: initialized is true only after a client was assigned, and the
        // null test guards against a client getter that returns null.
        return initialized && openSearchClient != null;
    }

    /**
     * Create index template for log indices
     * 
     * @return true if template created successfully, false otherwise
     */
    public static boolean createLogIndexTemplate() {
        // Tries to connect once and, if that fails, returns false without sending any request.
        if (!isInitialized()) {
            initialize();
            if (!isInitialized()) {
                return false;
            }
        }

        try {
            String prefix = LogDestinationConfig.getOpenSearchIndexPrefix();
            // The template is named from the prefix, so each prefix gets its own template and
            // putting it again replaces the one with the same name.
            String templateName = prefix + strings[11];

            // Template settings
            Map<String, JsonData> indexSettings = new LinkedHashMap<>();
            // A LinkedHashMap keeps the settings in the order they were put.
            indexSettings.put(strings[40], JsonData.of(""));
            indexSettings.put(strings[37], JsonData.of(""));
            indexSettings.put(strings[23], JsonData.of(strings[4]));

            // The template applies to indices matching the prefix pattern and maps five fields:
            // one date, three keyword fields and one text field.
            PutTemplateRequest request = PutTemplateRequest.of(t -> t
                    .name(templateName)
                    .indexPatterns(prefix + strings[2])
                    .settings(indexSettings)
                    .mappings(m -> m
                            .properties(strings[13], p -> p.date(dp -> dp))
                            .properties(strings[22], p -> p.keyword(k -> k))
                            .properties(strings[17], p -> p.keyword(k -> k))
                            .properties(strings[16], p -> p.text(ts -> ts))
                            .properties(strings[32], p -> p.keyword(k -> k))
                    )
            );

            // Any transport or server error lands in the catch below and yields false.
            PutTemplateResponse response = openSearchClient.indices().putTemplate(request);

            logger.info(strings[3] + templateName + strings[14] + response.acknowledged() + "");
            // A request that completes but is not acknowledged also returns false.
            return response.acknowledged();

        } catch (Exception e) {
            logger.error(strings[9] + e.getMessage());
            return false;
        }
    }

    /**
     * Apply global retention policy to delete old log indices
     * Deletes indices older than the configured retention period
     * 
     * @return Number of indices deleted
     */
    public static int applyRetentionPolicy() {
        if (!isInitialized()) {
            initialize();
            if (!isInitialized()) {
                return 0;
            }
        }

        // A zero or negative day count turns deletion off, so nothing is fetched or deleted.
        int days = LogDestinationConfig.getGlobalRetention().getDays();

        if (days <= 0) {
            logger.info(strings[20]);
            return 0;
        }

        String prefix = LogDestinationConfig.getOpenSearchIndexPrefix();
        int deletedCount = 0;

        try {
            // Get all indices matching the pattern
            GetIndexRequest request = GetIndexRequest.of(g -> g
                    .index(prefix + strings[2])
            );

            // Lists every index that matches the prefix pattern; the key set of the result holds
            // the index names.
            GetIndexResponse response = openSearchClient.indices().get(request);

            // Calculate cutoff date
            LocalDate cutoffDate = LocalDate.now().minusDays(days);
            // ISO_LOCAL_DATE expects a four-digit year, then month and day.
            DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE;

            // Delete indices older than retention period
            for (String indexName : response.result().keySet()) {
                // Extract date parts from the end of the index name
                String[] parts = indexName.split("");
                // Names that split into fewer than three parts are skipped, since they can hold no
                // year, month and day.
                if (parts.length >= 3) {
                    // The last three parts of the name are joined and parsed as the index date.
                    String dateStr = parts[parts.length - 3] + "" + 
                            parts[parts.length - 2] + "" + 
                            parts[parts.length - 1];

                    try {
                        // A name whose last parts are not a valid date throws here and is skipped
                        // by the catch below.
                        LocalDate indexDate = LocalDate.parse(dateStr, formatter);

                        // isBefore is strict: with days = 7, an index dated 8 days ago is deleted
                        // and one dated exactly 7 days ago is kept.
                        if (indexDate.isBefore(cutoffDate)) {
                            // Delete this index
                            DeleteIndexRequest deleteRequest = DeleteIndexRequest.of(d -> d
                                    .index(indexName)
                            );

                            DeleteIndexResponse deleteResponse = openSearchClient.indices().delete(deleteRequest);

                            // Only acknowledged deletes are counted, so the result can be lower
                            // than the number of requests sent.
                            if (deleteResponse.acknowledged()) {
                                deletedCount++;
                                logger.info(strings[25] + indexName);
                            }
                        }
                    } catch (DateTimeParseException e) {
                        // Skip indices that don't match date pattern
                        continue;
                    }
                }
            }

            logger.info(strings[18] + deletedCount + strings[36] + days + strings[35]);

        } catch (Exception e) {
            logger.error(strings[21] + e.getMessage());
        }

        // Any other error stops the loop, and the deletes done before it are still returned.
        return deletedCount;
    }

    /**
     * Get statistics for all log indices
     * Returns index count, document count, and size information
     * 
     * @return Map with index statistics
     */
    public static Map<String, Object> getIndexStats() {
        // Insertion order is kept, so the entries appear in the order they were added.
        Map<String, Object> stats = new LinkedHashMap<>();

        if (!isInitialized()) {
            initialize();
            if (!isInitialized()) {
                // When no client is available the map holds just these two entries.
                stats.put(strings[15], false);
                stats.put(strings[28], strings[0]);
                return stats;
            }
        }

        try {
            String prefix = LogDestinationConfig.getOpenSearchIndexPrefix();

            GetIndexRequest request = GetIndexRequest.of(g -> g
                    .index(prefix + strings[24])
            );

            GetIndexResponse response = openSearchClient.indices().get(request);

            // Each entry is added only after the calls before it have worked, so on an error the
            // map returned holds the entries made so far plus the error message.
            stats.put(strings[26], true);
            stats.put(strings[27], prefix);
            // Counts the indices returned by the first pattern lookup.
            stats.put(strings[19], response.result().size());

            // Get document counts and sizes
            IndicesStatsRequest statsRequest = IndicesStatsRequest.of(s -> s
                    .index(prefix + strings[2])
            );

            // primaries() covers primary shards only, so replica copies add nothing to the
            // document count or size.
            IndicesStatsResponse statsResponse = openSearchClient.indices().stats(statsRequest);

            // Aggregate stats
            if (statsResponse.all() != null && statsResponse.all().primaries() != null) {
                // Stays 0 when the docs section is absent; the size entry is skipped entirely when
                // store is absent.
                long totalDocs = 0;
                if (statsResponse.all().primaries().docs() != null) {
                    totalDocs = statsResponse.all().primaries().docs().count();
                }
                if (statsResponse.all().primaries().store() != null) {
                    stats.put(strings[7], statsResponse.all().primaries().store().size());
                }
                stats.put(strings[30], totalDocs);
            }

            // Index count per name part between prefix and date suffix
            Map<String, Integer> indicesByDate = new LinkedHashMap<>();
            for (String indexName : response.result().keySet()) {
                String datePart = extractIndexDate(indexName, prefix);
                // merge adds 1 per index, so each distinct name part maps to how many indices
                // share it.
                indicesByDate.merge(datePart, 1, Integer::sum);
            }

            stats.put(strings[6], indicesByDate);

            // Add retention policy info
            stats.put(strings[38], LogDestinationConfig.getGlobalRetention().getDays());
            // Reports both the day count and the display name of the retention in effect when this
            // call runs.
            stats.put(strings[31], LogDestinationConfig.getGlobalRetention().getDisplayName());

        } catch (Exception e) {
            // Stores only the message, and returns the partial map instead of throwing.
            stats.put(strings[1], e.getMessage());
        }

        return stats;
    }

    /**
     * Extract the part of the index name between the prefix and the
     * trailing 11-character date suffix
     */
    private static String extractIndexDate(String indexName, String prefix) {
        // Names without the prefix are grouped under one fixed key.
        if (!indexName.startsWith(prefix + "")) {
            return strings[33];
        }
        // Drops the prefix and the one char after it.
        String datePart = indexName.substring(prefix.length() + 1);
        if (datePart.length() > 10) {
            // Removes the last 11 chars: a remainder 14 chars long keeps its first 3, while one of
            // 10 chars or fewer is returned whole.
            datePart = datePart.substring(0, datePart.length() - 11);
        }
        return datePart;
    }

    /**
     * Delete all log indices matching prefix
     * DANGEROUS: irreversible
     * 
     * @param confirm Must match the expected confirmation value to proceed
     * @return true if the deletion was acknowledged, false otherwise
     */
    public static boolean deleteAllLogIndices(String confirm) {
        // The confirmation string must equal a fixed table value exactly; null or any other text
        // is refused before any request is made.
        if (!strings[29].equals(confirm)) {
            logger.error(strings[12]);
            return false;
        }

        // Unlike the template, retention and stats methods, this does not call initialize, so it
        // returns false until some other call has set up the client.
        if (!isInitialized()) {
            return false;
        }

        try {
            String prefix = LogDestinationConfig.getOpenSearchIndexPrefix();
            DeleteIndexRequest request = DeleteIndexRequest.of(d -> d
                    .index(prefix + strings[2])
            );

            // One request deletes every index matching the prefix pattern at once.
            DeleteIndexResponse response = openSearchClient.indices().delete(request);

            logger.info(strings[8] + response.acknowledged());
            return response.acknowledged();

        } catch (Exception e) {
            logger.error(strings[10] + e.getMessage());
            return false;
        }
    }

    /**
     * Force immediate cleanup of old indices
     * 
     * @param days Number of days to retain; used only if a retention policy with that many days exists
     * @return Number of indices deleted
     */
    public static int forceCleanup(int days) {
        // Also skips initialize, so it returns 0 until the client is set up.
        if (!isInitialized()) {
            return 0;
        }

        // Temporarily set custom retention
        LogDestinationConfig.RetentionPolicy originalPolicy = 
                LogDestinationConfig.getGlobalRetention();

        // The global retention is changed only for this call, and finally restores it even when
        // applyRetentionPolicy throws.
        try {
            // Find matching retention policy for days
            for (LogDestinationConfig.RetentionPolicy policy : LogDestinationConfig.RetentionPolicy.values()) {
                // If no policy has exactly this many days, the current policy stays and its own
                // day count is used.
                if (policy.getDays() == days) {
                    LogDestinationConfig.setGlobalRetention(policy);
                    break;
                }
            }

            // Apply retention
            return applyRetentionPolicy();

        } finally {
            // Restore original policy
            LogDestinationConfig.setGlobalRetention(originalPolicy);
        }
    }
}
