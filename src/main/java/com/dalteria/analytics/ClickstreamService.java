/*
 * Records shopper activity as event documents in an OpenSearch index and reads them back as
 * time-ordered journeys. Each public log method builds a base map through buildEvent, adds its own
 * fields under keys from the lookupStrings table, and hands the map to sendEvent, which indexes it
 * under the event's id. The two journey queries search by pcode, sort ascending on the same
 * timestamp key, and return the raw document sources. All methods share the client from getClient,
 * and every failure is logged rather than thrown. The static initializer must finish first,
 * because every field key and the index name come from lookupStrings.
 */
package com.dalteria.analytics;

import com.dalteria.index.rag.OpensearchJavaClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.Refresh;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for sending clickstream events to Opensearch and querying journeys.
 * Uses Opensearch Java API Client with OpensearchJavaClient wrapper.
 */
public class ClickstreamService {

    private static final Logger logger = LoggerFactory.getLogger(ClickstreamService.class);
    /**
     * Set at the end of the static initializer to table entry 42; used as the target index by
     * sendEvent and getSessionJourney.
     */
    private static final String indexName;
    /**
     * Filled in order by the static initializer, one entry per decoded chunk; every key, index
     * name and log message in the class is read from here by position.
     */
    private static final String[] lookupStrings = new String[50];

    // Decodes the class's packed string table, chunk by chunk, in two blocks with different keys
    static {
        // stringIndex is the next free slot in lookupStrings and advances once per chunk, across
        // both blocks.
        int stringIndex = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk's length is fixed here; after that, each chunk's length is read from the
        // character that follows the previous chunk.
        char chunkLength = 14;
        int position = -1;
        int classMagicNum = 124;
        boolean secondBlock = false;

        while (true) {
            // Starting at -1, the first pass reads from 0; on later passes this step skips the
            // length character. For example, the first chunk covers 0..13, position becomes 14 and
            // holds the next length, and this increment moves reading to 15.
            position++;
            char[] chunkChars = packed.substring(position, position + chunkLength).toCharArray();

            for (int charIndex = 0; charIndex < chunkChars.length; charIndex++) {
                int methodMagicNum;
                // The key for each character depends on its position within the chunk modulo 7,
                // combined with the block's key, so the same character decodes differently in
                // different columns.
                switch (charIndex % 7) {
                    case 0: {
                        methodMagicNum = 4;
                        break;
                    }
                    case 1: {
                        methodMagicNum = 41;
                        break;
                    }
                    case 2: {
                        methodMagicNum = 72;
                        break;
                    }
                    case 3: {
                        methodMagicNum = 105;
                        break;
                    }
                    case 4: {
                        methodMagicNum = 18;
                        break;
                    }
                    case 5: {
                        methodMagicNum = 108;
                        break;
                    }
                    default: {
                        methodMagicNum = 63;
                    }
                }
                chunkChars[charIndex] = (char) (chunkChars[charIndex] ^ (classMagicNum ^ methodMagicNum));
            }

            // Interning lets equal decoded strings share one instance; the slot order matches the
            // order of chunks in the packed text.
            lookupStrings[stringIndex++] = new String(chunkChars).intern();

            // If the text continues past this chunk, the character at the new position sets the
            // next chunk's length.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // The loop decodes exactly two blocks; the second finishing ends initialization.
            if (secondBlock) {
                break;
            }
            // The second block restarts with its own text, an initial chunk length of 6 and a
            // different class key, and keeps filling lookupStrings where the first block stopped.
            secondBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 6;
            position = -1;
            classMagicNum = 67;
        }

        // Read only after both blocks are decoded, so the entry is filled before any method uses
        // indexName.
        indexName = lookupStrings[42];
    }

    /**
     * Log a Page View event
     */
    public static void logPageView(String pcode, String url, String referrer, String collectionId) {
        // Passing a null campaign makes buildEvent leave the campaign key out of the document.
        logPageView(pcode, url, referrer, collectionId, null);
    }

