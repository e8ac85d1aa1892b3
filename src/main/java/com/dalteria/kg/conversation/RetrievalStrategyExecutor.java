/*
 * Builds a RetrievalResult in two stages. First it collects triples into an insertion-ordered map
 * keyed by triple id. For each collection it adds the triples of every resolved entity, with a
 * doubled quota for aggregation queries. For exploratory queries it also adds up to three triples
 * from each of up to three related entities, at half weight. When no entities were resolved, it
 * adds query-relevant triples instead. Then the first thirty facts are matched against each
 * passage by lowercase substring, and an overall confidence is derived from the entity and
 * classification confidences.
 */
package com.dalteria.kg.conversation;

import com.dalteria.kg.conversation.model.QueryClassification;
import com.dalteria.kg.conversation.model.QueryType;
import com.dalteria.kg.conversation.model.ResolvedEntity;
import com.dalteria.kg.conversation.model.RetrievalResult;
import com.dalteria.kg.conversation.model.RetrievalResult.KGFact;
import com.dalteria.kg.conversation.model.RetrievalResult.PassageWithContext;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.Triple;
import com.dalteria.kg.query.ContextAwareRAG;
import com.dalteria.kg.query.GraphQueryService;
import com.dalteria.searchai.chatbot.Passage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Gathers the knowledge graph facts for a classified query: the triples of the resolved entities (and, for
 * exploratory queries, of their neighbours), else the triples closest to the query; and ties them to the passages.
 */
public class RetrievalStrategyExecutor {
    /**
     * For example, an aggregation query fetches 20 triples per entity per collection, and other
     * query types fetch 10.
     */
    static final int FACTS_PER_ENTITY = 10;
    static final int MAX_FACTS = 30;

    private final GraphQueryService graphQueryService;
    private final ContextAwareRAG contextAwareRAG;

    public RetrievalStrategyExecutor(GraphQueryService graphQueryService, ContextAwareRAG contextAwareRAG) {
        this.graphQueryService = graphQueryService;
        this.contextAwareRAG = contextAwareRAG;
    }

    private GraphQueryService graph() {
        return graphQueryService != null ? graphQueryService : GraphQueryService.getInstance();
    }

    private ContextAwareRAG rag() {
        return contextAwareRAG != null ? contextAwareRAG : ContextAwareRAG.getInstance();
    }

    public RetrievalResult execute(QueryClassification classification, List<ResolvedEntity> entities, String query,
            List<Integer> collectionIds, List<Passage> passages) throws Exception {
        QueryType type = classification.queryType();
        int perEntity = type == QueryType.AGGREGATION ? FACTS_PER_ENTITY * 2 : FACTS_PER_ENTITY;
        // putIfAbsent on triple id means the first path to reach a triple fixes its score. A
        // direct triple added before a neighbour's copy keeps the full entity weight.
        Map<String, KGFact> facts = new LinkedHashMap<>();
        for (Integer collectionId : collectionIds) {
            for (ResolvedEntity entity : entities) {
                addFacts(facts, graph().getTriplesForEntity(entity.entityId(), collectionId, perEntity), entity.confidence());
                if (type == QueryType.EXPLORATORY) {
                    for (Entity related : graph().findRelatedEntities(entity.entityId(), null, collectionId, 3)) {
                        // Neighbour facts are weighted by half the entity's confidence; for an
                        // entity at 0.8, a neighbour triple at 0.9 scores 0.36.
                        addFacts(facts, graph().getTriplesForEntity(related.entityId(), collectionId, 3), entity.confidence() / 2);
                    }
                }
            }
            // This runs inside the collection loop, so with no entities each collection
            // contributes up to 10 query-relevant triples at weight 1.0.
            if (entities.isEmpty()) {
                addFacts(facts, rag().findQueryRelevantTriples(query, collectionId, FACTS_PER_ENTITY), 1.0);
            }
        }
        // Truncation keeps insertion order, so earlier collections and entities win when there are
        // more than thirty facts.
        List<KGFact> factList = facts.values().stream().limit(MAX_FACTS).toList();
        List<PassageWithContext> contexts = new ArrayList<>();
        for (Passage passage : passages == null ? List.<Passage>of() : passages) {
            // Matching is plain case-insensitive containment, so a short name also matches inside
            // longer words.
            String content = passage.getContent() == null ? "" : passage.getContent().toLowerCase(Locale.ROOT);
            List<String> entityIds = entities.stream()
                    .filter(e -> e.entityName() != null && content.contains(e.entityName().toLowerCase(Locale.ROOT)))
                    .map(ResolvedEntity::entityId).toList();
            List<KGFact> related = factList.stream().filter(f -> content.contains(f.subject().toLowerCase(Locale.ROOT))
                    || content.contains(f.object().toLowerCase(Locale.ROOT))).toList();
            contexts.add(new PassageWithContext(passage.getUid(), passage.getContent(), passage.getUrl(), passage.getTitle(),
                    passage.getScore(), entityIds, related));
        }
        // With no facts, confidence is 0.5 if there are passages and 0.0 if not. With facts, it is
        // the mean entity confidence times the classification confidence, using 0.7 when there are
        // no entities. For example, entities at 1.0 and 0.6 with classification 0.9 give 0.8 × 0.9
        // = 0.72.
        double confidence = factList.isEmpty() ? (contexts.isEmpty() ? 0.0 : 0.5)
                : entities.stream().mapToDouble(ResolvedEntity::confidence).average().orElse(0.7) * classification.confidence();
        return new RetrievalResult(factList, contexts, entities, type, confidence,
                Map.of("factCount", factList.size(), "collections", collectionIds));
    }

    /** Adds the triples as facts (first occurrence wins), scored by triple confidence times the entity weight. */
    static void addFacts(Map<String, KGFact> facts, List<Triple> triples, double weight) {
        for (Triple t : triples) {
            // Only the first source chunk id is kept; a null or empty list gives a null source.
            facts.putIfAbsent(t.tripleId(), new KGFact(t.subjectName(), t.getNormalizedPredicate(), t.objectName(),
                    t.subjectType().getValue(), t.objectType().getValue(), t.confidence() * weight,
                    t.sourceChunkIds() == null || t.sourceChunkIds().isEmpty() ? null : t.sourceChunkIds().get(0)));
        }
    }
}
