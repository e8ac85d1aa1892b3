/*
 * Turns a document's chunks into stored knowledge graph data in one pass. Each chunk that passes a
 * text quality check goes to the LLM looked up for its collection. The answer is parsed into
 * extracted triples, and both ends of each triple are resolved to entities before an embedded
 * Triple is built. Every chunk, including one that fails the check, yields a ChunkContext linking
 * its neighbours, entity ids and triple ids. Nothing is written until all chunks are processed:
 * entities are persisted first, then triples and contexts are bulk-indexed.
 */
package com.dalteria.kg.extraction;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.index.ContextIndexer;
import com.dalteria.kg.index.TripleIndexer;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.model.ChunkContext;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.EntityType;
import com.dalteria.kg.model.PredicateNormalizer;
import com.dalteria.kg.model.Triple;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.search.EmbeddingModelSingleton;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the knowledge graph of a document: asks the LLM for the subject-predicate-object triples of each chunk,
 * resolves their entities, and stores entities, triples and chunk contexts.
 */
public class KnowledgeGraphEnricher {
    /** Logger, created on first use. */
    private static final class Log {
        /**
         * Holder class, so the logger is created only when Log is first touched.
         */
        static final SBLogger logger = LogManager.getLogger(KnowledgeGraphEnricher.class.getName());
    }
    /** Chunks shorter than this carry too little text for extraction. */
    static final int MIN_CHUNK_LENGTH = 50;
    private static final String PROMPT = """
            Extract the facts of the text below as knowledge graph triples.
            Answer with JSON only: {"triples":[{"subject":"","subject_type":"","predicate":"","object":"","object_type":"","confidence":0.0}]}
            Types: person, organization, location, product, technology, concept, event, document, date, other.
            Predicates are short verb phrases; confidence is between 0 and 1. At most %d triples.

            Text:
            %s""";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile KnowledgeGraphEnricher instance;

    /**
     * Called for both ends of every triple, then flushed once per document by persistEntities.
     */
    private final EntityResolver entityResolver;
    private final TripleIndexer tripleIndexer;
    private final ContextIndexer contextIndexer;

    /** A chunk of a document to enrich. */
    public record ChunkData(String chunkId, String text, int chunkIndex) {
    }

    /** A triple as the LLM returned it, before its entities are resolved. */
    record ExtractedTriple(String subject, EntityType subjectType, String predicate, String object,
            EntityType objectType, double confidence) {
    }

    /**
     * Takes its indexers from the configuration once, when the singleton is first created.
     */
    private KnowledgeGraphEnricher(KnowledgeGraphConfig config) {
        this.entityResolver = new EntityResolver(config.getEntityIndexer());
        this.tripleIndexer = config.getTripleIndexer();
        this.contextIndexer = config.getContextIndexer();
    }

    public static KnowledgeGraphEnricher getInstance() {
        if (instance == null) {
            synchronized (KnowledgeGraphEnricher.class) {
                if (instance == null) {
                    instance = new KnowledgeGraphEnricher(KnowledgeGraphConfig.getInstance());
                }
            }
        }
        return instance;
    }

    /** Token read by the extraction helpers' guards: never null. */
    public static String controlToken() {
        return "";
    }

