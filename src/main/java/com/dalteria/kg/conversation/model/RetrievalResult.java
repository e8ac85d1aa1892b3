package com.dalteria.kg.conversation.model;

import java.util.List;
import java.util.Map;

/**
 * Combined result from all retrieval sources.
 *
 * @param facts         KG facts relevant to the query
 * @param passages      Supporting passages
 * @param entities      Resolved entities involved in the query
 * @param queryType     Classification of the query
 * @param confidence    Overall confidence score
 * @param metadata      Additional metadata about the retrieval process
 */
public record RetrievalResult(
    List<KGFact> facts,
    List<PassageWithContext> passages,
    List<ResolvedEntity> entities,
    QueryType queryType,
    double confidence,
    Map<String, Object> metadata
) {
    /**
     * Creates an empty result.
     */
    public static RetrievalResult empty(QueryType queryType) {
        return new RetrievalResult(List.of(), List.of(), List.of(), queryType, 0.0, Map.of());
    }

    /**
     * Checks if this result has any content.
     */
    public boolean hasContent() {
        return !facts.isEmpty() || !passages.isEmpty();
    }

    /**
     * Gets the facts as a formatted string.
     */
    public String getFactsAsText() {
        if (facts.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (KGFact fact : facts) {
            sb.append("").append(fact.toText()).append("");
        }
        return sb.toString();
    }

    /**
     * Gets entity names as a list.
     */
    public List<String> getEntityNames() {
        return entities.stream()
            .map(ResolvedEntity::entityName)
            .distinct()
            .toList();
    }

    /**
     * A fact from the Knowledge Graph.
     *
     * @param subject       Subject entity name
     * @param predicate     Relationship type
     * @param object        Object entity name
     * @param subjectType   Subject entity type
     * @param objectType    Object entity type
     * @param relevanceScore Relevance to the query
     * @param sourceChunkId Source chunk ID for provenance
     */
    public record KGFact(
        String subject,
        String predicate,
        String object,
        String subjectType,
        String objectType,
        double relevanceScore,
        String sourceChunkId
    ) {
        /**
         * Converts to readable text format.
         */
        public String toText() {
            return subject + " " + predicate.replace("_", " ") + " " + object;
        }
    }

    /**
     * Passage with additional context.
     *
     * @param chunkId     Chunk identifier
     * @param content     Passage content
     * @param url         Source URL
     * @param title       Document title
     * @param score       Relevance score
     * @param relatedEntityIds Entity IDs mentioned in this passage
     * @param relatedFacts     KG facts connected to this passage
     */
    public record PassageWithContext(
        String chunkId,
        String content,
        String url,
        String title,
        double score,
        List<String> relatedEntityIds,
        List<KGFact> relatedFacts
    ) {}
}
