package com.dalteria.kg.query;

/**
 * Options for context enhancement.
 */
public record ContextAwareRAG$EnhancementOptions(
        boolean expandContext,
        boolean includeRelatedEntities,
        boolean includeEntityFacts,
        int relatedEntityLimit,
        int maxFacts,
        double minConfidence) {

    /**
     * Default options with full enhancement.
     */
    public static ContextAwareRAG$EnhancementOptions defaults() {
        return new ContextAwareRAG$EnhancementOptions(true, true, true, 5, 10, 0.7);
    }

    /**
     * Minimal enhancement (chunks only).
     */
    public static ContextAwareRAG$EnhancementOptions minimal() {
        return new ContextAwareRAG$EnhancementOptions(false, false, false, 0, 5, 0.8);
    }
}