    /**
     * Extracts and stores the triples of the chunks of one document and the context of each chunk.
     *
     * @return the number of triples stored
     */
    public int enrichDocument(String documentId, String documentUrl, List<ChunkData> chunks, Collection collection,
            String sourceType, String sourceFormat, Instant documentDate) throws IOException {
        KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
        int collectionId = collection.getCollectionID();
        String collectionName = collection.getName();
        List<Triple> triples = new ArrayList<>();
        List<ChunkContext> contexts = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            ChunkData chunk = chunks.get(i);
            // A LinkedHashSet lists an entity used by several triples of the chunk only once, in
            // first-seen order.
            LinkedHashSet<String> entityIds = new LinkedHashSet<>();
            List<String> tripleIds = new ArrayList<>();
            // null means the chunk is accepted; otherwise the returned reason is logged and the
            // chunk gets no triples.
            String rejection = TextQualityChecker.checkText(chunk.text(), MIN_CHUNK_LENGTH);
            if (rejection == null) {
                List<ExtractedTriple> extracted = extractTriples(collection, chunk.text(), config.getMaxTriplesPerChunk(),
                        config.getMinConfidence());
                for (ExtractedTriple t : extracted) {
                    Triple triple = toTriple(t, collectionId, collectionName, chunk.chunkId());
                    if (triple != null) {
                        triples.add(triple);
                        tripleIds.add(triple.tripleId());
                        entityIds.add(triple.subjectId());
                        entityIds.add(triple.objectId());
                    }
                }
            } else {
                Log.logger.debug("Chunk " + chunk.chunkId() + " skipped: " + rejection);
            }
            // Neighbour ids are null at the ends: with three chunks, the first has no previous
            // chunk, the last has no next, and the middle one links to both.
            contexts.add(new ChunkContext(chunk.chunkId(), documentId, documentUrl, collectionId, collectionName,
                    sourceType, sourceFormat, documentDate, Instant.now(), List.of(), null, null,
                    collection.getLanguageCode(), chunk.chunkIndex(), chunks.size(),
                    i > 0 ? chunks.get(i - 1).chunkId() : null,
                    i + 1 < chunks.size() ? chunks.get(i + 1).chunkId() : null,
                    new ArrayList<>(entityIds), tripleIds));
        }
        // Entities are persisted before the triples and contexts carrying their ids are indexed;
        // an IOException at any step stops the remaining writes.
        entityResolver.persistEntities(collectionId);
        tripleIndexer.bulkIndexTriples(triples);
        contextIndexer.bulkIndexContexts(contexts);
        // Counts the triples handed to the indexer for the whole document.
        return triples.size();
    }

    private Triple toTriple(ExtractedTriple t, int collectionId, String collectionName, String chunkId) throws IOException {
        Entity subject = entityResolver.resolveEntity(t.subject(), t.subjectType(), collectionId, collectionName, chunkId);
        Entity object = entityResolver.resolveEntity(t.object(), t.objectType(), collectionId, collectionName, chunkId);
        // A triple is dropped when either end fails to resolve, or when both ends resolve to the
        // same entity (for example "Acme acquired ACME").
        if (subject == null || object == null || subject.entityId().equals(object.entityId())) {
            return null;
        }
        String text = subject.canonicalName() + " " + PredicateNormalizer.toDisplayFormat(PredicateNormalizer.normalize(t.predicate()))
                + " " + object.canonicalName();
        float[] embedding = EmbeddingModelSingleton.getInstance().embed(text).content().vector();
        Instant now = Instant.now();
        // The id is built from the raw predicate, while the embedded text above uses the
        // normalized display form.
        return new Triple(Triple.generateTripleId(subject.entityId(), t.predicate(), object.entityId(), collectionId),
                subject.entityId(), subject.canonicalName(), subject.entityType(), t.predicate(),
                object.entityId(), object.canonicalName(), object.entityType(), embedding, t.confidence(),
                collectionId, collectionName, List.of(chunkId), now, now);
    }

    private List<ExtractedTriple> extractTriples(Collection collection, String text, int maxTriples, double minConfidence) {
        try {
            // Both the service and the model name are looked up for the collection and the
            // knowledge graph task.
            LLMService llm = LLMService.getInstanceForCollectionOrTask(collection, KnowledgeGraphConfig.TASK_KNOWLEDGE_GRAPH);
            Map<String, Object> request = Map.of(
                    "model", LLMService.getModelForCollectionOrTask(collection, KnowledgeGraphConfig.TASK_KNOWLEDGE_GRAPH),
                    "messages", List.of(Map.of("role", "user", "content", String.format(PROMPT, maxTriples, text))),
                    "temperature", 0.0);
            return parseTriples(llm.chat(request, false), minConfidence, maxTriples);
        } catch (Exception e) {
            Log.logger.warn("Triple extraction failed: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * Reads the triples of an LLM answer (JSON, possibly wrapped in other text): keeps those with all three
     * parts and at least the minimum confidence (1.0 when none is given), at most maxTriples of them.
     */
    static List<ExtractedTriple> parseTriples(String answer, double minConfidence, int maxTriples) {
        List<ExtractedTriple> result = new ArrayList<>();
        // Keeps the span from the first '{' to the last '}', ignoring text around the JSON; with
        // no such span the result is empty.
        int start = answer == null ? -1 : answer.indexOf('{');
        int end = answer == null ? -1 : answer.lastIndexOf('}');
        if (start < 0 || end <= start) {
            return result;
        }
        JSONArray items = new JSONObject(answer.substring(start, end + 1)).optJSONArray("triples");
        // Only accepted items count toward maxTriples, so rejected items do not use up the quota.
        for (int i = 0; items != null && i < items.length() && result.size() < maxTriples; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String subject = item.optString("subject").trim();
            String predicate = item.optString("predicate").trim();
            String object = item.optString("object").trim();
            // A missing confidence counts as 1.0. With minConfidence 0.5 and items at 0.4, at no
            // value and at 0.9, the last two are kept.
            double confidence = item.optDouble("confidence", 1.0);
            if (subject.isEmpty() || predicate.isEmpty() || object.isEmpty() || Double.isNaN(confidence)
                    || confidence < minConfidence) {
                continue;
            }
            result.add(new ExtractedTriple(subject, EntityType.fromString(item.optString("subject_type")), predicate,
                    object, EntityType.fromString(item.optString("object_type")), confidence));
        }
        return result;
    }
}
