/*
 * Stores knowledge-graph triples as documents in one OpenSearch index and reads them back through
 * lookups by ID, term queries, vector similarity and aggregations. A static string table is built
 * once when the class loads, and every field name, index name and log text below is read from it
 * by slot number. Writes all go through bulkIndexTriples. It first fetches the chunk ID lists
 * already stored for the incoming triples, merges them into the new documents and then sends bulk
 * requests in batches of batchSize. Reads build one search, get or count request each, and two of
 * them run inside the retry helper of the shared OpensearchJavaClient.
 */
package com.dalteria.kg.index;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.kg.model.Triple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch._types.aggregations.Aggregate;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.MgetResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.get.GetResult;

/**
 * Indexes and retrieves knowledge-graph triples in OpenSearch.
 */
public class TripleIndexer {

    /**
     * Filled by the static block before the logger, index name and batchSize initializers run, so
     * those initializers can read slots from it.
     */
    private static final String[] encodedStrings;

    static {
        // Builds the string table from two packed, XOR-encoded blobs
        String[] decoded = new String[39];
        // The first call returns the next free slot, so the second blob's entries follow directly
        // after the first blob's entries in the same 39-slot array.
        int count = decodeStrings("", 9, 7, decoded, 0);
        decodeStrings("", 10, 20, decoded, count);
        encodedStrings = decoded;
    }

    /**
     * Logger name and index name are both table slots, resolved once at class load.
     */
    private static final SBLogger logger = LogManager.getLogger(encodedStrings[25]);
    private static final String indexName = encodedStrings[29];

    /**
     * All requests in this class go through this client, while javaClient is used only for its
     * retry helper.
     */
    private final OpenSearchClient client;
    private final OpensearchJavaClient javaClient;

    /**
     * Read from a JVM system property named by slot 18, defaulting to 300 when unset and never
     * below 50; for example a property value of 20 yields 50, and 1000 yields 1000.
     */
    static final int batchSize = Math.max(50, Integer.getInteger(encodedStrings[18], 300));

    public TripleIndexer(OpenSearchClient client) {
        this.client = client;
        this.javaClient = OpensearchJavaClient.getInstance();
    }