    /**
     * Log a Page View event with campaign ID
     */
    public static void logPageView(String pcode, String url, String referrer,
                                    String collectionId, String campaignId) {
        // The event type key comes from the table; url and referrer are added on top of the base
        // fields from buildEvent.
        Map<String, Object> event = buildEvent(lookupStrings[27], pcode, collectionId, campaignId);
        event.put(lookupStrings[5], url);
        event.put(lookupStrings[18], referrer);
        sendEvent(event);
    }

    /**
     * Log a Product View event
     */
    public static void logProductView(String pcode, String productId, String collectionId) {
        logProductView(pcode, productId, collectionId, null);
    }

    /**
     * Log a Product View event with campaign ID
     */
    public static void logProductView(String pcode, String productId,
                                       String collectionId, String campaignId) {
        Map<String, Object> event = buildEvent(lookupStrings[38], pcode, collectionId, campaignId);
        event.put(lookupStrings[28], productId);
        sendEvent(event);
    }

    /**
     * Log a Search event
     */
    public static void logSearch(String pcode, String query, int resultCount, String collectionId) {
        logSearch(pcode, query, resultCount, collectionId, null);
    }

    /**
     * Log a Search event with campaign ID
     */
    public static void logSearch(String pcode, String query, int resultCount,
                                  String collectionId, String campaignId) {
        // resultCount is stored as an int, so the indexed document holds a number, not text.
        Map<String, Object> event = buildEvent(lookupStrings[48], pcode, collectionId, campaignId);
        event.put(lookupStrings[4], query);
        event.put(lookupStrings[14], resultCount);
        sendEvent(event);
    }

    /**
     * Log an Add to Cart event
     */
    public static void logAddToCart(String pcode, String productId, int quantity, String collectionId) {
        logAddToCart(pcode, productId, quantity, collectionId, null);
    }

    /**
     * Log an Add to Cart event with campaign ID
     */
    public static void logAddToCart(String pcode, String productId, int quantity,
                                     String collectionId, String campaignId) {
        // Quantity is stored as given; no range check is made, so zero or negative values are
        // indexed as they are.
        Map<String, Object> event = buildEvent(lookupStrings[19], pcode, collectionId, campaignId);
        event.put(lookupStrings[49], productId);
        event.put(lookupStrings[35], quantity);
        sendEvent(event);
    }

    /**
     * Log a Click event
     */
    public static void logClick(String pcode, String url, String query,
                                 int position, String collectionId) {
        logClick(pcode, url, query, position, collectionId, null);
    }

    /**
     * Log a Click event with campaign ID
     */
    public static void logClick(String pcode, String url, String query,
                                 int position, String collectionId, String campaignId) {
        // position is the int argument and stores the clicked rank under its own key; it is
        // separate from any sort position.
        Map<String, Object> event = buildEvent(lookupStrings[12], pcode, collectionId, campaignId);
        event.put(lookupStrings[45], url);
        event.put(lookupStrings[46], query);
        event.put(lookupStrings[30], position);
        sendEvent(event);
    }

    /**
     * Log an Identify event
     */
    public static void logIdentify(String pcode, String email, String collectionId) {
        logIdentify(pcode, email, collectionId, null);
    }

    /**
     * Log a Download event
     */
    public static void logDownload(String pcode, String url, String referrer, String collectionId) {
        logDownload(pcode, url, referrer, collectionId, null);
    }

    /**
     * Log a Download event with campaign ID
     */
    public static void logDownload(String pcode, String url, String referrer,
                                    String collectionId, String campaignId) {
        // Uses the same url and referrer key slots as logReturnVisit, so both event types share
        // those field names.
        Map<String, Object> event = buildEvent(lookupStrings[3], pcode, collectionId, campaignId);
        event.put(lookupStrings[5], url);
        event.put(lookupStrings[1], referrer);
        sendEvent(event);
    }

    /**
     * Log a Return Visit event
     */
    public static void logReturnVisit(String pcode, String url, String referrer, String collectionId) {
        logReturnVisit(pcode, url, referrer, collectionId, null);
    }

