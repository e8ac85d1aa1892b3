package com.dalteria.kg.query;

import java.util.List;

/**
 * Result of document recommendations.
 */
public record DocumentRecommendationService$RecommendationResult(
        List<DocumentRecommendationService$DocumentRecommendation> recommendations,
        int total,
        String query,
        String filterType,
        String filterValue) {
}
