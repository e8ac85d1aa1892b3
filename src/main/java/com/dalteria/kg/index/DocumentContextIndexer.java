/*
 * Stores DocumentContext records in an OpenSearch index and reads them back in several ways: by
 * id, by a text field, by URL, by embedding nearness, through a filtered and paged browse, and as
 * term-count facets. Most requests target INDEX_NAME, and most queries are scoped by a term filter
 * on a collection id. Field names, the index name and log text are read by position from the
 * strings table. The static initializer fills that table and then sets INDEX_NAME and logger,
 * before any instance can exist. Reads and deletes catch OpenSearchException and, when
 * isMissingIndex matches, return an empty result instead of throwing, so callers can query before
 * the index has been created.
 */
package com.dalteria.kg.index;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.model.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch._types.aggregations.Aggregate;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.CountResponse;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;

/**
 * Manages the storage and retrieval of document contexts in OpenSearch.
 * Indexer class for DocumentContext.
 */
public class DocumentContextIndexer {
    /**
     * Assigned in the static initializer only after the strings table is filled, because its name
     * comes from that table.
     */
    private static final SBLogger logger;

    /**
     * Resolved from entry 7 of the strings table at class load, so it holds a value before any
     * request method can run.
     */
    public static final String INDEX_NAME;

    /**
     * Holds 41 entries filled once by the static initializer; every field name, message and lookup
     * key in this class is an index into it, so changing the decode order would shift every
     * lookup.
     */
    private static final String[] strings;

    /**
     * Shared by all methods; this class adds no locking or state of its own around it.
     */
    private final OpenSearchClient client;
    /**
     * Stores the client as given, without a null check, so a null client fails on the first
     * request.
     */
    public DocumentContextIndexer(OpenSearchClient client) {
        this.client = client;
    }

    /**
     * Index a single document context.
     */
    public void indexContext(DocumentContext context) throws IOException {
        // Uses the context id as the document id, so indexing the same context again replaces the
        // stored document instead of adding a second one.
        client.index(request -> request
                .index(INDEX_NAME)
                .id(context.contextId())
                .document(context.toDocument()));

        // Reached only if the index call returned without throwing.
        logger.debug(strings[30]+context.contextId());
    }

    /**
     * Bulk index multiple document contexts.
     */
    public void bulkIndexContexts(List<DocumentContext> contexts) throws IOException {
        // An empty list returns before any request is built, so nothing is sent and nothing is
        // logged.
        if (contexts.isEmpty()) {
            return;
        }

        // Builds one index operation per context with the same id and body as indexContext, so
        // bulk and single indexing store identical documents.
        List<BulkOperation> operations = new ArrayList<>();
        for (DocumentContext context : contexts) {
            operations.add(BulkOperation.of(op -> op
                    .index(idx -> idx
                            .index(INDEX_NAME)
                            .id(context.contextId())
                            .document(context.toDocument()))));
        }

        BulkRequest request = BulkRequest.of(req -> req.operations(operations));
        // All operations go out in a single round trip.
        BulkResponse response = client.bulk(request);

        // Item failures do not throw: when any item fails, each failed id and reason is logged at
        // info level and the method returns normally, so callers cannot tell from the return which
        // contexts were stored.
        if (response.errors()) {
            logger.info(strings[0]);
            response.items().stream()
                    .filter(item -> item.error() != null)
                    .forEach(item -> logger.info(strings[33] + item.id() + strings[12] + item.error().reason()));
        } else {
            // The success message carries the number of contexts sent, for example 25 for a list
            // of 25.
            logger.debug(strings[29] + contexts.size() + strings[38]);
        }
    }

    /**
     * Get a context by document ID and collection.
     */
    public Optional<DocumentContext> getByDocumentId(String documentId, int collectionId) throws IOException {
        // The lookup only finds a context if generateContextId yields the same id the context was
        // indexed under.
        String contextId = DocumentContext.generateContextId(documentId, collectionId);
        return getByContextId(contextId);
    }

