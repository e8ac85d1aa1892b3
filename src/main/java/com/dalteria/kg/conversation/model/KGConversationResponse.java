package com.dalteria.kg.conversation.model;

import java.util.List;
import java.util.Map;

/**
 * Response from KG-enhanced conversation search.
 *
 * <p>This record carries the generated response together with Knowledge Graph
 * data including facts extracted, entities resolved, and metadata about the
 * retrieval.
 *
 * @param response Generated natural language answer
 * @param sources Documents used to generate the response
 * @param facts KG facts extracted and used in the response
 * @param entities Entities that were resolved from the query
 * @param queryType Type of query that was analyzed
 * @param confidence Overall confidence in the KG enhancement
 * @param metadata Additional metadata about the KG enhancement
 */
public record KGConversationResponse(
    String response,
    List<Source> sources,
    List<RetrievalResult.KGFact> facts,
    List<ResolvedEntity> entities,
    QueryType queryType,
    double confidence,
    Map<String, Object> metadata
) {

    /**
     * Represents a source document used in the response.
     *
     * @param url Document URL
     * @param title Document title
     * @param snippet Text excerpt from the document
     * @param index Citation index
     */
    public record Source(
        String url,
        String title,
        String snippet,
        int index
    ) {}

    /**
     * Creates a basic response without KG enhancement.
     *
     * @param response Generated answer
     * @param sources Source documents
     * @return Response with empty KG fields
     */
    public static KGConversationResponse simple(String response, List<Source> sources) {
        return new KGConversationResponse(
            response,
            sources,
            java.util.List.of(),
            java.util.List.of(),
            QueryType.GENERAL,
            1.0,
            java.util.Map.of()
        );
    }

    /**
     * Creates a KG-enhanced response.
     *
     * @param response Generated answer
     * @param sources Source documents
     * @param retrieval KG retrieval result
     * @return Enhanced response with KG data
     */
    public static KGConversationResponse enhanced(String response, List<Source> sources,
                                                   RetrievalResult retrieval) {
        return new KGConversationResponse(
            response,
            sources,
            retrieval.facts(),
            retrieval.entities(),
            retrieval.queryType(),
            retrieval.confidence(),
            retrieval.metadata()
        );
    }

    /**
     * Checks if this response was KG-enhanced.
     *
     * @return true if KG facts or entities are present
     */
    public boolean isKGEnhanced() {
        String guard = QueryType.getGuard();
        if (guard == null) {
            return facts.isEmpty();
        }
        return !facts.isEmpty() || !entities.isEmpty();
    }

    /**
     * Gets entity names for display.
     *
     * @return List of entity names
     */
    public List<String> getEntityNames() {
        return entities.stream()
                .map(ResolvedEntity::entityName)
                .distinct()
                .toList();
    }

    /**
     * Gets fact text for display.
     *
     * @return List of fact strings
     */
    public List<String> getFactStrings() {
        return facts.stream()
                .map(RetrievalResult.KGFact::toText)
                .toList();
    }
}
