package com.dalteria.kg.query;

import com.dalteria.kg.index.EntityIndexer;
import com.dalteria.kg.index.TripleIndexer;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.model.ChunkContext;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.Triple;
import com.dalteria.searchai.search.EmbeddingModelSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds knowledge graph context to retrieval-augmented generation: the facts relevant to a query, and the entities,
 * triples and neighbouring chunks of the retrieved chunks.
 */
public class ContextAwareRAG {
    /** Lowest similarity of a triple to a query for it to count as relevant. */
    static final double FACT_SIMILARITY_THRESHOLD = 0.5;

    private static volatile ContextAwareRAG instance;

    private final EntityIndexer entityIndexer;
    private final TripleIndexer tripleIndexer;

    /**
     * Enhanced RAG context with knowledge graph enrichment.
     */
    public record EnhancedRAGContext(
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
        public static EnhancedRAGContext empty() {
            return new EnhancedRAGContext(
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

    /**
     * Options for context enhancement.
     */
    public record EnhancementOptions(
            boolean expandContext,
            boolean includeRelatedEntities,
            boolean includeEntityFacts,
            int relatedEntityLimit,
            int maxFacts,
            double minConfidence) {

        /**
         * Default options with full enhancement.
         */
        public static EnhancementOptions defaults() {
            return new EnhancementOptions(true, true, true, 5, 10, 0.7);
        }

        /**
         * Minimal enhancement (chunks only).
         */
        public static EnhancementOptions minimal() {
            return new EnhancementOptions(false, false, false, 0, 5, 0.8);
        }
    }

    /**
     * Query context for query classification.
     */
    public record QueryClassificationContext(
            String query,
            List<String> entityNames,
            List<String> entityTypes,
            List<String> relatedPredicates,
            boolean hasKnownEntities) {

        private static final String[] summaryTemplates;

        // Decodes the summary templates.
        static {
            String[] decoded = new String[5];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            char partLength = '"';
            int position = -1;
            outer:
            while (true) {
                int key = 57;
                position++;
                String part = encoded.substring(position, position + partLength);
                int stage = -1;
                while (true) {
                    char[] chars = part.toCharArray();
                    for (int j = 0; j < chars.length; j++) {
                        int mask;
                        switch (j % 7) {
                            case 0:
                                mask = 39;
                                break;
                            case 1:
                                mask = 3;
                                break;
                            case 2:
                                mask = 8;
                                break;
                            case 3:
                                mask = 104;
                                break;
                            case 4:
                                mask = 82;
                                break;
                            case 5:
                                mask = 93;
                                break;
                            default:
                                mask = 89;
                                break;
                        }
                        chars[j] = (char) (chars[j] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    if (stage == 0) {
                        decoded[count++] = value;
                        if ((position += partLength) < encodedLength) {
                            partLength = encoded.charAt(position);
                        } else {
                            summaryTemplates = decoded;
                            break outer;
                        }
                    } else {
                        decoded[count++] = value;
                        if ((position += partLength) < encodedLength) {
                            partLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        partLength = '\u0007';
                        position = -1;
                    }
                    key = 19;
                    position++;
                    part = encoded.substring(position, position + partLength);
                    stage = 0;
                }
            }
        }

        /**
         * Get a summary of the classification context.
         */
        public String getSummary() {
            String[] flags = DocumentQueryConstraints.getStrings();
            if (flags == null && hasKnownEntities) {
                return String.format(
                        summaryTemplates[0],
                        query,
                        String.join(summaryTemplates[2], entityNames),
                        String.join(summaryTemplates[1], entityTypes));
            }
            return summaryTemplates[3] + query + summaryTemplates[4];
        }
    }

    ContextAwareRAG(EntityIndexer entityIndexer, TripleIndexer tripleIndexer) {
        this.entityIndexer = entityIndexer;
        this.tripleIndexer = tripleIndexer;
    }

    public static ContextAwareRAG getInstance() {
        if (instance == null) {
            synchronized (ContextAwareRAG.class) {
                if (instance == null) {
                    KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
                    instance = new ContextAwareRAG(config.getEntityIndexer(), config.getTripleIndexer());
                }
            }
        }
        return instance;
    }

    /**
     * Facts ("subject predicate object") relevant to the query: the triples closest to it in meaning,
     * then those of the entities it names; most confident first, without repeats.
     */
    public List<String> getQueryRelevantFacts(String query, int collectionId, int limit) throws IOException {
        return toFacts(findQueryRelevantTriples(query, collectionId, limit), 0.0, limit);
    }

    /** The triples closest in meaning to the query, then those of the entities it names, without repeats. */
    public List<Triple> findQueryRelevantTriples(String query, int collectionId, int limit) throws IOException {
        Map<String, Triple> triples = new LinkedHashMap<>();
        float[] embedding = EmbeddingModelSingleton.getInstance().embed(query).content().vector();
        for (Triple t : tripleIndexer.findSimilarTriples(embedding, collectionId, FACT_SIMILARITY_THRESHOLD, limit)) {
            triples.putIfAbsent(t.tripleId(), t);
        }
        for (Entity entity : entityIndexer.searchEntities(query, collectionId, 3)) {
            for (Triple t : tripleIndexer.findTriplesForEntity(entity.entityId(), collectionId, limit)) {
                triples.putIfAbsent(t.tripleId(), t);
            }
        }
        return new ArrayList<>(triples.values());
    }

    /** "subject predicate object" of the triples of at least the given confidence, most confident first. */
    static List<String> toFacts(List<Triple> triples, double minConfidence, int limit) {
        return triples.stream().filter(t -> t.confidence() >= minConfidence)
                .sorted(Comparator.comparingDouble(Triple::confidence).reversed())
                .map(t -> t.subjectName() + " " + t.getDisplayPredicate() + " " + t.objectName())
                .distinct().limit(Math.max(0, limit)).toList();
    }
}
