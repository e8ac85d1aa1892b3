package com.dalteria.analytics;

import com.dalteria.index.rag.OpensearchJavaClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs recommendation impressions and click events to OpenSearch.
 */
public class RecommendationEventLogger {

    private static final Logger logger;
    
    private static final String CONSTANT_VALUE;

    private static final String[] STRINGS;

    // Decodes the masked string table when the class is loaded
    static {
        String[] table = new String[56];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0010';
        int offset = -1;
        decode: while (true) {
            int key = 120;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 50;
                            break;
                        case 1:
                            mask = 115;
                            break;
                        case 2:
                            mask = 59;
                            break;
                        case 3:
                            mask = 112;
                            break;
                        case 4:
                            mask = 39;
                            break;
                        case 5:
                            mask = 101;
                            break;
                        default:
                            mask = 41;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        table[count++] = decoded;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        break decode;
                    default:
                        table[count++] = decoded;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            continue decode;
                        }
                        packed = "";
                        packedLength = ""
                                .length();
                        chunkLength = '\u000b';
                        offset = -1;
                        break;
                }
                key = 124;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
        STRINGS = table;
        CONSTANT_VALUE = STRINGS[3];
        logger = LoggerFactory.getLogger(RecommendationEventLogger.class);
    }

    /**
     * Log when recommendations are shown to a user
     * 
     * @param sessionId User's session identifier
     * @param recommendationId The document/product ID being recommended
     * @param position Position in the recommendation list (1-based)
     * @param recommendationType Type of recommendation
     * @param collections Which collections the recommendation came from
     * @param query The search query (if applicable)
     * @param url URL where recommendation was shown
     */
    public static void logImpression(String sessionId, String recommendationId, int position, 
                                     String recommendationType, List<String> collections,
                                     String query, String url) {
        logImpression(sessionId, recommendationId, position, recommendationType, collections, query, url, null, null, null, null);
    }
    
    /**
     * Log when recommendations are shown to a user with A/B test tracking
     */
    public static void logImpression(String sessionId, String recommendationId, int position, 
                                     String recommendationType, List<String> collections,
                                     String query, String url,
                                     String abTestId, String abTestVariant, String abTestType) {
        logImpression(sessionId, recommendationId, position, recommendationType, collections, query, url, 
                      abTestId, abTestVariant, abTestType, null);
    }
    
    /**
     * Log when recommendations are shown to a user with A/B test tracking and campaign context
     */
    public static void logImpression(String sessionId, String recommendationId, int position, 
                                     String recommendationType, List<String> collections,
                                     String query, String url,
                                     String abTestId, String abTestVariant, String abTestType,
                                     String campaignId) {
        try {
            Map<String, Object> event = buildEvent(sessionId, recommendationId, position, recommendationType, 
                                                   collections, query, url,
                                                   abTestId, abTestVariant, abTestType, campaignId);
            event.put(STRINGS[33], STRINGS[13]);
            
            indexEvent(event);
            logger.debug(STRINGS[38], sessionId, position);
            
        } catch (Exception e) {
            logger.error(STRINGS[27], e);
        }
    }

    /**
     * Log when a user clicks on a recommended document
     * 
     * @param sessionId User's session identifier
     * @param recommendationId The document/product ID that was clicked
     * @param position Position in the recommendation list (1-based)
     * @param recommendationType Type of recommendation
     * @param collections Which collections the recommendation came from
     * @param query The search query (if applicable)
     * @param url URL where recommendation was clicked
     */
    public static void logClick(String sessionId, String recommendationId, int position,
                                String recommendationType, List<String> collections,
                                String query, String url) {
        logClick(sessionId, recommendationId, position, recommendationType, collections, query, url, null, null, null, null);
    }
    
    /**
     * Log when a user clicks on a recommended document with A/B test tracking
     */
    public static void logClick(String sessionId, String recommendationId, int position,
                                String recommendationType, List<String> collections,
                                String query, String url,
                                String abTestId, String abTestVariant, String abTestType) {
        logClick(sessionId, recommendationId, position, recommendationType, collections, query, url,
                 abTestId, abTestVariant, abTestType, null);
    }
    
    /**
     * Log when a user clicks on a recommended document with A/B test tracking and campaign context
     */
    public static void logClick(String sessionId, String recommendationId, int position,
                                String recommendationType, List<String> collections,
                                String query, String url,
                                String abTestId, String abTestVariant, String abTestType,
                                String campaignId) {
        try {
            Map<String, Object> event = buildEvent(sessionId, recommendationId, position, recommendationType, 
                                                   collections, query, url,
                                                   abTestId, abTestVariant, abTestType, campaignId);
            event.put(STRINGS[33], STRINGS[47]);
            
            indexEvent(event);
            logger.debug(STRINGS[42], sessionId, position);
            
        } catch (Exception e) {
            logger.error(STRINGS[55], e);
        }
    }

    /**
     * Log when session ends - captures session duration
     * 
     * @param sessionId User's session identifier
     * @param durationSeconds How long the session lasted in seconds
     * @param hadRecommendations Whether recommendations were shown during session
     * @param collections Which collections were used in this session
     */
    public static void logSessionDuration(String sessionId, long durationSeconds, 
                                          boolean hadRecommendations, List<String> collections) {
        try {
            Map<String, Object> event = new HashMap<>();
            event.put(STRINGS[30], STRINGS[18]);
            event.put(STRINGS[29], STRINGS[54]);
            event.put(STRINGS[39], sessionId);
            event.put(STRINGS[10], durationSeconds);
            event.put(STRINGS[50], hadRecommendations);
            event.put(STRINGS[16], (collections != null && !collections.isEmpty()) 
                      ? collections.get(0) : null);
            event.put(STRINGS[35], System.currentTimeMillis());
            event.put(STRINGS[28], UUID.randomUUID().toString());
            
            indexEvent(event);
            logger.debug(STRINGS[11], sessionId, durationSeconds);
            
        } catch (Exception e) {
            logger.error(STRINGS[44], e);
        }
    }

    /**
     * Build the base event map with common fields
     */
    private static Map<String, Object> buildEvent(String sessionId, String recommendationId, int position,
                                                  String recommendationType, List<String> collections,
                                                  String query, String url,
                                                  String abTestId, String abTestVariant, String abTestType,
                                                  String campaignId) {
        Map<String, Object> event = new HashMap<>();
        
        event.put(STRINGS[17], STRINGS[53]);
        
        // Session identifier is stored under two keys
        event.put(STRINGS[4], sessionId);
        event.put(STRINGS[14], sessionId);
        
        // Recommendation details
        event.put(STRINGS[0], recommendationId);
        event.put(STRINGS[8], position);
        event.put(STRINGS[37], recommendationType);
        event.put(STRINGS[49], collections != null && !collections.isEmpty() ? collections.get(0) : null);
        
        // Context
        event.put(STRINGS[45], query);
        event.put(STRINGS[34], url);
        
        // Metadata
        event.put(STRINGS[1], System.currentTimeMillis());
        event.put(STRINGS[2], UUID.randomUUID().toString());
        
        // A/B test tracking (optional)
        if (abTestId != null) {
            event.put(STRINGS[25], abTestId);
            event.put(STRINGS[21], abTestVariant);
            event.put(STRINGS[15], abTestType);
        }
        
        // Campaign context (optional)
        if (campaignId != null && !campaignId.isBlank()) {
            event.put(STRINGS[43], campaignId);
        }
        
        return event;
    }

    /**
     * Index the event to OpenSearch
     */
    private static void indexEvent(Map<String, Object> event) {
        try {
            OpenSearchClient client = getClient3();
            if (client == null) {
                logger.warn(STRINGS[5]);
                return;
            }
            
            String eventId = event.get(STRINGS[28]).toString();
            
            client.index(b -> b
                .index(STRINGS[52])
                .id(eventId)
                .document(event)
            );
            
            logger.debug(STRINGS[51], eventId);
            
        } catch (Exception e) {
            logger.error(STRINGS[31], e);
        }
    }

    /**
     * Get OpenSearch client
     */
    private static OpenSearchClient getClient3() {
        try {
            return OpensearchJavaClient.getInstance().getClient();
        } catch (Exception e) {
            logger.error(STRINGS[7], e.getMessage());
            return null;
        }
    }

    /**
     * Log multiple impressions, one per recommendation
     */
    public static void logMultipleImpressions(String sessionId, List<String> recommendationIds,
                                              String recommendationType, List<String> collections,
                                              String query, String url) {
        logMultipleImpressions(sessionId, recommendationIds, recommendationType, collections, query, url, null, null, null, null);
    }
    
    /**
     * Log multiple impressions with A/B test tracking
     */
    public static void logMultipleImpressions(String sessionId, List<String> recommendationIds,
                                              String recommendationType, List<String> collections,
                                              String query, String url,
                                              String abTestId, String abTestVariant, String abTestType) {
        logMultipleImpressions(sessionId, recommendationIds, recommendationType, collections, query, url, 
                              abTestId, abTestVariant, abTestType, null);
    }
    
    /**
     * Log multiple impressions with A/B test tracking and campaign context
     */
    public static void logMultipleImpressions(String sessionId, List<String> recommendationIds,
                                              String recommendationType, List<String> collections,
                                              String query, String url,
                                              String abTestId, String abTestVariant, String abTestType,
                                              String campaignId) {
        for (int i = 0; i < recommendationIds.size(); i++) {
            logImpression(sessionId, recommendationIds.get(i), i + 1, recommendationType, collections, 
                        query, url, abTestId, abTestVariant, abTestType, campaignId);
        }
    }
    
    /**
     * Quick test method to verify indexing works
     */
    public static void testIndexing() {
        try {
            logger.info(STRINGS[36]);
            
            // Test impression
            logImpression(STRINGS[46], STRINGS[48], 1, STRINGS[12], 
                         List.of(STRINGS[23]), STRINGS[20], STRINGS[19]);
            
            // Test click
            logClick(STRINGS[9], STRINGS[26], 1, STRINGS[40], 
                    List.of(STRINGS[32]), STRINGS[6], STRINGS[41]);
            
            // Test session duration
            logSessionDuration(STRINGS[9], 120L, true, List.of(STRINGS[32]));
            
            logger.info(STRINGS[22]);
            
        } catch (Exception e) {
            logger.error(STRINGS[24], e);
        }
    }
}