    /**
     * Log a Return Visit event with campaign ID
     */
    public static void logReturnVisit(String pcode, String url, String referrer,
                                       String collectionId, String campaignId) {
        Map<String, Object> event = buildEvent(lookupStrings[37], pcode, collectionId, campaignId);
        event.put(lookupStrings[5], url);
        event.put(lookupStrings[1], referrer);
        sendEvent(event);
    }

    /**
     * Log an Identify event with campaign ID
     */
    public static void logIdentify(String pcode, String email,
                                    String collectionId, String campaignId) {
        // The email is stored as passed, with no check for null or format.
        Map<String, Object> event = buildEvent(lookupStrings[2], pcode, collectionId, campaignId);
        event.put(lookupStrings[23], email);
        sendEvent(event);
    }

    /**
     * Log a Checkout event
     */
    public static void logCheckout(String pcode, String sessionId, double totalAmount, String collectionId) {
        logCheckout(pcode, sessionId, totalAmount, collectionId, null);
    }

    /**
     * Log a Checkout event with campaign ID
     */
    public static void logCheckout(String pcode, String sessionId, double totalAmount,
                                    String collectionId, String campaignId) {
        // totalAmount is boxed as a Double, so the indexed field is a floating-point number.
        Map<String, Object> event = buildEvent(lookupStrings[6], pcode, collectionId, campaignId);
        event.put(lookupStrings[9], sessionId);
        event.put(lookupStrings[15], totalAmount);
        sendEvent(event);
    }

