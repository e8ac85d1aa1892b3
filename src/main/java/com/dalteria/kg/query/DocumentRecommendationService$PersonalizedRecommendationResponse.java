package com.dalteria.kg.query;

import java.util.List;

/**
 * Personalized recommendations response.
 */
public record DocumentRecommendationService$PersonalizedRecommendationResponse(
        List<DocumentRecommendationService$DocumentRecommendation> recommendations,
        String journeyStage,
        DocumentRecommendationService$DocumentStrategyType strategy,
        String explanation) {
}
