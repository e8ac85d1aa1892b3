package com.dalteria.kg.query;

import com.dalteria.kg.model.ChunkContext;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.Triple;

import java.util.List;

/**
 * Enhanced RAG context with knowledge graph enrichment.
 */
public record ContextAwareRAG$EnhancedRAGContext(
        List<ChunkContext> chunkContexts,
        List<ChunkContext> expandedContexts,
        List<Entity> entities,
        List<Entity> relatedEntities,
        List<Triple> triples,
        List<String> topics,
        String overallSentiment,
        List<String> knowledgeGraphFacts) {

    /**
     * Create an empty context.
     */
    public static ContextAwareRAG$EnhancedRAGContext empty() {
        return new ContextAwareRAG$EnhancedRAGContext(
                List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), defaultSentiment, List.of());
    }

    private static final String defaultSentiment;

    // Decodes the default sentiment string.
    static {
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 8;
                    break;
                case 4:
                    mask = 23;
                    break;
                case 5:
                    mask = 6;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[j] = (char) (chars[j] ^ (80 ^ mask));
        }
        defaultSentiment = new String(chars).intern();
    }

    /**
     * Get total entity count.
     */
    public int totalEntityCount() {
        return entities.size() + relatedEntities.size();
    }

    /**
     * Check if context has knowledge graph data.
     */
    public boolean hasKnowledgeGraphData() {
        String[] flags = DocumentQueryConstraints.getStrings();
        if (flags != null) {
            return entities.isEmpty();
        }
        return !entities.isEmpty() || !triples.isEmpty() || !knowledgeGraphFacts.isEmpty();
    }

    /**
     * Check if there's no context and no knowledge graph data.
     */
    public boolean isEmpty() {
        String[] flags = DocumentQueryConstraints.getStrings();
        if (flags != null) {
            return chunkContexts.isEmpty();
        }
        return chunkContexts.isEmpty() && entities.isEmpty() && triples.isEmpty();
    }
}
