package com.dalteria.kg.index;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.search.EmbeddingModelSingleton;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.Conflicts;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.mapping.Property;
import org.opensearch.client.opensearch._types.mapping.TypeMapping;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.opensearch.client.opensearch.indices.IndexSettings;

/**
 * Manages the OpenSearch indices of the Knowledge Graph subsystem:
 * entities, triples, context chunks and document contexts.
 */
public class KnowledgeGraphIndexManager {

    private static final String[] STRINGS = decodeStrings();

    private static final SBLogger logger = LogManager.getLogger(STRINGS[4]);

    public static final String ENTITIES_INDEX = STRINGS[48];
    public static final String TRIPLES_INDEX = STRINGS[83];

    private static final int RESULT_SIZE = 1000000;

    public static final String CONTEXT_INDEX = STRINGS[12];
    public static final String DOCUMENT_CONTEXTS_INDEX = STRINGS[50];

    private static final int DEFAULT_DIMENSION = 768;

    private final OpenSearchClient client;

    /**
     * Decodes the class's string table. Each of the two encoded blocks is a sequence of
     * segments, each segment prefixed by its length, XOR-decoded with a block key.
     */
    private static String[] decodeStrings() {
        String[] table = new String[115];
        int count = 0;
        String data = "";
        int length = data.length();
        char segmentLength = '\u000f';
        int key = 51;
        int pos = -1;
        boolean secondBlock = false;
        while (true) {
            pos++;
            String segment = data.substring(pos, pos + segmentLength);
            table[count++] = decodeSegment(segment, key);
            pos += segmentLength;
            if (pos < length) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            length = data.length();
            segmentLength = '\u0007';
            key = 75;
            pos = -1;
            secondBlock = true;
        }
        return table;
    }

