package com.dalteria.kg.query;

import com.dalteria.kg.model.DocumentContext;

import java.util.List;

/**
 * Individual recommended document.
 */
public record DocumentRecommendationService$DocumentRecommendation(
        String documentId,
        String documentUrl,
        String documentTitle,
        String documentType,
        String complexityLevel,
        double relevanceScore,
        String matchReason,
        List<String> matchedCriteria,
        String executiveSummary,
        List<String> topics) {

    /**
     * Create from DocumentContext with additional scoring info.
     */
    public static DocumentRecommendationService$DocumentRecommendation from(DocumentContext context, double score,
                                              String reason, List<String> criteria) {
        return new DocumentRecommendationService$DocumentRecommendation(
                context.documentId(),
                context.documentUrl(),
                context.documentTitle(),
                context.documentType(),
                context.complexityLevel(),
                score,
                reason,
                criteria,
                context.executiveSummary(),
                context.topics());
    }
}