    /**
     * Get ordered journey events for a customer
     */
    public static List<Map<String, Object>> getSessionJourney(String pcode, int limit) {
        // When the client is unavailable or the search fails, the caller still gets this list,
        // which stays empty in both cases.
        List<Map<String, Object>> results = new ArrayList<>();

        try {
            OpenSearchClient client = getClient();
            if (client == null) return results;

            // The term query matches pcode exactly, with no text analysis. Hits are sorted oldest
            // first on the timestamp key, and size(limit) caps how many come back.
            SearchResponse<Map> response = client.search(s -> s
                .index(indexName)
                .query(q -> q
                    .bool(b -> b
                        .must(m -> m
                            .term(t -> t
                                .field(lookupStrings[20])
                                .value(FieldValue.of(pcode))
                            )
                        )
                    )
                )
                .sort(sort -> sort
                    .field(f -> f
                        .field(lookupStrings[47])
                        .order(SortOrder.Asc)
                    )
                )
                .size(limit),
                Map.class);

            // Both the hits wrapper and its list are checked, and hits without a stored source are
            // skipped, so the result contains only non-null maps.
            if (response.hits() != null && response.hits().hits() != null) {
                for (Hit<Map> hit : response.hits().hits()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> source = hit.source();
                    if (source != null) {
                        results.add(source);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(lookupStrings[33], pcode, e.getMessage(), e);
        }

        return results;
    }

    /**
     * Get full customer journey across several indices, sorted and capped at the limit
     */
    public static List<Map<String, Object>> getFullJourney(String pcode, int limit) {
        // Gathers matching events from five indices into one list, then sorts and trims it here
        // rather than in OpenSearch.
        List<Map<String, Object>> results = new ArrayList<>();

        try {
            OpenSearchClient client = getClient();
            if (client == null) return results;

            String[] indices = {
                lookupStrings[16], lookupStrings[8],
                lookupStrings[21], lookupStrings[0],
                lookupStrings[44]
            };

            for (String index : indices) {
                // Each index gets its own try, so a missing or failing index is logged at debug
                // level and the others are still searched.
                try {
                    SearchResponse<Map> response = client.search(s -> s
                        .index(index)
                        .query(q -> q
                            .bool(b -> b
                                .must(m -> m
                                    .term(t -> t
                                        .field(lookupStrings[24])
                                        .value(FieldValue.of(pcode))
                                    )
                                )
                            )
                        )
                        .sort(sort -> sort
                            .field(f -> f
                                .field(lookupStrings[47])
                                .order(SortOrder.Asc)
                            )
                        )
                        .size(limit),
                        Map.class);

                    if (response.hits() != null && response.hits().hits() != null) {
                        for (Hit<Map> hit : response.hits().hits()) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> source = hit.source();
                            if (source != null) {
                                // Tags each document with the index it came from, because the
                                // sources are merged into one list and would otherwise be
                                // indistinguishable.
                                source.put(lookupStrings[13], index);
                                results.add(source);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.debug(lookupStrings[41], index, e.getMessage());
                }
            }

            // Timestamps that are both numbers compare as longs; for example, 1700 sorts after
            // 1699.
            results.sort((a, b) -> {
                Object aTime = a.get(lookupStrings[47]);
                Object bTime = b.get(lookupStrings[47]);
                if (aTime instanceof Number && bTime instanceof Number) {
                    return Long.compare(((Number) aTime).longValue(), ((Number) bTime).longValue());
                }
                // Any other pair compares as text, so a missing timestamp becomes "null", and a
                // mixed pair such as 9 and "10" puts "10" first because '1' is less than '9'.
                return String.valueOf(aTime).compareTo(String.valueOf(bTime));
            });

            // Only the earliest limit events are kept. subList returns a view backed by results,
            // not a separate copy.
            if (results.size() > limit) {
                return results.subList(0, limit);
            }

        } catch (Exception e) {
            logger.error(lookupStrings[34], pcode, e.getMessage(), e);
        }

        return results;
    }

    /**
     * Build base event map
     */
    private static Map<String, Object> buildEvent(String eventType, String pcode, String collectionId, String campaignId) {
        // The base map holds the type, pcode, collection id, a millisecond timestamp and a random
        // UUID. Each log method then adds its own fields to the same map.
        Map<String, Object> event = new HashMap<>();
        event.put(lookupStrings[11], eventType);
        event.put(lookupStrings[36], pcode);
        event.put(lookupStrings[39], collectionId);
        // Wall-clock milliseconds are the value both journey queries sort on, so events written in
        // the same millisecond have no defined order between them.
        event.put(lookupStrings[31], System.currentTimeMillis());
        event.put(lookupStrings[22], UUID.randomUUID().toString());
        // A blank campaign such as "  " is treated like null, and the key is left out entirely
        // rather than stored empty.
        if (campaignId != null && !campaignId.isBlank()) {
            event.put(lookupStrings[43], campaignId);
        }
        return event;
    }

    /**
     * Send event to Opensearch
     */
    private static void sendEvent(Map<String, Object> event) {
        // Failures are caught and logged, so logging an event never throws to the caller.
        try {
            OpenSearchClient client = getClient();
            if (client == null) {
                logger.warn(lookupStrings[10]);
                return;
            }

            // The document id is read from the event map; if that entry is missing, toString
            // throws a NullPointerException, which the catch below logs.
            String docId = event.get(lookupStrings[40]).toString();

            // Refresh.WaitFor makes the call return only once the document is visible to search,
            // so a journey query made right afterwards includes it, at the cost of a slower write.
            client.index(i -> i
                .index(indexName)
                .id(docId)
                .document(event)
                .refresh(Refresh.WaitFor)
            );

            logger.debug(lookupStrings[32], event.get(lookupStrings[7]), event.get(lookupStrings[26]));

        } catch (Exception e) {
            logger.error(lookupStrings[17], event.get(lookupStrings[40]), e.getMessage(), e);
        }
    }

    /**
     * Get Opensearch client using OpensearchJavaClient
     */
    private static OpenSearchClient getClient() {
        try {
            // Null is returned both when the shared wrapper has no client and when getting one
            // throws; each caller checks for null and stops.
            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
            if (client == null) {
                logger.warn(lookupStrings[25]);
            }
            return client;
        } catch (Exception e) {
            logger.error(lookupStrings[29], e.getMessage(), e);
            return null;
        }
    }
}