    /**
     * Get a context by context ID.
     */
    @SuppressWarnings("unchecked")
    public Optional<DocumentContext> getByContextId(String contextId) throws IOException {
        try {
            // The source comes back as a raw Map, and DocumentContext.fromDocument turns it into
            // the record.
            GetResponse<Map> response = client.get(req -> req
                            .index(INDEX_NAME)
                            .id(contextId),
                    Map.class);

            // A document that is not found gives an empty Optional rather than an exception.
            if (response.found()) {
                return Optional.of(DocumentContext.fromDocument(response.source()));
            }
            return Optional.empty();
        } catch (OpenSearchException e) {
            // Only a missing index is treated as not found; any other server error is rethrown to
            // the caller.
            if (isMissingIndex(e)) {
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * Delete a context by document ID and collection.
     */
    public void deleteByDocumentId(String documentId, int collectionId) throws IOException {
        // Builds the id the same way as getByDocumentId, so both methods address the same stored
        // document.
        String contextId = DocumentContext.generateContextId(documentId, collectionId);
        try {
            // The debug line runs only after the delete call returns without throwing.
            client.delete(req -> req.index(INDEX_NAME).id(contextId));
            logger.debug(strings[11] + contextId);
        } catch (OpenSearchException e) {
            // Only a missing-index error is swallowed; any other failure propagates.
            if (!isMissingIndex(e)) {
                throw e;
            }
        }
    }

    /**
     * Delete all contexts for a collection.
     */
    public void deleteByCollection(int collectionId) throws IOException {
        try {
            // One delete-by-query request removes every document whose collection term matches,
            // with no paging on the client side.
            client.deleteByQuery(req -> req
                    .index(strings[40])
                    .query(q -> q
                            .term(t -> t
                                    .field(strings[20])
                                    .value(FieldValue.of(collectionId)))));
            // The log line runs once the request returns, whatever number of documents was
            // removed.
            logger.info(strings[37] + collectionId);
        } catch (OpenSearchException e) {
            if (!isMissingIndex(e)) {
                throw e;
            }
        }
    }

    /**
     * Search documents with specific persona.
     */
    public List<DocumentContext> getByPersona(String persona, int collectionId, int limit) throws IOException {
        // Each of the seven getBy* field searches differs only in the field-name entry it passes
        // to searchByField, so they share its matching, scoping and missing-index handling.
        return searchByField(strings[24], persona, collectionId, limit);
    }

    /**
     * Search documents with specific use case.
     */
    public List<DocumentContext> getByUseCase(String useCase, int collectionId, int limit) throws IOException {
        return searchByField(strings[6], useCase, collectionId, limit);
    }

    /**
     * Search documents with specific role.
     */
    public List<DocumentContext> getByRole(String role, int collectionId, int limit) throws IOException {
        return searchByField(strings[3], role, collectionId, limit);
    }

    /**
     * Search documents with specific industry.
     */
    public List<DocumentContext> getByIndustry(String industry, int collectionId, int limit) throws IOException {
        return searchByField(strings[17], industry, collectionId, limit);
    }

    /**
     * Search documents by document type.
     */
    public List<DocumentContext> getByDocumentType(String docType, int collectionId, int limit) throws IOException {
        return searchByField(strings[28], docType, collectionId, limit);
    }

    /**
     * Search documents by complexity level.
     */
    public List<DocumentContext> getByComplexity(String level, int collectionId, int limit) throws IOException {
        return searchByField(strings[22], level, collectionId, limit);
    }

    /**
     * Search documents by topic.
     */
    public List<DocumentContext> getByTopic(String topic, int collectionId, int limit) throws IOException {
        return searchByField(strings[35], topic, collectionId, limit);
    }

    /**
     * Generic field search.
     */
    @SuppressWarnings("unchecked")
    private List<DocumentContext> searchByField(String field, String value, int collectionId, int size) throws IOException {
        try {
            // Lowercases the input before the request, so a null value throws NullPointerException
            // before anything is sent.
            String wildcardValue = "" + value.toLowerCase() + "";

            // The wildcard match is a scored must clause and the collection term is an unscored
            // filter; size caps how many hits come back, and caseInsensitive makes the match
            // ignore case.
            SearchResponse<Map> response = client.search(req -> req
                            .index(INDEX_NAME)
                            .query(q -> q
                                    .bool(b -> b
                                            .must(m -> m
                                                    .wildcard(w -> w
                                                            .field(field)
                                                            .value(wildcardValue)
                                                            .caseInsensitive(true)))
                                            .filter(f -> f
                                                    .term(t -> t
                                                            .field(strings[20])
                                                            .value(FieldValue.of(collectionId))))))
                            .size(size),
                    Map.class);

            // Hits without a source are dropped, so the list can be shorter than the number of
            // hits.
            return toDocuments(response);
        } catch (OpenSearchException e) {
            if (isMissingIndex(e)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Get context by document URL.
     */
    @SuppressWarnings("unchecked")
    public Optional<DocumentContext> getByDocumentUrl(String url, int collectionId) throws IOException {
        try {
            // Requires an exact term match on the URL field within the collection and asks for one
            // hit only, so if several contexts share a URL, only the top-ranked one is returned.
            SearchResponse<Map> response = client.search(req -> req
                            .index(INDEX_NAME)
                            .query(q -> q
                                    .bool(b -> b
                                            .must(m -> m
                                                    .term(t -> t
                                                            .field(strings[21])
                                                            .value(FieldValue.of(url))))
                                            .filter(f -> f
                                                    .term(t -> t
                                                            .field(strings[20])
                                                            .value(FieldValue.of(collectionId))))))
                            .size(1),
                    Map.class);

            List<DocumentContext> results = toDocuments(response);
            // An empty hit list maps to an empty Optional; otherwise the single hit is wrapped.
            return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
        } catch (OpenSearchException e) {
            if (isMissingIndex(e)) {
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * Get contexts by multiple document URLs.
     */
    @SuppressWarnings("unchecked")
    public List<DocumentContext> getByDocumentUrls(List<String> urls, int collectionId, int limit) throws IOException {
        try {
            // A null or empty list returns before any request, because a terms query needs at
            // least one value.
            if (urls == null || urls.isEmpty()) {
                return Collections.emptyList();
            }

            // Wraps each URL as a FieldValue, which the terms query requires.
            List<FieldValue> urlValues = urls.stream()
                    .map(FieldValue::of)
                    .toList();

            // Matches a document whose URL equals any one of the given values; limit caps the
            // hits, so with 30 matches and a limit of 10 only 10 are returned.
            SearchResponse<Map> response = client.search(req -> req
                            .index(INDEX_NAME)
                            .query(q -> q
                                    .bool(b -> b
                                            .must(m -> m
                                                    .terms(t -> t
                                                            .field(strings[15])
                                                            .terms(tf -> tf.value(urlValues))))
                                            .filter(f -> f
                                                    .term(t -> t
                                                            .field(strings[20])
                                                            .value(FieldValue.of(collectionId))))))
                            .size(limit),
                    Map.class);

            return toDocuments(response);
        } catch (OpenSearchException e) {
            if (isMissingIndex(e)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Get recently updated contexts.
     */
    @SuppressWarnings("unchecked")
    public List<DocumentContext> getRecentlyUpdated(int collectionId, int limit) throws IOException {
        try {
            // Scopes to the collection and sorts descending on one field, so the first limit
            // documents by that field's value come back.
            SearchResponse<Map> response = client.search(req -> req
                            .index(INDEX_NAME)
                            .query(q -> q
                                    .term(t -> t
                                            .field(strings[20])
                                            .value(FieldValue.of(collectionId))))
                            .sort(s -> s
                                    .field(f -> f
                                            .field(strings[10])
                                            .order(SortOrder.Desc)))
                            .size(limit),
                    Map.class);

            return toDocuments(response);
        } catch (OpenSearchException e) {
            if (isMissingIndex(e)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Find similar contexts using embedding similarity.
     */
    @SuppressWarnings("unchecked")
    public List<DocumentContext> findSimilar(float[] embedding, int collectionId, double threshold, int limit) throws IOException {
        try {
            // A null or zero-length vector returns empty before any request is built.
            if (embedding == null || embedding.length == 0) {
                return Collections.emptyList();
            }

            // Asks the k-NN clause for limit + 1 neighbours and the same number of hits, all
            // filtered to the collection.
            SearchResponse<Map> response = client.search(req -> req
                            .index(INDEX_NAME)
                            .query(q -> q
                                    .bool(b -> b
                                            .must(m -> m
                                                    .knn(k -> k
                                                            .field(strings[32])
                                                            .vector(embedding)
                                                            .k(limit + 1)))
                                            .filter(f -> f
                                                    .term(t -> t
                                                            .field(strings[20])
                                                            .value(FieldValue.of(collectionId))))))
                            .size(limit + 1),
                    Map.class);

            List<DocumentContext> results = toDocuments(response);

            // Trims the extra hit, so a limit of 5 requests 6 neighbours and returns at most 5.
            return results.stream()
                    .limit(limit)
                    .toList();
        } catch (OpenSearchException e) {
            if (isMissingIndex(e)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Find contexts similar to a specific document.
     */
    public List<DocumentContext> findSimilarToDocument(String documentId, int collectionId, int limit) throws IOException {
        // No source context, or one without a valid embedding, means nothing to compare, so the
        // result is empty.
        Optional<DocumentContext> source = getByDocumentId(documentId, collectionId);
        if (source.isEmpty() || !source.get().hasValidEmbedding()) {
            return Collections.emptyList();
        }

        DocumentContext sourceContext = source.get();
        // Requests one more result than wanted because the source document itself is among the
        // matches that get filtered out below. For example, limit 3 calls findSimilar with 4,
        // which asks the server for 5 and trims to 4, and then the filter and limit leave 3.
        List<DocumentContext> similar = findSimilar(
                sourceContext.contextEmbedding(), collectionId, 0.7, limit + 1);

        // Removes every result with the source's document id, not just the first one, and then
        // caps the list at limit.
        return similar.stream()
                .filter(ctx -> !ctx.documentId().equals(documentId))
                .limit(limit)
                .toList();
    }

    /**
     * Browse contexts with filters.
     */
    @SuppressWarnings("unchecked")
    public BrowseResult browse(int collectionId, BrowseFilters filters, int offset, int limit) throws IOException {
        try {
            // The collection term is always added as an unscored filter. Each non-empty field of
            // filters then adds a must clause, and all must clauses have to match. filters must
            // not be null; pass BrowseFilters.empty() for no filtering.
            BoolQuery.Builder boolBuilder = new BoolQuery.Builder()
                    .filter(f -> f.term(t -> t.field(strings[20]).value(FieldValue.of(collectionId))));

            // Text filters such as this one use a case-insensitive wildcard on the lowercased
            // input. A null or empty string adds no clause at all.
            if (filters.persona() != null && !filters.persona().isEmpty()) {
                boolBuilder.must(m -> m.wildcard(w -> w
                        .field(strings[24])
                        .value("" + filters.persona().toLowerCase() + "")
                        .caseInsensitive(true)));
            }

            if (filters.useCase() != null && !filters.useCase().isEmpty()) {
                boolBuilder.must(m -> m.wildcard(w -> w
                        .field(strings[6])
                        .value("" + filters.useCase().toLowerCase() + "")
                        .caseInsensitive(true)));
            }

            if (filters.role() != null && !filters.role().isEmpty()) {
                boolBuilder.must(m -> m.wildcard(w -> w
                        .field(strings[3])
                        .value("" + filters.role().toLowerCase() + "")
                        .caseInsensitive(true)));
            }

            if (filters.industry() != null && !filters.industry().isEmpty()) {
                boolBuilder.must(m -> m.wildcard(w -> w
                        .field(strings[17])
                        .value("" + filters.industry().toLowerCase() + "")
                        .caseInsensitive(true)));
            }

            // Document type and complexity use an exact term on the lowercased input without
            // caseInsensitive, so only stored values equal to that lowercase string match.
            if (filters.documentType() != null && !filters.documentType().isEmpty()) {
                boolBuilder.must(m -> m.term(t -> t
                        .field(strings[16])
                        .value(FieldValue.of(filters.documentType().toLowerCase()))));
            }

            if (filters.complexity() != null && !filters.complexity().isEmpty()) {
                boolBuilder.must(m -> m.term(t -> t
                        .field(strings[1])
                        .value(FieldValue.of(filters.complexity().toLowerCase()))));
            }

            if (filters.topic() != null && !filters.topic().isEmpty()) {
                boolBuilder.must(m -> m.wildcard(w -> w
                        .field(strings[5])
                        .value("" + filters.topic().toLowerCase() + "")
                        .caseInsensitive(true)));
            }

            // from and size give offset paging, for example offset 20 and limit 10 returns hits 21
            // to 30, sorted descending on one field.
            SearchResponse<Map> response = client.search(req -> req
                            .index(INDEX_NAME)
                            .query(q -> q.bool(boolBuilder.build()))
                            .from(offset)
                            .size(limit)
                            .sort(s -> s.field(f -> f.field(strings[31]).order(SortOrder.Desc))),
                    Map.class);

            List<DocumentContext> contexts = toDocuments(response);
            // Uses the server's total hit count when present; otherwise it falls back to the size
            // of this page. For example, a page of 10 at offset 0 with no total gives total 10, so
            // hasMore is false.
            long total = response.hits().total() != null ? response.hits().total().value() : contexts.size();

            return new BrowseResult(contexts, total, offset, limit);
        } catch (OpenSearchException e) {
            if (isMissingIndex(e)) {
                // A missing index returns an empty page with total 0 that keeps the requested
                // offset and limit.
                return new BrowseResult(Collections.emptyList(), 0, offset, limit);
            }
            throw e;
        }
    }

    /**
     * Get distinct persona values with counts.
     */
    public Map<String, Long> getPersonaFacets(int collectionId) throws IOException {
        // Each facet getter passes its own field entry and bucket cap (100, 50 or 10) to
        // aggregateFacet; values beyond the cap are not returned.
        return aggregateFacet(strings[25], collectionId, 100);
    }

    /**
     * Get distinct use case values with counts.
     */
    public Map<String, Long> getUseCaseFacets(int collectionId) throws IOException {
        return aggregateFacet(strings[13], collectionId, 100);
    }

    /**
     * Get document type facets.
     */
    public Map<String, Long> getDocumentTypeFacets(int collectionId) throws IOException {
        return aggregateFacet(strings[16], collectionId, 50);
    }

    /**
     * Get distinct role values with counts.
     */
    public Map<String, Long> getRoleFacets(int collectionId) throws IOException {
        return aggregateFacet(strings[3], collectionId, 100);
    }

    /**
     * Get distinct industry values with counts.
     */
    public Map<String, Long> getIndustryFacets(int collectionId) throws IOException {
        return aggregateFacet(strings[19], collectionId, 100);
    }

    /**
     * Get complexity level facets.
     */
    public Map<String, Long> getComplexityFacets(int collectionId) throws IOException {
        return aggregateFacet(strings[22], collectionId, 10);
    }

    /**
     * Get topic facets.
     */
    public Map<String, Long> getTopicFacets(int collectionId) throws IOException {
        return aggregateFacet(strings[5], collectionId, 100);
    }

    /**
     * Get all browsing facets for a collection.
     */
    public DocumentFacets getAllFacets(int collectionId) throws IOException {
        // Runs seven separate aggregation searches one after another. An IOException from any of
        // them stops the rest and propagates.
        return new DocumentFacets(
                getPersonaFacets(collectionId),
                getUseCaseFacets(collectionId),
                getRoleFacets(collectionId),
                getIndustryFacets(collectionId),
                getDocumentTypeFacets(collectionId),
                getComplexityFacets(collectionId),
                getTopicFacets(collectionId)
        );
    }

    /**
     * Generic facet aggregation.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Long> aggregateFacet(String field, int collectionId, int size) throws IOException {
        try {
            // size(0) returns no hits, only the terms aggregation. The aggregation is named by
            // appending a table entry to the field, and the cap size limits the number of buckets.
            SearchResponse<Map> response = client.search(req -> req
                            .index(INDEX_NAME)
                            .query(q -> q
                                    .term(t -> t
                                            .field(strings[4])
                                            .value(FieldValue.of(collectionId))))
                            .size(0)
                            .aggregations(field + strings[8], a -> a
                                    .terms(t -> t
                                            .field(field)
                                            .size(size))),
                    Map.class);

            // A LinkedHashMap keeps buckets in the order the server returns them, which for a
            // terms aggregation is by descending document count unless another order is set.
            Map<String, Long> facets = new LinkedHashMap<>();
            // The aggregation is looked up under the field name plus a table entry; if no
            // aggregation is found under that key, the empty map is returned.
            Aggregate agg = response.aggregations().get(field + strings[36]);
            if (agg == null) {
                return facets;
            }

            // Only string-term buckets are read; any other aggregate kind leaves the map empty.
            if (agg.isSterms()) {
                agg.sterms().buckets().array().forEach(bucket -> {
                    // Each bucket key maps to the number of documents that hold that value.
                    facets.put(bucket.key(), bucket.docCount());
                });
            }

            return facets;
        } catch (OpenSearchException e) {
            if (isMissingIndex(e)) {
                // This path returns an immutable empty map, unlike the mutable LinkedHashMap of
                // the normal path, so callers should not modify the result.
                return Collections.emptyMap();
            }
            throw e;
        }
    }

    /**
     * Count total contexts in a collection.
     */
    public long countContexts(int collectionId) throws IOException {
        try {
            // Uses the count API, so no documents are fetched, only the number matching the
            // collection term.
            CountResponse response = client.count(req -> req
                    .index(INDEX_NAME)
                    .query(q -> q
                            .term(t -> t
                                    .field(strings[20])
                                    .value(FieldValue.of(collectionId)))));
            return response.count();
        } catch (OpenSearchException e) {
            if (isMissingIndex(e)) {
                return 0;
            }
            throw e;
        }
    }

    /**
     * Get statistics about contexts in a collection.
     */
    public Map<String, Object> getStatistics(int collectionId) throws IOException {
        // Makes six requests: one count and five facet aggregations. Each facet figure is the
        // number of distinct values, capped by that facet's bucket limit, so a collection with 150
        // distinct personas reports 100.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put(strings[39], countContexts(collectionId));
        stats.put(strings[34], getPersonaFacets(collectionId).size());
        stats.put(strings[9], getUseCaseFacets(collectionId).size());
        stats.put(strings[26], getRoleFacets(collectionId).size());
        stats.put(strings[17], getIndustryFacets(collectionId).size());
        stats.put(strings[14], getDocumentTypeFacets(collectionId).size());
        return stats;
    }

    /**
     * Converts hits in response order and skips any hit without a source, so the result can be
     * shorter than the hit list.
     */
    @SuppressWarnings("unchecked")
    private List<DocumentContext> toDocuments(SearchResponse<Map> response) {
        List<DocumentContext> documents = new ArrayList<>();
        for (var hit : response.hits().hits()) {
            Map source = hit.source();
            if (source != null) {
                documents.add(DocumentContext.fromDocument(source));
            }
        }
        return documents;
    }

    /**
     * Matches the exception message against three table entries. A null message returns false, so
     * callers rethrow the exception.
     */
    private boolean isMissingIndex(OpenSearchException e) {
        String message = e.getMessage();
        return message != null
                && (message.contains(strings[18])
                || message.contains(strings[27])
                || message.contains(strings[2]));
    }

    // Decodes the string table: two encoded parts, each a run of length-prefixed chunks with its own key.
    static {
        // One slot per table entry; count advances once per decoded chunk, so the two parts
        // together must yield exactly 41 chunks.
        String[] decoded = new String[41];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 41;
        int position = -1;
        int key = 57;
        boolean lastPart = false;
        // Each pass decodes one chunk: position first steps past the length character, then
        // chunkLength characters are read from there.
        while (true) {
            position++;
            char[] charArray = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < charArray.length; index++) {
                int mask;
                // The mask cycles through seven values by position within the chunk and is
                // combined with the part's key, so the same character decodes differently at
                // different offsets.
                switch (index % 7) {
                    case 0: mask = 95;
                        break;
                    case 1: mask = 53;
                        break;
                    case 2: mask = 99;
                        break;
                    case 3: mask = 44;
                        break;
                    case 4: mask = 117;
                        break;
                    case 5: mask = 59;
                        break;
                    default: mask = 67;
                        break;
                }
                charArray[index] = (char) (charArray[index] ^ (key ^ mask));
            }
            // Interning makes the decoded entries share storage with equal string literals.
            decoded[count++] = new String(charArray).intern();
            position += chunkLength;
            // While input remains, the character at position gives the next chunk's length, and
            // the next pass skips over it.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // Once the second part is used up, the loop ends; after the first part, the state
            // below is reset to read the second one.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 16;
            position = -1;
            // The second part uses its own key and first chunk length, with position reset to -1
            // so the first read starts at 0.
            key = 120;
            lastPart = true;
        }
        // INDEX_NAME and logger are set only after strings is assigned, since both read from it.
        strings = decoded;
        INDEX_NAME = strings[7];
        logger = LogManager.getLogger(strings[23]);
    }

    /**
     * Filter criteria for browsing document contexts.
     */
    public record BrowseFilters(
            String persona,
            String useCase,
            String role,
            String industry,
            String documentType,
            String complexity,
            String topic
    ) {
        /**
         * Creates empty filters (no filtering).
         */
        public static BrowseFilters empty() {
            // All fields are null, so browse adds no must clause and matches the whole collection.
            return new BrowseFilters(null, null, null, null, null, null, null);
        }

        /**
         * Creates a builder for BrowseFilters.
         *
         * @return A new Builder instance
         */
        public static Builder builder() {
            // Each call returns a new builder whose fields all start as null.
            return new Builder();
        }

        /**
         * Fluent builder for creating BrowseFilters.
         */
        public static class Builder {

            /**
             * Fields left unset stay null and are skipped by browse, the same way as empty
             * strings.
             */
            private String persona;
            private String useCase;
            private String role;
            private String industry;
            private String documentType;
            private String complexity;
            private String topic;

            /**
             * Sets the persona filter.
             *
             * @param persona The persona value
             * @return This builder
             */
            public Builder persona(String persona) {
                // Stores the value as given, without trimming or validation; the other setters
                // work the same way.
                this.persona = persona;
                return this;
            }

            /**
             * Sets the use case filter.
             *
             * @param useCase The use case value
             * @return This builder
             */
            public Builder useCase(String useCase) {
                this.useCase = useCase;
                return this;
            }

            /**
             * Sets the role filter.
             *
             * @param role The role value
             * @return This builder
             */
            public Builder role(String role) {
                this.role = role;
                return this;
            }

            /**
             * Sets the industry filter.
             *
             * @param industry The industry value
             * @return This builder
             */
            public Builder industry(String industry) {
                this.industry = industry;
                return this;
            }

            /**
             * Sets the document type filter.
             *
             * @param documentType The document type value
             * @return This builder
             */
            public Builder documentType(String documentType) {
                this.documentType = documentType;
                return this;
            }

            /**
             * Sets the complexity level filter.
             *
             * @param complexity The complexity level
             * @return This builder
             */
            public Builder complexity(String complexity) {
                this.complexity = complexity;
                return this;
            }

            /**
             * Sets the topic filter.
             *
             * @param topic The topic value
             * @return This builder
             */
            public Builder topic(String topic) {
                this.topic = topic;
                return this;
            }

            /**
             * Builds the BrowseFilters record.
             *
             * @return A new BrowseFilters instance
             */
            public BrowseFilters build() {
                // Copies the current values into a new record, so later setter calls on this
                // builder do not change records already built.
                return new BrowseFilters(persona, useCase, role, industry, documentType, complexity, topic);
            }
        }
    }

    /**
     * Result of a browse operation.
     */
    public record BrowseResult(
            List<DocumentContext> contexts,
            long total,
            int offset,
            int limit
    ) {
        /**
         * Compares the items seen so far with total. For example, offset 20 with 10 contexts and
         * total 35 gives 30 < 35, so it returns true.
         */
        public boolean hasMore() {
            return offset + contexts.size() < total;
        }
    }

    /**
     * Facet counts for browsing.
     */
    public record DocumentFacets(
            Map<String, Long> personas,
            Map<String, Long> useCases,
            Map<String, Long> roles,
            Map<String, Long> industries,
            Map<String, Long> documentTypes,
            Map<String, Long> complexityLevels,
            Map<String, Long> topics
    ) {}
}