    /**
     * Decodes one blob into the string table. The first entry has the given length,
     * every following entry is prefixed by a length character.
     * Returns the next free slot in the table.
     */
    private static int decodeStrings(String blob, int firstLength, int key, String[] out, int count) {
        // Seven-entry cycle combined with the per-blob key, so character i uses key ^ keyTable[i %
        // 7].
        int[] keyTable = {63, 107, 71, 25, 3, 70, 4};
        int length = blob.length();
        int chunkLength = firstLength;
        // Starting at -1 lets the pos++ at the top of each pass land on 0 for the first entry and
        // step over the length character for every later entry.
        int pos = -1;
        while (true) {
            pos++;
            // For firstLength 9, the first pass decodes characters 0 to 8; pos then becomes 9, the
            // character at 9 gives the next length, and the next pass starts at 10.
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ keyTable[i % 7]));
            }
            // Interning makes equal decoded strings share one instance.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            // Stops once the end of the blob is reached right after an entry, and returns the
            // count so a later call can continue filling the table.
            if (pos >= length) {
                return count;
            }
            chunkLength = blob.charAt(pos);
        }
    }

    /**
     * Load the stored chunk ID lists for a set of triples using _mget.
     * Returns a map of tripleId -> existing chunk ID list.
     */
    private Map<String, List<String>> loadExistingChunkIds(List<Triple> triples) {
        // On any failure the exception is only logged at debug level and whatever was collected is
        // returned. Callers then index the triples without merging stored chunk IDs.
        Map<String, List<String>> existing = new HashMap<>();
        try {
            // Duplicate triple IDs are removed so each document is requested once.
            List<String> ids = triples.stream()
                    .map(Triple::tripleId)
                    .distinct()
                    .toList();
            MgetResponse<Map> mget = client.mget(m -> m.index(indexName).ids(ids), Map.class);
            for (var item : mget.docs()) {
                GetResult<Map> getResult = item.result();
                if (getResult != null && getResult.found() && getResult.source() != null) {
                    Object chunksObj = getResult.source().get(encodedStrings[17]);
                    // Only non-empty list values are recorded, null elements are dropped and the
                    // rest are stored as strings, so a triple with no stored chunks has no map
                    // entry.
                    if (chunksObj instanceof List<?> existingChunks && !existingChunks.isEmpty()) {
                        List<String> chunkList = new ArrayList<>();
                        for (Object c : existingChunks) {
                            if (c != null) {
                                chunkList.add(c.toString());
                            }
                        }
                        // Keyed by the ID returned with each document, which is the same ID the
                        // bulk loop looks up by.
                        existing.put(getResult.id(), chunkList);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug(encodedStrings[6] + e.getMessage());
        }
        return existing;
    }

    /**
     * Index a single triple.
     */
    public void indexTriple(Triple triple) throws IOException {
        // Routing through the bulk path means a single write also merges in chunk IDs that are
        // already stored.
        bulkIndexTriples(List.of(triple));
        logger.debug(encodedStrings[36] + triple.toReadableString() + encodedStrings[34] + triple.tripleId() + "");
    }

    /**
     * Bulk index triples using OpenSearch Bulk API with _mget for existing chunk_ids.
     */
    public void bulkIndexTriples(List<Triple> triples) throws IOException {
        // Returning early skips the _mget and bulk calls, which would otherwise be sent with no
        // IDs or operations.
        if (triples.isEmpty()) return;

        // Pre-load existing chunk_ids so they can be merged into the new documents
        Map<String, List<String>> existingChunkMap = loadExistingChunkIds(triples);

        // One full-document index operation per triple. If a triple ID appears twice, both
        // operations are sent in order and each is merged only with the stored chunks, not with
        // the other.
        List<BulkOperation> operations = new ArrayList<>();
        for (Triple t : triples) {
            Map<String, Object> doc = t.toDocument();
            List<String> existingChunks = existingChunkMap.get(t.tripleId());
            if (existingChunks != null && !existingChunks.isEmpty()) {
                // Merge with existing chunk_ids
                Set<String> mergedChunks = new LinkedHashSet<>(existingChunks);
                Object newChunks = doc.get(encodedStrings[31]);
                if (newChunks instanceof List<?> nc) {
                    for (Object c : nc) {
                        if (c != null) mergedChunks.add(c.toString());
                    }
                }
                doc = new HashMap<>(doc);
                doc.put(encodedStrings[31], new ArrayList<>(mergedChunks));
            }
            // The lambda needs an effectively final reference, and doc may have been reassigned
            // above.
            final Map<String, Object> finalDoc = doc;
            operations.add(BulkOperation.of(op -> op
                    .index(idx -> idx
                            .index(indexName)
                            .id(t.tripleId())
                            .document(finalDoc)
                    )
            ));
        }

        // Execute in batches
        for (int i = 0; i < operations.size(); i += batchSize) {
            // subList gives views over consecutive ranges; for 700 operations and batchSize 300
            // the batches are 0–300, 300–600 and 600–700.
            List<BulkOperation> batch = operations.subList(i, Math.min(i + batchSize, operations.size()));
            BulkResponse response = client.bulk(b -> b.operations(batch));
            // Item failures inside a batch are logged with their ID and reason but not thrown, so
            // the remaining batches are still sent.
            if (response.errors()) {
                logger.warn(encodedStrings[10]);
                response.items().stream()
                        .filter(item -> item.error() != null)
                        .forEach(item -> logger.warn(encodedStrings[32] + item.id()
                                + encodedStrings[33] + item.error().reason()));
            }
        }

        // The batch count is a ceiling division; for example (700 + 299) / 300 = 3.
        logger.debug(encodedStrings[35] + triples.size()
                + encodedStrings[38]
                + ((triples.size() + batchSize - 1) / batchSize)
                + encodedStrings[21]);
    }

    /**
     * Get a triple by its ID.
     */
    public Optional<Triple> getTriple(String tripleId) throws IOException {
        GetResponse<Map> response = client.get(g -> g
                .index(indexName)
                .id(tripleId), Map.class);

        // A missing document yields an empty result rather than an exception.
        if (!response.found()) {
            return Optional.empty();
        }

        Map source = response.source();
        // A found document without a source is logged and treated as absent.
        if (source == null) {
            logger.warn(encodedStrings[3] + tripleId);
            return Optional.empty();
        }
        if (!(source instanceof Map)) {
            throw new IOException(encodedStrings[14] + tripleId);
        }
        // Converts the raw source map back into a Triple.
        return Optional.of(Triple.fromDocument(source));
    }

    /**
     * Find a triple matching exact subject, predicate, and object.
     */
    public Optional<Triple> findTriple(String subjectId, String predicate, String objectId, int collectionId) throws IOException {
        // All four term clauses must match, and size 1 means only the first hit is returned even
        // if several documents match.
        SearchResponse<Map> response = client.search(s -> s
                .index(indexName)
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m.term(t -> t.field(encodedStrings[5]).value(FieldValue.of(subjectId))))
                                .must(m -> m.term(t -> t.field(encodedStrings[7]).value(FieldValue.of(predicate))))
                                .must(m -> m.term(t -> t.field(encodedStrings[2]).value(FieldValue.of(objectId))))
                                .must(m -> m.term(t -> t.field(encodedStrings[15]).value(FieldValue.of(collectionId))))
                        )
                )
                .size(1), Map.class);

        if (response.hits().hits().isEmpty()) {
            return Optional.empty();
        }

        Map source = response.hits().hits().get(0).source();
        if (source == null) {
            logger.warn(encodedStrings[22]);
            return Optional.empty();
        }
        if (!(source instanceof Map)) {
            logger.warn(encodedStrings[22]);
            return Optional.empty();
        }
        return Optional.of(Triple.fromDocument(source));
    }

    /**
     * Find all triples involving a specific entity.
     * Uses javaClient.executeWithRetry().
     */
    public List<Triple> findTriplesForEntity(String entityId, int collectionId, int limit) throws IOException {
        try {
            // The search runs inside the retry helper, labelled with slot 1; an
            // OpenSearchException that comes out of it is handled below.
            return javaClient.executeWithRetry(() -> {
                SearchResponse<Map> response = client.search(s -> s
                        .index(indexName)
                        .query(q -> q
                                .bool(b -> b
                                        .should(m -> m.term(t -> t.field(encodedStrings[9]).value(FieldValue.of(entityId))))
                                        .should(m -> m.term(t -> t.field(encodedStrings[2]).value(FieldValue.of(entityId))))
                                        .minimumShouldMatch("")
                                        .filter(m -> m.term(t -> t.field(encodedStrings[15]).value(FieldValue.of(collectionId))))
                                )
                        )
                        .sort(so -> so.field(f -> f.field(encodedStrings[19]).order(SortOrder.Desc)))
                        .size(limit), Map.class);

                List<Triple> results = new ArrayList<>();
                for (var hit : response.hits().hits()) {
                    results.add(Triple.fromDocument(hit.source()));
                }
                return results;
            }, encodedStrings[1]);
        } catch (OpenSearchException e) {
            // A missing index means nothing has been indexed yet, so an empty list is returned;
            // any other OpenSearch error is rethrown.
            if (isIndexMissing(e)) {
                logger.debug(encodedStrings[11]);
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Find triples where this entity is the subject.
     */
    public List<Triple> findTriplesWithSubject(String subjectId, int collectionId, int limit) throws IOException {
        // Subject term must match within the collection, sorted descending by slot 23, at most
        // limit hits.
        SearchResponse<Map> response = client.search(s -> s
                .index(indexName)
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m.term(t -> t.field(encodedStrings[5]).value(FieldValue.of(subjectId))))
                                .filter(m -> m.term(t -> t.field(encodedStrings[15]).value(FieldValue.of(collectionId))))
                        )
                )
                .sort(so -> so.field(f -> f.field(encodedStrings[23]).order(SortOrder.Desc)))
                .size(limit), Map.class);

        List<Triple> results = new ArrayList<>();
        for (var hit : response.hits().hits()) {
            results.add(Triple.fromDocument(hit.source()));
        }
        return results;
    }

    /**
     * Find triples where this entity is the object.
     */
    public List<Triple> findTriplesWithObject(String objectId, int collectionId, int limit) throws IOException {
        // Same shape as findTriplesWithSubject, matching a different field.
        SearchResponse<Map> response = client.search(s -> s
                .index(indexName)
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m.term(t -> t.field(encodedStrings[0]).value(FieldValue.of(objectId))))
                                .filter(m -> m.term(t -> t.field(encodedStrings[15]).value(FieldValue.of(collectionId))))
                        )
                )
                .sort(so -> so.field(f -> f.field(encodedStrings[23]).order(SortOrder.Desc)))
                .size(limit), Map.class);

        List<Triple> results = new ArrayList<>();
        for (var hit : response.hits().hits()) {
            results.add(Triple.fromDocument(hit.source()));
        }
        return results;
    }

    /**
     * Find triples similar to a query vector.
     */
    public List<Triple> findSimilarTriples(float[] embedding, int collectionId, double threshold, int limit) throws IOException {
        // k-nearest-neighbour search with k equal to limit, restricted by the collection filter;
        // minScore drops any hit scoring below threshold.
        SearchResponse<Map> response = client.search(s -> s
                .index(encodedStrings[37])
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m.knn(knn -> knn
                                        .field(encodedStrings[30])
                                        .vector(embedding)
                                        .k(limit)
                                ))
                                .filter(f -> f.term(t -> t.field(encodedStrings[15]).value(FieldValue.of(collectionId))))
                        )
                )
                .minScore(threshold)
                .size(limit), Map.class);

        List<Triple> results = new ArrayList<>();
        for (var hit : response.hits().hits()) {
            results.add(Triple.fromDocument(hit.source()));
        }
        return results;
    }

    /**
     * Find all triples with a specific predicate.
     * Uses javaClient.executeWithRetry().
     */
    public List<Triple> findTriplesByPredicate(String predicate, int collectionId, int limit) throws IOException {
        // Retried through the helper under the slot 28 label; unlike findTriplesForEntity, a
        // missing index is not turned into an empty list here.
        return javaClient.executeWithRetry(() -> {
            SearchResponse<Map> response = client.search(s -> s
                    .index(indexName)
                    .query(q -> q
                            .bool(b -> b
                                    .must(m -> m.term(t -> t.field(encodedStrings[7]).value(FieldValue.of(predicate))))
                                    .filter(f -> f.term(t -> t.field(encodedStrings[15]).value(FieldValue.of(collectionId))))
                            )
                    )
                    .sort(s2 -> s2.field(f -> f.field(encodedStrings[23]).order(SortOrder.Desc)))
                    .size(limit), Map.class);

            List<Triple> results = new ArrayList<>();
            for (var hit : response.hits().hits()) {
                results.add(Triple.fromDocument(hit.source()));
            }
            return results;
        }, encodedStrings[28]);
    }

    /**
     * Get all triples related to specific chunks.
     */
    public List<Triple> getTriplesForChunks(List<String> chunkIds, int collectionId) throws IOException {
        // An empty list returns immediately instead of sending a terms query with no values.
        if (chunkIds.isEmpty()) return List.of();

        // A triple matches if any of its chunk IDs is in chunkIds, and at most 1000 hits are
        // returned.
        SearchResponse<Map> response = client.search(s -> s
                .index(indexName)
                .query(q -> q
                        .bool(b -> b
                                .must(m -> m.terms(t -> t
                                        .field(encodedStrings[31])
                                        .terms(tv -> tv.value(chunkIds.stream()
                                                .map(FieldValue::of)
                                                .toList()))
                                ))
                                .filter(f -> f.term(t -> t.field(encodedStrings[20]).value(FieldValue.of(collectionId))))
                        )
                )
                .size(1000), Map.class);

        List<Triple> results = new ArrayList<>();
        for (var hit : response.hits().hits()) {
            results.add(Triple.fromDocument(hit.source()));
        }
        return results;
    }

    /**
     * Delete a triple by its ID.
     */
    public void deleteTriple(String tripleId) throws IOException {
        // Logs the ID after the delete call returns.
        client.delete(d -> d.index(indexName).id(tripleId));
        logger.debug(encodedStrings[12] + tripleId);
    }

    /**
     * Update a triple.
     */
    public void updateTriple(Triple triple) throws IOException {
        // An update is a full re-index through the bulk path, so stored chunk IDs are merged in
        // rather than replaced.
        indexTriple(triple);
    }

    /**
     * Get the total triple count for a collection.
     */
    public long countTriples(int collectionId) throws IOException {
        // Counts the documents whose collection term equals collectionId, without fetching any of
        // them.
        var response = client.count(c -> c
                .index(indexName)
                .query(q -> q.term(t -> t.field(encodedStrings[15]).value(FieldValue.of(collectionId)))));
        return response.count();
    }

    /**
     * Get distinct predicates for a collection.
     */
    public List<String> getUniquePredicates(int collectionId) throws IOException {
        // Uses an aggregation size of 10000.
        return getUniquePredicates(collectionId, 10000);
    }

    /**
     * Get distinct predicates with configurable aggregation size.
     */
    public List<String> getUniquePredicates(int collectionId, int aggSize) throws IOException {
        // Clamps the size to 1–65536; for example 0 becomes 1 and 100000 becomes 65536.
        int boundedSize = Math.min(Math.max(aggSize, 1), 65536);
        try {
            // A collectionId of zero or below matches the whole index instead of one collection.
            SearchResponse<Map> response = client.search(s -> s
                    .index(indexName)
                    .query(q -> collectionId > 0
                            ? q.term(t -> t.field(encodedStrings[15]).value(FieldValue.of(collectionId)))
                            : q.matchAll(m -> m))
                    .size(0)
                    .aggregations(encodedStrings[27], a -> a
                            .terms(t -> t
                                    .field(encodedStrings[8])
                                    .size(boundedSize))),
                    Map.class);

            Map<String, String> uniquePredicates = new LinkedHashMap<>();
            Aggregate predAgg = response.aggregations().get(encodedStrings[24]);
            // Buckets are read only when the aggregation is present and holds string terms;
            // otherwise the result is empty.
            if (predAgg != null && predAgg.isSterms()) {
                predAgg.sterms().buckets().array().forEach(bucket -> {
                    // Keys are lowercased and only the first occurrence is kept, so "Owns" and
                    // "owns" collapse into one entry, in bucket order.
                    String key = bucket.key().toLowerCase();
                    if (!uniquePredicates.containsKey(key)) {
                        uniquePredicates.put(key, key);
                    }
                });
            }
            return new ArrayList<>(uniquePredicates.values());
        } catch (OpenSearchException e) {
            if (isIndexMissing(e)) {
                logger.debug(encodedStrings[16]);
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Check if the exception is caused by a missing index.
     */
    private boolean isIndexMissing(OpenSearchException e) {
        // Detection relies only on substrings of the exception message; a null message never
        // counts as a missing index.
        String msg = e.getMessage();
        return msg != null && (msg.contains(encodedStrings[4]) || msg.contains(encodedStrings[13]))
                || (msg != null && msg.contains(encodedStrings[26]));
    }

}
