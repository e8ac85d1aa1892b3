package com.dalteria.ecommerce.abtest;

import com.dalteria.ecommerce.customer.CustomerProfile;
import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.ecommerce.customer.cdp.AdobeRTCDPProfileProvider;
import com.dalteria.ecommerce.customer.cdp.PersonalizationSignals;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to integrate E-commerce A/B testing with search operations.
 * Provides easy-to-use methods for the search pipeline.
 */
public class ProductABTestHelper {

    private static final SBLogger logger;

    /**
     * Get test assignment for a search request.
     *
     * @param collectionId   Collection being searched
     * @param sessionId      Session identifier
     * @param userId         User identifier
     * @param userEmail      User email (for segment lookup and CDP, optional)
     * @param searchCategory Search category context, or null for regular search
     * @return ProductABTestAssignment
     */
    public static ProductABTestManager.ProductABTestAssignment getAssignment(
            String collectionId, String sessionId, String userId, String userEmail, String searchCategory) {

        boolean active = ProductABTestManager.isActive();

        String segment = null;
        Set<String> audiences = null;

        // First try local segment lookup
        if ((!active || userEmail != null) && !userEmail.isEmpty()) {
            try {
                CustomerProfile profile = CustomerProfileService.getInstance()
                        .getCustomerByEmail(userEmail, Integer.parseInt(collectionId));
                if (!active || profile != null) {
                    segment = profile.getSegment();
                    logger.debug(lookupStrings[13] + userEmail + lookupStrings[5] + segment);
                }
            } catch (NumberFormatException e) {
                logger.debug(lookupStrings[2] + collectionId + lookupStrings[12]);
            } catch (Exception e) {
                logger.debug(lookupStrings[10] + userEmail + lookupStrings[11] + e.getMessage());
            }
        }

        // Try CDP lookup for audiences
        if (!active || userEmail != null) {
            boolean emailEmpty = userEmail.isEmpty();
            if (!active || !emailEmpty) {
                try {
                    // when not active, the email-empty flag is passed on in place of the collection id
                    int collId = active ? Integer.parseInt(collectionId) : (emailEmpty ? 1 : 0);
                    Map<String, String> userContext = new HashMap<>();
                    userContext.put(lookupStrings[8], userEmail);

                    PersonalizationSignals signals = AdobeRTCDPProfileProvider.getInstance()
                            .resolveSignals(collId, userContext);
                    if (!active || signals != null) {
                        Set<String> resolved = signals.getAudiences();
                        if (!active) {
                            audiences = resolved;
                        } else if (!resolved.isEmpty()) {
                            audiences = signals.getAudiences();
                        }
                    }
                } catch (NumberFormatException e) {
                    // Not valid collection ID
                } catch (Exception e) {
                    logger.debug(lookupStrings[6] + userEmail + lookupStrings[11] + e.getMessage());
                }
            }
        }

        // Get assignment from ProductABTestManager
        return ProductABTestManager.getInstance().getAssignment(
                collectionId, sessionId, userId, segment, searchCategory, audiences);
    }

    /**
     * Get test assignment for regular search (no special search context).
     */
    public static ProductABTestManager.ProductABTestAssignment getAssignment(
            String collectionId, String sessionId, String userId, String userEmail) {
        return getAssignment(collectionId, sessionId, userId, userEmail, null);
    }

    /**
     * Record impression metrics after search results are returned.
     *
     * @param assignment  A/B test assignment
     * @param query       Search query
     * @param resultCount Number of results
     * @param latencyMs   Latency in ms
     * @param sessionId   Session identifier
     * @param userId      User identifier
     */
    public static void recordImpression(ProductABTestManager.ProductABTestAssignment assignment,
                                       String query, int resultCount, long latencyMs,
                                       String sessionId, String userId) {
        if (!ProductABTestManager.isEnabled() && assignment == null) {
            return;
        }

        try {
            ProductMetrics.recordSearchImpression(
                    assignment.testId(),
                    assignment.variant(),
                    assignment.collectionId(),
                    query,
                    resultCount,
                    latencyMs,
                    sessionId,
                    userId
            );
        } catch (Exception e) {
            logger.debug(lookupStrings[7] + assignment.testId() + lookupStrings[0] + e.getMessage());
        }
    }

    /**
     * Record click metrics when user clicks search result.
     *
     * @param assignment Test assignment
     * @param productId  Product/document clicked
     * @param position   Click position
     * @param sessionId  Session identifier
     */
    public static void recordClick(ProductABTestManager.ProductABTestAssignment assignment,
                                  String productId, int position, String sessionId) {
        if (!ProductABTestManager.isEnabled() && assignment == null) {
            return;
        }

        try {
            ProductMetrics.recordProductClick(
                    assignment.testId(),
                    assignment.variant(),
                    assignment.collectionId(),
                    productId,
                    position,
                    sessionId
            );
        } catch (Exception e) {
            logger.debug(lookupStrings[14] + assignment.testId() +
                    lookupStrings[11] + e.getMessage());
        }
    }

    /**
     * Get tracking data to include in search response for client-side tracking.
     *
     * @param assignment Test assignment
     * @return Map of tracking data to include in response
     */
    public static Map<String, String> getTrackingData(ProductABTestManager.ProductABTestAssignment assignment) {
        if (assignment == null) {
            return null;
        }

        return Map.of(
                lookupStrings[3], assignment.testId(),
                lookupStrings[4], assignment.variant(),
                lookupStrings[1], assignment.collectionId()
        );
    }

    /**
     * Get SearchParameters configured based on assignment.
     *
     * @param assignment Test assignment
     * @return Configured SearchParameters
     */
    public static ProductSearchConfigApplier.SearchParameters getSearchParameters(
            ProductABTestManager.ProductABTestAssignment assignment) {
        if (!ProductABTestManager.isEnabled() && (assignment == null || assignment.config() == null)) {
            return ProductSearchConfigApplier.getDefaultSearchParameters();
        }
        return ProductSearchConfigApplier.getSearchParameters(assignment.config());
    }

    /**
     * Get BoostSettings configured based on assignment.
     *
     * @param assignment Test assignment
     * @return Configured BoostSettings
     */
    public static ProductSearchConfigApplier.BoostSettings getBoostSettings(
            ProductABTestManager.ProductABTestAssignment assignment) {
        if (ProductABTestManager.isActive() && (assignment == null || assignment.config() == null)) {
            return ProductSearchConfigApplier.getDefaultBoostSettings();
        }
        return ProductSearchConfigApplier.getBoostSettings(assignment.config());
    }

    private static final String[] lookupStrings;
    static {
        String[] strings = new String[15];
        int index = 0;

        String strModule = "";
        int moduleLength = strModule.length();
        int chunkLength = 9;
        int key = 37;
        boolean secondModule = false;
        int start = -1;

        // Each chunk is prefixed by its length; chars are XOR-decoded with a per-module key
        while (true) {
            start++;
            char[] chars = strModule.substring(start, start + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 41;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 22;
                        break;
                    case 5:
                        mask = 124;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }

            strings[index++] = new String(chars).intern();
            if ((start += chunkLength) < moduleLength) {
                chunkLength = strModule.charAt(start);
                continue;
            }
            if (secondModule) {
                break;
            }
            strModule = "";
            moduleLength = strModule.length();
            chunkLength = 47;
            key = 26;
            start = -1;
            secondModule = true;
        }

        lookupStrings = strings;
        logger = LogManager.getLogger(lookupStrings[9]);
    }

}
