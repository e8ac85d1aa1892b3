/*
 * Answers read-only questions about a collection's knowledge graph by combining four indexers.
 * Entities are searched and loaded through the entity indexer, links come from the triple indexer,
 * and chunk and document contexts come from the two context indexers. Most results are built in
 * two steps: the triples around an entity are fetched and the ids at their other ends are gathered
 * in insertion order. Only then are the entities loaded through loadEntities, which drops ids that
 * have no stored entity. The service keeps no state beyond the indexers and is shared through a
 * lazily created singleton.
 */
package com.dalteria.kg.query;

import com.dalteria.kg.index.ContextIndexer;
import com.dalteria.kg.index.DocumentContextIndexer;
import com.dalteria.kg.index.EntityIndexer;
import com.dalteria.kg.index.TripleIndexer;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.model.ChunkContext;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.PredicateNormalizer;
import com.dalteria.kg.model.Triple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Read access to the knowledge graph of a collection: entity search, neighbourhoods, traversal, visualization, statistics. */
public class GraphQueryService {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed service.
     */
    private static volatile GraphQueryService instance;

    private final EntityIndexer entityIndexer;
    private final TripleIndexer tripleIndexer;
    private final ContextIndexer contextIndexer;
    private final DocumentContextIndexer documentContextIndexer;

    /** Result of graph traversal. */
    public record GraphTraversalResult(List<Entity> entities, List<Triple> triples) {
    }

    /** Graph visualization data. */
    public record GraphVisualization(List<Node> nodes, List<Edge> edges) {

        public record Node(String id, String label, String type, int size) {
        }

        public record Edge(String id, String source, String target, String label, double weight) {
        }
    }

    /** Knowledge graph facets. */
    public record KgFacets(List<EntityIndexer.FacetCount> entityTypes, List<String> topics, List<String> predicates) {
    }

    /**
     * Takes the indexers directly; getInstance passes the ones held by KnowledgeGraphConfig.
     */
    GraphQueryService(EntityIndexer entityIndexer, TripleIndexer tripleIndexer, ContextIndexer contextIndexer,
            DocumentContextIndexer documentContextIndexer) {
        this.entityIndexer = entityIndexer;
        this.tripleIndexer = tripleIndexer;
        this.contextIndexer = contextIndexer;
        this.documentContextIndexer = documentContextIndexer;
    }

    public static GraphQueryService getInstance() {
        if (instance == null) {
            synchronized (GraphQueryService.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (instance == null) {
                    KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
                    instance = new GraphQueryService(config.getEntityIndexer(), config.getTripleIndexer(),
                            config.getContextIndexer(), config.getDocumentContextIndexer());
                }
            }
        }
        return instance;
    }

    /** Counts of entities, triples and document contexts, with the entity types and predicates of the collection. */
    public Map<String, Object> getStatistics(int collectionId) throws IOException {
        // A linked map, so the keys are iterated in the order they are put here.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("collectionId", collectionId);
        stats.put("entities", entityIndexer.countEntities(collectionId));
        stats.put("triples", tripleIndexer.countTriples(collectionId));
        stats.put("contexts", documentContextIndexer.countContexts(collectionId));
        Map<String, Long> types = new LinkedHashMap<>();
        for (EntityIndexer.FacetCount facet : entityIndexer.getUniqueEntityTypes(collectionId)) {
            types.put(facet.value(), facet.count());
        }
        stats.put("entityTypes", types);
        // Only the number of distinct predicates is reported, not the predicates themselves.
        stats.put("predicates", tripleIndexer.getUniquePredicates(collectionId).size());
        return stats;
    }

    public List<Entity> searchEntities(String query, int collectionId, int limit) throws IOException {
        return entityIndexer.searchEntities(query, collectionId, limit);
    }

    public List<Triple> getTriplesForEntity(String entityId, int collectionId, int limit) throws IOException {
        return tripleIndexer.findTriplesForEntity(entityId, collectionId, limit);
    }

    /**
     * Entities linked to the entity by a triple (in either direction), optionally only by the given predicate,
     * most confident link first.
     */
    public List<Entity> findRelatedEntities(String entityId, String predicate, int collectionId, int limit) throws IOException {
        // A null or blank predicate means no filter; otherwise it is normalized so it can be
        // compared with each triple's normalized predicate.
        String wanted = predicate == null || predicate.isBlank() ? null : PredicateNormalizer.normalize(predicate);
        Set<String> related = new LinkedHashSet<>();
        // Fetches more triples than entities wanted, because several triples can lead to the same
        // neighbour or be filtered out by predicate: limit 4 fetches 50, limit 20 fetches 100. The
        // sort below runs on this copy.
        List<Triple> triples = new ArrayList<>(tripleIndexer.findTriplesForEntity(entityId, collectionId, Math.max(limit * 5, 50)));
        // Highest confidence first, so the insertion order of the linked set ranks each neighbour
        // by its most confident link.
        triples.sort((a, b) -> Double.compare(b.confidence(), a.confidence()));
        for (Triple triple : triples) {
            if (wanted == null || wanted.equals(triple.getNormalizedPredicate())) {
                // Takes whichever end is not the entity; a triple linking the entity to itself
                // yields the entity, which is removed below.
                related.add(entityId.equals(triple.subjectId()) ? triple.objectId() : triple.subjectId());
            }
        }
        related.remove(entityId);
        // A negative limit gives an empty list; ids with no stored entity are dropped, so fewer
        // than limit entities can come back.
        return loadEntities(related.stream().limit(Math.max(0, limit)).toList());
    }