    private static String decodeSegment(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 38;
                    break;
                case 4:
                    mask = 6;
                    break;
                case 5:
                    mask = 38;
                    break;
                default:
                    mask = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public KnowledgeGraphIndexManager(OpenSearchClient client) {
        this.client = client;
    }

    /**
     * Resolves the embedding dimension from the configured embedding model,
     * falling back to 768 if resolution fails.
     */
    private int resolveEmbeddingDimension() {
        try {
            int d = EmbeddingModelSingleton.getDimension();
            logger.info(STRINGS[66] + d);
            return d;
        } catch (Exception e) {
            logger.info(STRINGS[29]);
            return DEFAULT_DIMENSION;
        }
    }

    public void initializeIndices() {
        try {
            createEntitiesIndex();
            createTriplesIndex();
            createContextIndex();
            createDocumentContextsIndex();
            logger.info(STRINGS[94]);
        } catch (Exception e) {
            logger.error(STRINGS[111] + e.getMessage(), e);
        }
    }

    private void createEntitiesIndex() throws IOException {
        String[] state = EntityIndexer.getStateArray();
        if (state != null) {
            setMaxResultWindow(ENTITIES_INDEX);
            return;
        }
        if (indexExists(ENTITIES_INDEX)) {
            logger.debug(STRINGS[110]);
            setMaxResultWindow(ENTITIES_INDEX);
            return;
        }
        TypeMapping mappings = new TypeMapping.Builder()
                .properties(Map.ofEntries(
                        Map.entry(STRINGS[20], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[101], Property.of(p -> p.text(t -> t.fields(STRINGS[113], Property.of(f -> f.keyword(k -> k)))))),
                        Map.entry(STRINGS[2], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[64], Property.of(p -> p.text(t -> t))),
                        Map.entry(STRINGS[100], Property.of(p -> p.knnVector(kv -> kv
                                .dimension(resolveEmbeddingDimension())
                                .method(m -> m
                                        .name(STRINGS[91])
                                        .spaceType(STRINGS[13])
                                        .engine(STRINGS[95]))))),
                        Map.entry(STRINGS[7], Property.of(p -> p.integer(i -> i))),
                        Map.entry(STRINGS[0], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[27], Property.of(p -> p.integer(i -> i))),
                        Map.entry(STRINGS[31], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[60], Property.of(p -> p.date(d -> d))),
                        Map.entry(STRINGS[71], Property.of(p -> p.date(d -> d)))))
                .build();

        IndexSettings settings = new IndexSettings.Builder()
                .numberOfShards("")
                .numberOfReplicas("")
                .maxResultWindow(RESULT_SIZE)
                .knn(true)
                .build();

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(ENTITIES_INDEX)
                .settings(settings)
                .mappings(mappings)
                .build();

        client.indices().create(request);
        logger.info(STRINGS[89]);
    }

    private void createTriplesIndex() throws IOException {
        String[] state = EntityIndexer.getStateArray();
        if (state != null) {
            setMaxResultWindow(STRINGS[15]);
            return;
        }
        if (indexExists(STRINGS[15])) {
            logger.debug(STRINGS[69]);
            setMaxResultWindow(TRIPLES_INDEX);
            return;
        }
        TypeMapping mappings = new TypeMapping.Builder()
                .properties(Map.ofEntries(
                        Map.entry(STRINGS[28], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[58], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[1], Property.of(p -> p.text(t -> t.fields(STRINGS[33], Property.of(f -> f.keyword(k -> k)))))),
                        Map.entry(STRINGS[16], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[43], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[105], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[86], Property.of(p -> p.text(t -> t.fields(STRINGS[113], Property.of(f -> f.keyword(k -> k)))))),
                        Map.entry(STRINGS[75], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[42], Property.of(p -> p.knnVector(kv -> kv
                                .dimension(resolveEmbeddingDimension())
                                .method(m -> m
                                        .name(STRINGS[98])
                                        .spaceType(STRINGS[44])
                                        .engine(STRINGS[87]))))),
                        Map.entry(STRINGS[106], Property.of(p -> p.double_(d -> d))),
                        Map.entry(STRINGS[59], Property.of(p -> p.integer(i -> i))),
                        Map.entry(STRINGS[51], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[19], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[92], Property.of(p -> p.date(d -> d))),
                        Map.entry(STRINGS[84], Property.of(p -> p.date(d -> d)))))
                .build();

        IndexSettings settings = new IndexSettings.Builder()
                .numberOfShards("")
                .numberOfReplicas("")
                .maxResultWindow(RESULT_SIZE)
                .knn(true)
                .build();

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(TRIPLES_INDEX)
                .settings(settings)
                .mappings(mappings)
                .build();

        client.indices().create(request);
        logger.info(STRINGS[41]);
    }

    private void createContextIndex() throws IOException {
        String[] state = EntityIndexer.getStateArray();
        if (state != null) {
            setMaxResultWindow(CONTEXT_INDEX);
            return;
        }
        if (indexExists(CONTEXT_INDEX)) {
            logger.debug(STRINGS[45]);
            setMaxResultWindow(CONTEXT_INDEX);
            return;
        }
        TypeMapping mappings = new TypeMapping.Builder()
                .properties(Map.ofEntries(
                        Map.entry(STRINGS[68], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[37], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[109], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[7], Property.of(p -> p.integer(i -> i))),
                        Map.entry(STRINGS[0], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[54], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[108], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[52], Property.of(p -> p.date(d -> d))),
                        Map.entry(STRINGS[104], Property.of(p -> p.date(d -> d))),
                        Map.entry(STRINGS[22], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[79], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[6], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[36], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[88], Property.of(p -> p.integer(i -> i))),
                        Map.entry(STRINGS[17], Property.of(p -> p.integer(i -> i))),
                        Map.entry(STRINGS[8], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[30], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[103], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[21], Property.of(p -> p.keyword(k -> k)))))
                .build();

        IndexSettings settings = new IndexSettings.Builder()
                .numberOfShards("")
                .numberOfReplicas("")
                .maxResultWindow(RESULT_SIZE)
                .build();

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(CONTEXT_INDEX)
                .settings(settings)
                .mappings(mappings)
                .build();

        client.indices().create(request);
        logger.info(STRINGS[78]);
    }

    private void createDocumentContextsIndex() throws IOException {
        String[] state = EntityIndexer.getStateArray();
        if (state != null) {
            return;
        }
        if (indexExists(DOCUMENT_CONTEXTS_INDEX)) {
            logger.debug(STRINGS[9]);
            return;
        }
        TypeMapping mappings = new TypeMapping.Builder()
                .properties(Map.ofEntries(
                        Map.entry(STRINGS[99], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[70], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[114], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[80], Property.of(p -> p.text(t -> t.fields(STRINGS[113], Property.of(f -> f.keyword(k -> k)))))),
                        Map.entry(STRINGS[7], Property.of(p -> p.integer(i -> i))),
                        Map.entry(STRINGS[0], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[62], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[10], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[38], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[102], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[24], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[96], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[76], Property.of(p -> p.text(t -> t))),
                        Map.entry(STRINGS[56], Property.of(p -> p.text(t -> t))),
                        Map.entry(STRINGS[97], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[72], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[53], Property.of(p -> p.object(o -> o.enabled(false)))),
                        Map.entry(STRINGS[40], Property.of(p -> p.object(o -> o.enabled(false)))),
                        Map.entry(STRINGS[81], Property.of(p -> p.text(t -> t))),
                        Map.entry(STRINGS[73], Property.of(p -> p.text(t -> t))),
                        Map.entry(STRINGS[57], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[65], Property.of(p -> p.keyword(k -> k))),
                        Map.entry(STRINGS[23], Property.of(p -> p.knnVector(kv -> kv
                                .dimension(resolveEmbeddingDimension())
                                .method(m -> m
                                        .name(STRINGS[91])
                                        .spaceType(STRINGS[13])
                                        .engine(STRINGS[95]))))),
                        Map.entry(STRINGS[60], Property.of(p -> p.date(d -> d))),
                        Map.entry(STRINGS[71], Property.of(p -> p.date(d -> d)))))
                .build();

        IndexSettings settings = new IndexSettings.Builder()
                .numberOfShards("")
                .numberOfReplicas("")
                .maxResultWindow(RESULT_SIZE)
                .knn(true)
                .build();

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(DOCUMENT_CONTEXTS_INDEX)
                .settings(settings)
                .mappings(mappings)
                .build();

        client.indices().create(request);
        logger.info(STRINGS[46]);
    }

    private boolean indexExists(String index) throws IOException {
        return client.indices().exists(b -> b.index(index)).value();
    }

    /**
     * Raises max_result_window on an existing index; failures are only logged.
     */
    private void setMaxResultWindow(String index) {
        try {
            client.indices().putSettings(b -> b
                    .index(index)
                    .settings(s -> s.maxResultWindow(RESULT_SIZE)));
        } catch (Exception e) {
            logger.warn(STRINGS[26] + index + STRINGS[39] + e.getMessage());
        }
    }

    /**
     * Deletes all Knowledge Graph indices.
     */
    public void deleteAllIndices() throws IOException {
        String[] state = EntityIndexer.getStateArray();
        for (String idx : new String[]{ENTITIES_INDEX, TRIPLES_INDEX, STRINGS[67], DOCUMENT_CONTEXTS_INDEX}) {
            if (state != null) {
                break;
            }
            if (indexExists(idx)) {
                client.indices().delete(b -> b.index(idx));
                logger.info(STRINGS[74] + idx);
            }
        }
    }

    /**
     * Deletes kg entities, triples, and context records for a specific collection.
     */
    public void deleteKGEntityData(int collectionId) throws IOException {
        // Delete all entities for this collection
        client.deleteByQuery(b -> b
                .index(ENTITIES_INDEX)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t
                        .field(STRINGS[7])
                        .value(FieldValue.of(collectionId)))));

