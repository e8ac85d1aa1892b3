package com.dalteria.kg.conversation.model;

import java.util.List;

/**
 * Result of query classification with additional context.
 *
 * @param queryType       The primary classification
 * @param confidence      Confidence score
 * @param isTopicShift    Whether this appears to be a topic change
 * @param extractedEntityMentions Entity-like phrases found in query
 * @param normalizedQuery Cleaned/normalized version of the query
 */
public record QueryClassification(
    QueryType queryType,
    double confidence,
    boolean isTopicShift,
    List<String> extractedEntityMentions,
    String normalizedQuery
) {
    /**
     * Creates a simple classification with no extra context.
     */
    public static QueryClassification of(QueryType type) {
        return new QueryClassification(type, 1.0, false, List.of(), null);
    }

    /**
     * Creates a classification with confidence score.
     */
    public static QueryClassification of(QueryType type, double confidence) {
        return new QueryClassification(type, confidence, false, List.of(), null);
    }

    /**
     * Creates a classification with extracted entities.
     */
    public static QueryClassification of(QueryType type, double confidence, List<String> entities) {
        return new QueryClassification(type, confidence, false, entities, null);
    }

    /**
     * Checks if this classification is confident enough to use.
     *
     * @return true if confidence is at or above threshold
     */
    public boolean isConfident() {
        return confidence >= 0.7;
    }

    /**
     * Checks if this query should be treated as a continuation.
     *
     * @return true if continuation detected or no topic shift
     */
    public boolean isContinuation() {
        return queryType == QueryType.CONTINUATION || !isTopicShift;
    }
}