    /** Breadth-first walk over the triples from the entity, up to depth hops and limit entities. */
    public GraphTraversalResult traverse(String entityId, int collectionId, int depth, int limit) throws IOException {
        // The start entity counts toward limit; with limit 1 or less, or depth 0, no hop runs and
        // only the start entity is returned, with no triples.
        Set<String> visited = new LinkedHashSet<>(List.of(entityId));
        Map<String, Triple> triples = new LinkedHashMap<>();
        List<String> frontier = List.of(entityId);
        // Each pass expands one hop from the entities first reached in the previous pass; it stops
        // after depth hops, when no new entity was reached, or once limit entities are visited.
        for (int hop = 0; hop < depth && !frontier.isEmpty() && visited.size() < limit; hop++) {
            List<String> next = new ArrayList<>();
            for (String id : frontier) {
                // Each entity's triple lookup is also capped at limit.
                for (Triple triple : tripleIndexer.findTriplesForEntity(id, collectionId, limit)) {
                    String other = id.equals(triple.subjectId()) ? triple.objectId() : triple.subjectId();
                    if (!visited.contains(other)) {
                        // Once full, new neighbours are skipped but the loop goes on, so triples
                        // between entities already visited are still collected.
                        if (visited.size() >= limit) {
                            continue;
                        }
                        visited.add(other);
                        next.add(other);
                    }
                    // Triples are kept by id, so a triple met from both of its ends is stored
                    // once.
                    triples.putIfAbsent(triple.tripleId(), triple);
                }
            }
            frontier = next;
        }
        // Drops triples that lead to an entity left out by limit: with limit 3 and A linked to B,
        // C and D, A, B and C are visited, D is skipped, and the A–D triple is filtered out here.
        List<Triple> inside = triples.values().stream()
                .filter(t -> visited.contains(t.subjectId()) && visited.contains(t.objectId())).toList();
        return new GraphTraversalResult(loadEntities(visited), inside);
    }

    /** Nodes and edges around the entity (two hops), or of the collection's entities when none is given. */
    public GraphVisualization getVisualization(String entityId, int collectionId, int maxNodes) throws IOException {
        GraphTraversalResult graph;
        if (entityId != null && !entityId.isBlank()) {
            // Two hops from the entity, with maxNodes as the traversal's entity limit.
            graph = traverse(entityId, collectionId, 2, maxNodes);
        } else {
            // Without an entity, takes up to maxNodes entities of the collection and only the
            // triples whose two ends are both among them, each once by id.
            List<Entity> entities = entityIndexer.getEntitiesForCollection(collectionId, maxNodes);
            Set<String> ids = new LinkedHashSet<>();
            entities.forEach(e -> ids.add(e.entityId()));
            Map<String, Triple> triples = new LinkedHashMap<>();
            for (String id : ids) {
                for (Triple t : tripleIndexer.findTriplesForEntity(id, collectionId, maxNodes)) {
                    if (ids.contains(t.subjectId()) && ids.contains(t.objectId())) {
                        triples.putIfAbsent(t.tripleId(), t);
                    }
                }
            }
            graph = new GraphTraversalResult(entities, new ArrayList<>(triples.values()));
        }
        // Node size is the entity's mention count and edge weight is the triple's confidence;
        // edges refer to nodes by entity id.
        List<GraphVisualization.Node> nodes = graph.entities().stream().map(e -> new GraphVisualization.Node(
                e.entityId(), e.canonicalName(), e.entityType().getValue(), e.mentionCount())).toList();
        List<GraphVisualization.Edge> edges = graph.triples().stream().map(t -> new GraphVisualization.Edge(
                t.tripleId(), t.subjectId(), t.objectId(), t.getDisplayPredicate(), t.confidence())).toList();
        return new GraphVisualization(nodes, edges);
    }

    /** The topics of the collection's documents, most frequent first. */
    public List<String> getTopics(int collectionId) throws IOException {
        // Ordered by each topic's count, descending.
        return documentContextIndexer.getTopicFacets(collectionId).entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).map(Map.Entry::getKey).toList();
    }

    public List<String> getPredicates(int collectionId) throws IOException {
        return tripleIndexer.getUniquePredicates(collectionId);
    }

    /** Contexts of the chunks that mention the entities matching the topic. */
    public List<ChunkContext> findChunksByTopic(String topic, int collectionId, int limit) throws IOException {
        Set<String> chunkIds = new LinkedHashSet<>();
        // The topic is used as an entity search query; limit caps both the matched entities and
        // the chunk ids passed on.
        for (Entity entity : entityIndexer.searchEntities(topic, collectionId, limit)) {
            // Entities without source chunks are skipped; the linked set drops chunk ids shared by
            // several entities and keeps first-seen order.
            if (entity.sourceChunkIds() != null) {
                chunkIds.addAll(entity.sourceChunkIds());
            }
        }
        // A negative limit passes no chunk ids.
        List<ChunkContext> contexts = contextIndexer.getContextsForChunks(chunkIds.stream().limit(Math.max(0, limit)).toList());
        return contexts;
    }

    /**
     * One entity lookup per id, in the order given, leaving out ids with no stored entity.
     */
    private List<Entity> loadEntities(Collection<String> ids) throws IOException {
        List<Entity> entities = new ArrayList<>();
        for (String id : ids) {
            entityIndexer.getEntity(id).ifPresent(entities::add);
        }
        return entities;
    }
}