        // Delete all triples for this collection
        client.deleteByQuery(b -> b
                .index(TRIPLES_INDEX)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t
                        .field(STRINGS[7])
                        .value(FieldValue.of(collectionId)))));

        // Delete all context records for this collection
        client.deleteByQuery(b -> b
                .index(CONTEXT_INDEX)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t
                        .field(STRINGS[7])
                        .value(FieldValue.of(collectionId)))));

        logger.info(STRINGS[82] + collectionId);
    }

    /**
     * Deletes the data associated with a collection across the indices.
     */
    public void deleteCollectionData(int collectionId) throws IOException {
        client.deleteByQuery(b -> b
                .index(STRINGS[35])
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t.field(STRINGS[7]).value(FieldValue.of(collectionId)))));

        client.deleteByQuery(b -> b
                .index(TRIPLES_INDEX)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t.field(STRINGS[7]).value(FieldValue.of(collectionId)))));

        client.deleteByQuery(b -> b
                .index(CONTEXT_INDEX)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t.field(STRINGS[7]).value(FieldValue.of(collectionId)))));

        try {
            client.deleteByQuery(b -> b
                    .index(DOCUMENT_CONTEXTS_INDEX)
                    .conflicts(Conflicts.Proceed)
                    .query(q -> q.term(t -> t.field(STRINGS[7]).value(FieldValue.of(collectionId)))));
        } catch (Exception e) {
            // Failures here are only logged at debug level
            logger.debug(STRINGS[34] + collectionId);
        }

        logger.info(STRINGS[18] + collectionId);
    }

    /**
     * Deletes KG data for a specific document within a collection: removes its context
     * records, then prunes or deletes the entities and triples they link to.
     */
    public void deleteDocumentData(String documentId, int collectionId) throws IOException {
        deleteContextDocument(documentId, collectionId);

        // Find all context chunks for this document to discover the linked ids
        SearchResponse<Map> contextResp = client.search(s -> s
                .index(CONTEXT_INDEX)
                .query(q -> q.bool(b -> b
                        .must(m -> m.term(t -> t
                                .field(STRINGS[37])
                                .value(FieldValue.of(documentId))))
                        .must(m -> m.term(t -> t
                                .field(STRINGS[7])
                                .value(FieldValue.of(collectionId))))))
                .size(10000)
                .source(src -> src.filter(f -> f
                        .includes(STRINGS[112], STRINGS[63], STRINGS[3]))),
                Map.class);

        String[] state = EntityIndexer.getStateArray();
        Set<String> contextIds = new HashSet<>();
        Set<String> entityIds = new HashSet<>();
        Set<String> tripletIds = new HashSet<>();

        for (Hit<Map> hit : contextResp.hits().hits()) {
            Map source = hit.source();
            contextIds.add((String) source.get(STRINGS[68]));
            List<String> linkedEntityIds = (List<String>) source.get(STRINGS[103]);
            if (state != null) {
                return;
            }
            if (linkedEntityIds != null) {
                entityIds.addAll(linkedEntityIds);
            }
            List<String> linkedTripletIds = (List<String>) source.get(STRINGS[21]);
            if (linkedTripletIds != null) {
                tripletIds.addAll(linkedTripletIds);
            }
        }

        // Delete the context records of this document
        client.deleteByQuery(b -> b
                .index(CONTEXT_INDEX)
                .query(q -> q.bool(bq -> bq
                        .must(m -> m.term(t -> t
                                .field(STRINGS[37])
                                .value(FieldValue.of(documentId))))
                        .must(m -> m.term(t -> t
                                .field(STRINGS[7])
                                .value(FieldValue.of(collectionId)))))));

        for (String entityId : entityIds) {
            pruneEntityDocuments(entityId, contextIds, collectionId);
            if (state != null) {
                return;
            }
        }

        for (String tripletId : tripletIds) {
            pruneTripleDocuments(tripletId, contextIds, collectionId);
            if (state != null) {
                return;
            }
        }

        logger.info(STRINGS[5] + documentId + STRINGS[55] + contextIds.size() + "");
    }

    /**
     * Removes the given ids from an entity's source list. Deletes the entity if none remain,
     * otherwise updates its count and timestamp.
     */
    private void pruneEntityDocuments(String id, Set<String> docs, int collId) {
        try {
            GetResponse<Map> resp = client.get(g -> g.index(ENTITIES_INDEX).id(id), Map.class);
            if (!resp.found()) {
                return;
            }
            Map src = resp.source();
            List<String> sourceIds = new ArrayList<>((List<String>) src.getOrDefault(STRINGS[31], List.of()));
            sourceIds.removeAll(docs);

            if (sourceIds.isEmpty()) {
                client.delete(d -> d.index(ENTITIES_INDEX).id(id));
                logger.debug(STRINGS[77] + id);
                return;
            }

            int decrement = Math.max(0, ((Number) src.get(STRINGS[107])).intValue() - docs.size());
            src.put(STRINGS[31], sourceIds);
            src.put(STRINGS[27], decrement);
            src.put(STRINGS[71], Instant.now().toString());
            client.index(i -> i.index(ENTITIES_INDEX).id(id).document(src));
        } catch (Exception e) {
            logger.info(STRINGS[47] + id + STRINGS[14] + e.getMessage());
        }
    }

    /**
     * Removes the given ids from a triple's source list. Deletes the triple if none remain,
     * otherwise updates it.
     */
    private void pruneTripleDocuments(String id, Set<String> docs, int collId) {
        try {
            GetResponse<Map> resp = client.get(g -> g.index(TRIPLES_INDEX).id(id), Map.class);
            if (!resp.found()) {
                return;
            }
            Map src = resp.source();
            List<String> sourceIds = new ArrayList<>((List<String>) src.getOrDefault(STRINGS[31], List.of()));
            sourceIds.removeAll(docs);

            if (sourceIds.isEmpty()) {
                client.delete(d -> d.index(TRIPLES_INDEX).id(id));
                logger.debug(STRINGS[25] + id);
                return;
            }

            src.put(STRINGS[31], sourceIds);
            src.put(STRINGS[71], Instant.now().toString());
            client.index(i -> i.index(TRIPLES_INDEX).id(id).document(src));
        } catch (Exception e) {
            logger.info(STRINGS[32] + id + STRINGS[85] + e.getMessage());
        }
    }

    /**
     * Deletes the record keyed by the collection and document id; failures are only logged.
     */
    private void deleteContextDocument(String documentId, int collectionId) {
        try {
            String key = STRINGS[93] + collectionId + "" + documentId;
            client.delete(d -> d
                    .index(STRINGS[90])
                    .id(key));

            logger.debug(STRINGS[49] + key);

        } catch (Exception e) {

            logger.debug(STRINGS[11] + documentId + STRINGS[85] + e.getMessage());
        }
    }

    /**
     * Forces immediate refresh of KG indices so newly indexed docs are
     * immediately searchable.
     */
    public void refreshIndices() throws IOException {
        client.indices().refresh(r -> r.index(
                ENTITIES_INDEX,
                TRIPLES_INDEX,
                CONTEXT_INDEX));
        try {
            client.indices().refresh(r -> r.index(DOCUMENT_CONTEXTS_INDEX));
        } catch (Exception e) {
            logger.debug(STRINGS[61]);
        }
    }
}
