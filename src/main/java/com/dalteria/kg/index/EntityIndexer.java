package com.dalteria.kg.index;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.EntityType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.CountResponse;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.search.Hit;

/**
 * Entity Indexer for Knowledge Graph entities.
 * Provides CRUD operations for the entity index.
 */
public class EntityIndexer {
    private static final SBLogger logger;
    private static final String INDEX_NAME;

    private final OpenSearchClient client;

    private static final String[] STRINGS;

    static {
        String[] decoded = new String[33];
        int count = decodeStrings("", '\u001f', 22, decoded, 0);
        decodeStrings("", '\r', 117, decoded, count);
        STRINGS = decoded;
        INDEX_NAME = STRINGS[28];
        logger = LogManager.getLogger(STRINGS[24]);
    }

    /**
     * Decodes a packed string table in which every entry is preceded by its length.
     */
    private static int decodeStrings(String packed, char firstLength, int key, String[] out, int count) {
        int length = packed.length();
        char segmentLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 92;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 69;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            out[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) {
                return count;
            }
            segmentLength = packed.charAt(position);
        }
    }

    public EntityIndexer(OpenSearchClient client) {
        this.client = client;
    }

    /**
     * Index an entity.
     *
     * @param entity Entity to index
     * @throws IOException If indexing fails
     */
    public void indexEntity(Entity entity) throws IOException {
        client.index(idx -> idx
                .index(INDEX_NAME)
                .id(entity.entityId())
                .document(entity.toDocument()));

        logger.debug(STRINGS[26] + entity.canonicalName() + STRINGS[14] + entity.entityId() + "");
    }

    /**
     * Bulk index multiple entities.
     *
     * @param entities List of entities to index
     * @throws IOException If indexing fails
     */
    public void bulkIndexEntities(List<Entity> entities) throws IOException {
        if (entities.isEmpty()) return;

        List<BulkOperation> operations = new ArrayList<>();

        for (Entity entity : entities) {
            operations.add(BulkOperation.of(op -> op
                    .index(idx -> idx
                            .index(STRINGS[29])
                            .id(entity.entityId())
                            .document(entity.toDocument()))));
        }

        // Execute in batches
        for (int i = 0; i < operations.size(); i += TripleIndexer.batchSize) {
            List<BulkOperation> batch = operations.subList(i,
                    Math.min(i + TripleIndexer.batchSize, operations.size()));

            BulkResponse response = client.bulk(b -> b.operations(batch));

            if (response.errors()) {
                logger.info(STRINGS[0]);
                response.items().stream()
                        .filter(item -> item.error() != null)
                        .forEach(item -> logger.info(STRINGS[13] + item.id() +
                                STRINGS[21] + item.error().reason()));
            }
        }

        logger.debug(STRINGS[7] + entities.size() + STRINGS[1]);
    }

    /**
     * Get entity by ID.
     *
     * @param entityId Entity ID
     * @return Entity if found
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public Optional<Entity> getEntity(String entityId) throws IOException {
        try {
            GetResponse<Map> response = client.get(g -> g
                    .index(INDEX_NAME)
                    .id(entityId), Map.class);

            if (response.found() && response.source() != null) {
                return Optional.of(Entity.fromDocument(response.source()));
            }
        } catch (Exception e) {
            // Fall through to a term query
            logger.debug(STRINGS[16] + e.getMessage());
        }

        // Try searching by the entity id field
        SearchResponse<Map> searchResponse = client.search(s -> s
                .index(INDEX_NAME)
                .query(q -> q
                        .term(t -> t
                                .field(STRINGS[25])
                                .value(FieldValue.of(entityId))))
                .size(1), Map.class);

        List<Hit<Map>> hits = searchResponse.hits().hits();
        if (!hits.isEmpty()) {
            return Optional.of(Entity.fromDocument(hits.get(0).source()));
        }

        return Optional.empty();
    }

    /**
     * Find an entity by canonical name, type, and collection.
     *
     * @param canonicalName Canonical name to search for
     * @param entityType Entity type
     * @param collectionId Collection ID
     * @return Entity if found
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public Optional<Entity> findEntity(String canonicalName, EntityType entityType, int collectionId) throws IOException {
        SearchResponse<Map> response = client.search(s -> s
                .index(INDEX_NAME)
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m
                                        .term(t -> t
                                                .field(STRINGS[32])
                                                .value(FieldValue.of(canonicalName))))
                                .must(m -> m
                                        .term(t -> t
                                                .field(STRINGS[3])
                                                .value(FieldValue.of(entityType.getValue()))))
                                .must(m -> m
                                        .term(t -> t
                                                .field(STRINGS[10])
                                                .value(FieldValue.of(collectionId))))))
                .size(1), Map.class);

        List<Hit<Map>> hits = response.hits().hits();
        if (!hits.isEmpty()) {
            return Optional.of(Entity.fromDocument(hits.get(0).source()));
        }

        return Optional.empty();
    }

    /**
     * Find similar entities using vector similarity.
     *
     * @param embedding Query embedding
     * @param entityType Entity type filter (optional)
     * @param collectionId Collection ID
     * @param threshold Similarity threshold
     * @param limit Maximum number of results
     * @return List of similar entities
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public List<Entity> findSimilarEntities(float[] embedding, EntityType entityType, int collectionId,
                                            double threshold, int limit) throws IOException {

        SearchResponse<Map> response = client.search(s -> s
                .index(INDEX_NAME)
                .query(q -> q
                        .bool(b -> {
                            b.must(m -> m
                                    .knn(k -> k
                                            .field(STRINGS[22])
                                            .vector(embedding)
                                            .k(limit)));
                            if (entityType != null) {
                                b.filter(f -> f
                                        .term(t -> t
                                                .field(STRINGS[27])
                                                .value(FieldValue.of(entityType.getValue()))));
                            }
                            b.filter(f -> f
                                    .term(t -> t
                                            .field(STRINGS[10])
                                            .value(FieldValue.of(collectionId))));
                            return b;
                        }))
                .minScore(threshold)
                .size(limit), Map.class);

        List<Entity> entities = new ArrayList<>();
        for (Hit<Map> hit : response.hits().hits()) {
            entities.add(Entity.fromDocument(hit.source()));
        }

        return entities;
    }

    /**
     * Search entities by name (full-text search).
     *
     * @param nameQuery Name query
     * @param collectionId Collection ID
     * @param limit Maximum number of results
     * @return List of matching entities
     * @throws IOException If query fails
     */
    public List<Entity> searchEntities(String nameQuery, int collectionId, int limit) throws IOException {
        SearchResult<Entity> result = searchEntitiesWithPagination(nameQuery, collectionId, 0, limit);
        return result.entities();
    }

    /**
     * Search entities by name with pagination support.
     *
     * @param nameQuery Name query
     * @param collectionId Collection ID
     * @param offset Starting offset for pagination
     * @param limit Maximum number of results per page
     * @return Search result with total hits and entities
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public SearchResult<Entity> searchEntitiesWithPagination(String nameQuery, int collectionId, int offset, int limit) throws IOException {
        try {
            SearchResponse<Map> response = client.search(s -> s
                    .index(INDEX_NAME)
                    .query(q -> {
                        if (nameQuery == null || "".equals(nameQuery)
                                || (nameQuery != null && nameQuery.trim().isEmpty())) {
                            //No query, just filter by collection
                            if (collectionId > 0) {
                                return q
                                        .term(t -> t
                                                .field(STRINGS[10])
                                                .value(FieldValue.of(collectionId)));
                            }
                            return q
                                    .matchAll(m -> m);
                        }
                        // Use both match and wildcard
                        String wildcardPattern = "" + nameQuery.toLowerCase() + "";
                        if (collectionId > 0) {
                            return q
                                    .bool(b -> b
                                            .should(sh -> sh
                                                    .match(m -> m
                                                            .field(STRINGS[11])
                                                            .query(FieldValue.of(nameQuery))))
                                            .should(sh -> sh
                                                    .wildcard(w -> w
                                                            .field(STRINGS[15])
                                                            .wildcard(wildcardPattern)
                                                            .caseInsensitive(true)))
                                            .minimumShouldMatch("")
                                            .filter(f -> f
                                                    .term(t -> t
                                                            .field(STRINGS[10])
                                                            .value(FieldValue.of(collectionId)))));
                        }
                        return q
                                .bool(b -> b
                                        .should(sh -> sh
                                                .match(m -> m
                                                        .field(STRINGS[11])
                                                        .query(FieldValue.of(nameQuery))))
                                        .should(sh -> sh
                                                .wildcard(w -> w
                                                        .field(STRINGS[15])
                                                        .wildcard(wildcardPattern)
                                                        .caseInsensitive(true)))
                                        .minimumShouldMatch(""));
                    })
                    .sort(so -> so
                            .field(f -> f
                                    .field(STRINGS[20])
                                    .order(SortOrder.Desc)))
                    .from(offset)
                    .size(limit)
                    .trackTotalHits(th -> th.enabled(true)), Map.class);

            List<Entity> entities = new ArrayList<>();

            for (Hit<Map> hit : response.hits().hits()) {
                entities.add(Entity.fromDocument(hit.source()));
            }

            long totalHits = response.hits().total() != null ? response.hits().total().value() : entities.size();

            return new SearchResult<>(entities, totalHits, offset, limit);
        } catch (OpenSearchException e) {
            // Handle missing index gracefully - return empty results
            if (isMissingIndexError(e)) {
                logger.debug(STRINGS[19]);
                return new SearchResult<>(Collections.emptyList(), 0, offset, limit);
            }
            throw e;
        }
    }

    private boolean isMissingIndexError(OpenSearchException e) {
        String message = e.getMessage();
        return message != null && (message.contains(STRINGS[17]) ||
                message.contains(STRINGS[31]) ||
                message.contains(STRINGS[18]));
    }

    /**
     * Search result with pagination info.
     */
    public record SearchResult<T>(List<T> items, long totalHits, int offset, int limit) {
        public List<T> entities() {
            return items;
        }

        public boolean hasMore() {
            return offset + items.size() < totalHits;
        }
    }

    /**
     * Get entities for a collection.
     *
     * @param collectionId Collection ID
     * @param limit Maximum number of results
     * @return List of entities in the collection
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public List<Entity> getEntitiesForCollection(int collectionId, int limit) throws IOException {
        SearchResponse<Map> response = client.search(s -> s
                .index(INDEX_NAME)
                .query(q -> q
                        .term(t -> t
                                .field(STRINGS[6])
                                .value(FieldValue.of(collectionId))))
                .sort(so -> so
                        .field(f -> f
                                .field(STRINGS[23])
                                .order(SortOrder.Desc)))
                .size(limit), Map.class);

        List<Entity> entities = new ArrayList<>();
        for (Hit<Map> hit : response.hits().hits()) {
            entities.add(Entity.fromDocument(hit.source()));
        }

        return entities;
    }

    /**
     * Get entities by chunk IDs - for finding entities in a document/chunk.
     *
     * @param chunkIds List of chunk IDs
     * @param collectionId Collection ID
     * @return List of entities appearing in these chunks
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public List<Entity> getEntitiesForChunks(List<String> chunkIds, int collectionId) throws IOException {
        if (chunkIds.isEmpty()) {
            return List.of();
        }

        SearchResponse<Map> response = client.search(s -> s
                .index(INDEX_NAME)
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m
                                        .terms(t -> t
                                                .field(STRINGS[2])
                                                .terms(tv -> tv
                                                        .value(chunkIds.stream()
                                                                .map(FieldValue::of)
                                                                .toList()))))
                                .filter(f -> f
                                        .term(t -> t
                                                .field(STRINGS[10])
                                                .value(FieldValue.of(collectionId))))))
                .size(1000), Map.class);

        List<Entity> entities = new ArrayList<>();
        for (Hit<Map> hit : response.hits().hits()) {
            entities.add(Entity.fromDocument(hit.source()));
        }

        return entities;
    }

    /**
     * Delete an entity by ID.
     *
     * @param entityId Entity ID
     * @throws IOException If deletion fails
     */
    public void deleteEntity(String entityId) throws IOException {
        client.delete(d -> d
                .index(INDEX_NAME)
                .id(entityId));

        logger.debug(STRINGS[30] + entityId);
    }

    /**
     * Update entity (reindex).
     *
     * @param entity Entity to update
     * @throws IOException If update fails
     */
    public void updateEntity(Entity entity) throws IOException {
        indexEntity(entity);
    }

    /**
     * Get entity count for a collection.
     *
     * @param collectionId Collection ID
     * @return Entity count
     * @throws IOException If query fails
     */
    public long countEntities(int collectionId) throws IOException {
        CountResponse response = client.count(c -> c
                .index(INDEX_NAME)
                .query(q -> q
                        .term(t -> t
                                .field(STRINGS[10])
                                .value(FieldValue.of(collectionId)))));

        return response.count();
    }

    /**
     * Get entities by type for a collection.
     *
     * @param entityType Entity type
     * @param collectionId Collection ID
     * @param limit Maximum number of results
     * @return List of entities of the specified type
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public List<Entity> getEntitiesByType(String entityType, int collectionId, int limit) throws IOException {
        SearchResponse<Map> response = client.search(s -> s
                .index(INDEX_NAME)
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m
                                        .term(t -> t
                                                .field(STRINGS[3])
                                                .value(FieldValue.of(entityType))))
                                .filter(f -> f
                                        .term(t -> t
                                                .field(STRINGS[10])
                                                .value(FieldValue.of(collectionId))))))
                .sort(so -> so
                        .field(f -> f
                                .field(STRINGS[23])
                                .order(SortOrder.Desc)))
                .size(limit), Map.class);

        List<Entity> entities = new ArrayList<>();
        for (Hit<Map> hit : response.hits().hits()) {
            entities.add(Entity.fromDocument(hit.source()));
        }

        return entities;
    }

    /**
     * Count entities by type for a collection.
     *
     * @param entityType Entity type
     * @param collectionId Collection ID
     * @return Entity count
     * @throws IOException If query fails
     */
    public long countEntitiesByType(String entityType, int collectionId) throws IOException {
        CountResponse response = client.count(c -> c
                .index(INDEX_NAME)
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m
                                        .term(t -> t
                                                .field(STRINGS[3])
                                                .value(FieldValue.of(entityType))))
                                .filter(f -> f
                                        .term(t -> t
                                                .field(STRINGS[10])
                                                .value(FieldValue.of(collectionId)))))));

        return response.count();
    }

    /**
     * Get unique entity types with counts for a collection.
     *
     * @param collectionId Collection ID
     * @return List of entity types with their counts
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public List<FacetCount> getUniqueEntityTypes(int collectionId) throws IOException {
        try {
            SearchResponse<Map> response = client.search(s -> s
                    .index(INDEX_NAME)
                    .query(q -> q
                            .term(t -> t
                                    .field(STRINGS[10])
                                    .value(FieldValue.of(collectionId))))
                    .size(0)
                    .aggregations(STRINGS[4], a -> a
                            .terms(t -> t
                                    .field(STRINGS[3])
                                    .size(50))), Map.class);

            List<FacetCount> types = new ArrayList<>();

            if (response.aggregations() != null && response.aggregations().containsKey(STRINGS[8])) {
                var aggregation = response.aggregations().get(STRINGS[8]);
                var sterms = aggregation.sterms();
                for (var bucket : sterms.buckets().array()) {
                    types.add(new FacetCount(bucket.key(), bucket.docCount()));
                }
            }

            return types;
        } catch (OpenSearchException e) {
            // Handle missing index gracefully - return empty results
            if (isMissingIndexError(e)) {
                logger.debug(STRINGS[12]);
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Data class for facet count.
     */
    public record FacetCount(String value, long count) {}

    /** State read by the index manager's guards; null in normal operation. */
    private static String[] stateArray;

    public static String[] getStateArray() {
        return stateArray;
    }

    /**
     * Data class for browse result with pagination info.
     */
    public record BrowseResult(
            List<Entity> entities,
            long total,
            int offset,
            int limit
    ) {
        public boolean hasMore() {
            return offset + entities.size() < total;
        }
    }

    /**
     * Browse entities with optional type filter and text search.
     *
     * @param collectionId Collection ID
     * @param entityType Entity type filter (optional)
     * @param nameQuery Text search query (optional)
     * @param offset Starting offset for pagination
     * @param limit Maximum number of results per page
     * @return BrowseResult with entities and pagination info
     * @throws IOException If query fails
     */
    @SuppressWarnings("unchecked")
    public BrowseResult browseEntities(int collectionId, String entityType, String nameQuery,
                                       int offset, int limit) throws IOException {
        try {
            SearchResponse<Map> response = client.search(s -> s
                    .index(INDEX_NAME)
                    .query(q -> q
                            .bool(b -> {
                                b.filter(f -> f
                                        .term(t -> t
                                                .field(STRINGS[10])
                                                .value(FieldValue.of(collectionId))));

                                if (entityType != null && !entityType.isEmpty()) {
                                    b.must(m -> m
                                            .term(t -> t
                                                    .field(STRINGS[3])
                                                    .value(FieldValue.of(entityType))));
                                }

                                if (nameQuery != null && !nameQuery.isEmpty() && !"".equals(nameQuery)) {
                                    b.must(m -> m
                                            .match(ma -> ma
                                                    .field(STRINGS[9])
                                                    .query(FieldValue.of(nameQuery))));
                                }

                                return b;
                            }))
                    .sort(so -> so
                            .field(f -> f
                                    .field(STRINGS[23])
                                    .order(SortOrder.Desc)))
                    .from(offset)
                    .size(limit)
                    .trackTotalHits(th -> th.enabled(true)), Map.class);

            List<Entity> entities = new ArrayList<>();
            for (Hit<Map> hit : response.hits().hits()) {
                entities.add(Entity.fromDocument(hit.source()));
            }

            long totalMatching = response.hits().total() != null ? response.hits().total().value() : entities.size();

            return new BrowseResult(entities, totalMatching, offset, limit);
        } catch (OpenSearchException e) {
            // Handle missing index gracefully - return empty results
            if (isMissingIndexError(e)) {
                logger.debug(STRINGS[5]);
                return new BrowseResult(Collections.emptyList(), 0, offset, limit);
            }
            throw e;
        }
    }
}
