package com.dalteria.kg.conversation.model;

import java.util.Map;

/**
 * Resolved entity from a query.
 *
 * @param mention       The text mention found in the query
 * @param entityId      The resolved entity's ID
 * @param entityName    Human-readable entity name
 * @param entityType    Entity type
 * @param confidence    Resolution confidence
 * @param method        How the entity was resolved
 * @param properties    Key properties of the entity
 * @param sourceUrl     Source document URL for provenance
 */
public record ResolvedEntity(
    String mention,
    String entityId,
    String entityName,
    String entityType,
    double confidence,
    ResolutionMethod method,
    Map<String, Object> properties,
    String sourceUrl
) {
    /**
     * Creates a resolved entity without source URL.
     */
    public static ResolvedEntity of(String mention, String entityId, String entityName, String entityType) {
        return new ResolvedEntity(
            mention, entityId, entityName, entityType,
            1.0, ResolutionMethod.EXACT_MATCH, Map.of(), null);
    }

    /**
     * Creates a resolved entity with source URL.
     */
    public static ResolvedEntity of(String mention, String entityId, String entityName, String entityType, String sourceUrl) {
        return new ResolvedEntity(
            mention, entityId, entityName, entityType,
            1.0, ResolutionMethod.EXACT_MATCH, Map.of(), sourceUrl);
    }

    /**
     * Creates a resolved entity from coreference.
     */
    public static ResolvedEntity fromCoreference(String mention, String entityId, String entityName,
                                                  String entityType, double confidence) {
        return new ResolvedEntity(
            mention, entityId, entityName, entityType,
            confidence, ResolutionMethod.COREFERENCE, Map.of(), null);
    }

    /**
     * Checks if resolution confidence is sufficient.
     */
    public boolean isConfident() {
        return confidence >= 0.6;
    }

    /**
     * Checks if this was from coreference resolution.
     */
    public boolean isFromCoreference() {
        return method == ResolutionMethod.COREFERENCE ||
               method == ResolutionMethod.CONTEXT_CARRYOVER;
    }
}
