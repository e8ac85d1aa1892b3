/*
 * Stores, looks up, counts and deletes permission documents in an OpenSearch index, using each
 * document's spid as its OpenSearch document id. A single shared instance is built lazily by
 * getInstance from the shared OpenSearch client, which also creates the index through
 * PermissionIndexManager. Every index name, field name, log pattern, result keyword and stats key
 * is read by position from the STRINGS table, which is built once when the class loads. Index
 * failures are rethrown as unchecked exceptions. Most read, count and delete methods log the
 * IOException and return an empty, false or zero result instead.
 */
package com.dalteria.security.service;

import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.security.model.PermissionDocument;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch._types.query_dsl.TermQuery;
import org.opensearch.client.opensearch._types.query_dsl.TermsQuery;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.CountResponse;
import org.opensearch.client.opensearch.core.DeleteByQueryRequest;
import org.opensearch.client.opensearch.core.DeleteByQueryResponse;
import org.opensearch.client.opensearch.core.DeleteRequest;
import org.opensearch.client.opensearch.core.DeleteResponse;
import org.opensearch.client.opensearch.core.GetRequest;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.IndexRequest;
import org.opensearch.client.opensearch.core.IndexResponse;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.bulk.IndexOperation;
import org.opensearch.client.opensearch.core.search.Hit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for managing document permissions in OpenSearch.
 * Provides methods for storing, retrieving, updating, and deleting permissions.
 */
public class PermissionService {
    private static final Logger logger = LoggerFactory.getLogger(PermissionService.class);
    /**
     * Filled once in the static initializer and never changed; every lookup in this class depends
     * on slot positions, so reordering the table would silently change field names, index names
     * and log text.
     */
    private static final String[] STRINGS;
    /**
     * Taken from slot 1 of the table at class load; every method except listPermissions sends its
     * requests to this index.
     */
    private static final String indexName;
    
    /**
     * Volatile so that the double-checked locking in getInstance publishes the assigned reference
     * safely to threads that skip the lock.
     */
    private static volatile PermissionService instance;
    
    private final OpenSearchClient client;
    private final PermissionIndexManager indexManager;

    static {
        // Thirty-eight slots; the two decode calls fill consecutive ranges of this array.
        String[] table = new String[38];
        // The first call returns the next free slot, and that slot is passed as the starting
        // position of the second call so the two blocks do not overlap.
        int count = decodeStrings("", 13, 34, table, 0);
        decodeStrings("", 42, 5, table, count);
        STRINGS = table;
        // Must run after STRINGS is assigned, because indexName reads from the finished table.
        indexName = STRINGS[1];
    }

    /**
     * Decodes a block of length-prefixed, XOR-masked strings into the table.
     * Returns the next free slot in the table.
     */
    private static int decodeStrings(String data, int firstLength, int key, String[] table, int count) {
        // Only the first string's length comes from the caller; each later length is read from the
        // data itself, as one char placed just before its string.
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with the block key combined with a mask that depends on its
                // index within the current string, so the mask restarts at index 0 for every
                // string; for example, index 8 uses maskAt(1), which returns 62.
                chars[i] = (char) (chars[i] ^ (key ^ maskAt(i)));
            }
            // Interned so that equal decoded strings share one instance.
            table[count++] = new String(chars).intern();
            pos += length;
            // No string count is passed in, so the data alone decides how many slots are filled,
            // and the table must have room for all of them.
            if (pos >= data.length()) {
                return count;
            }
            // The length char is used for its numeric value, and pos then moves past it to the
            // first char of the next string.
            length = data.charAt(pos);
            pos++;
        }
    }

    /**
     * The mask repeats every seven positions because the position is taken modulo 7, so positions
     * 0, 7 and 14 all get 106.
     */
    private static int maskAt(int position) {
        switch (position % 7) {
            case 0:
                return 106;
            case 1:
                return 62;
            case 2:
                return 71;
            case 3:
                return 87;
            case 4:
                return 83;
            case 5:
                return 118;
            default:
                return 7;
        }
    }
    
    /**
     * Gets singleton instance of PermissionService.
     */
    public static PermissionService getInstance() {
        // This first check lets callers skip the lock once an instance exists.
        if (instance == null) {
            synchronized (PermissionService.class) {
                // The second check, made under the class lock, ensures that only the first thread
                // to get the lock builds the instance.
                if (instance == null) {
                    try {
                        // Uses the client held by the shared OpensearchJavaClient, so this service
                        // shares that client with the rest of the program.
                        OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
                        instance = new PermissionService(client);
                        instance.initialize();
                    } catch (Exception e) {
                        logger.error(STRINGS[36], e.getMessage(), e);
                        // Any failure while building or initializing the instance is logged and
                        // rethrown as a RuntimeException wrapping the cause.
                        throw new RuntimeException(STRINGS[23], e);
                    }
                }
            }
        }
        return instance;
    }
    
    /** Name of the permission index. */
    static String getIndexName() {
        return indexName;
    }

    /**
     * Constructor with OpenSearch client.
     */
    public PermissionService(OpenSearchClient client) {
        // The constructor does not create the index; code that builds an instance directly must
        // call initialize itself, as getInstance does.
        this.client = client;
        // The index manager is given the same client, so both send their requests through it.
        this.indexManager = new PermissionIndexManager(client);
    }
    
    /**
     * Initializes the permission service (creates index if needed).
     */
    public void initialize() {
        // Called by getInstance right after construction; it is the only place in this class where
        // the index is created.
        indexManager.createIndexIfNotExists();
    }
    
    /**
     * Indexes a single permission document.
     */
    public String indexPermission(PermissionDocument document) {
        try {
            // Using spid as the id means indexing a document with an existing spid replaces the
            // stored document instead of adding a second one.
            IndexRequest request = IndexRequest.of(i -> i
                    .index(indexName)
                    .id(document.getSpid())
                    .document(document));
            
            // The response result, logged at debug level, tells whether the document was created
            // or replaced.
            IndexResponse response = client.index(request);
            logger.debug(STRINGS[26], 
                    document.getSpid(), response.result());
            
            return document.getSpid();
        } catch (IOException e) {
            logger.error(STRINGS[35], 
                    document.getSpid(), e.getMessage(), e);
            // Unlike the lookup methods, an IOException here reaches the caller as an unchecked
            // exception.
            throw new RuntimeException(STRINGS[15], e);
        }
    }
    
    /**
     * Updates an existing permission document or creates if not exists.
     */
    public String upsertPermission(PermissionDocument document) {
        // Since we use document ID = spid, this is effectively an upsert
        document.setUpdatedAt(Instant.now());
        // updatedAt is stamped here only; indexPermission itself leaves the document's timestamps
        // as they are.
        return indexPermission(document);
    }
    
    /**
     * Bulk index multiple permission documents.
     * Returns the number of successfully indexed documents.
     */
    public int bulkIndexPermissions(List<PermissionDocument> documents) {
        // A null or empty list returns 0 without sending a request to the cluster.
        if (documents == null || documents.isEmpty()) {
            return 0;
        }
        
        try {
            // Each document becomes its own index operation with spid as its id, so all documents
            // are sent in one round trip.
            List<BulkOperation> operations = documents.stream()
                    .map(doc -> BulkOperation.of(op -> op
                            .index(IndexOperation.of(idx -> idx
                                    .index(indexName)
                                    .id(doc.getSpid())
                                    .document(doc)))))
                    .collect(Collectors.toList());
            
            // The request also names the index as a default, although each operation already names
            // it.
            BulkRequest request = BulkRequest.of(b -> b
                    .index(indexName)
                    .operations(operations));
            
            BulkResponse response = client.bulk(request);
            
            // Failures of single items do not throw; the response's errors flag only reports that
            // at least one item failed.
            if (response.errors()) {
                long errorCount = response.items().stream()
                        .filter(item -> item.error() != null)
                        .count();
                logger.warn(STRINGS[2], 
                        errorCount, documents.size());
            }
            
            // Counts items with no error; for example, 10 documents with 2 failed items logs a
            // warning about 2 of 10 and returns 8.
            int successCount = (int) response.items().stream()
                    .filter(item -> item.error() == null)
                    .count();
            
            logger.info(STRINGS[4], successCount);
            return successCount;
            
        } catch (IOException e) {
            logger.error(STRINGS[19], e.getMessage(), e);
            throw new RuntimeException(STRINGS[32], e);
        }
    }
    
    /**
     * Gets a permission by its SPID (primary key).
     */
    public Optional<PermissionDocument> getBySpid(String spid) {
        try {
            // A get by id, not a search, so it fetches exactly one document by its spid.
            GetRequest request = GetRequest.of(g -> g
                    .index(indexName)
                    .id(spid));
            
            GetResponse<PermissionDocument> response = client.get(request, PermissionDocument.class);
            
            // A document that is not found and an IOException both produce an empty Optional, so
            // callers cannot tell them apart.
            return response.found() ? Optional.of(response.source()) : Optional.empty();
        } catch (IOException e) {
            logger.error(STRINGS[12], spid, e.getMessage());
            return Optional.empty();
        }
    }
    
    /**
     * Gets permissions by document UID.
     */
    public List<PermissionDocument> getByDocumentUid(String documentUid) {
        try {
            Query query = TermQuery.of(t -> t
                    .field(STRINGS[37])
                    .value(FieldValue.of(documentUid)))._toQuery();
            
            // At most 100 hits are returned; further matches are not fetched and no paging is
            // offered.
            SearchRequest request = SearchRequest.of(s -> s
                    .index(indexName)
                    .query(query)
                    .size(100));
            
            SearchResponse<PermissionDocument> response = client.search(request, PermissionDocument.class);
            
            // Hits without a source are dropped, so the list can be shorter than the number of
            // hits.
            return response.hits().hits().stream()
                    .map(Hit::source)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.error(STRINGS[16], documentUid, e.getMessage());
            return Collections.emptyList();
        }
    }
    
    /**
     * Gets permission for a specific document UID and collection ID.
     */
    public Optional<PermissionDocument> getByDocumentUid(String documentUid, int collectionId) {
        try {
            // Both term clauses must match; term queries compare exact values without text
            // analysis.
            Query query = BoolQuery.of(b -> b
                    .must(TermQuery.of(t -> t
                            .field(STRINGS[18])
                            .value(FieldValue.of(documentUid)))._toQuery())
                    .must(TermQuery.of(t -> t
                            .field(STRINGS[30])
                            .value(FieldValue.of(collectionId)))._toQuery()))._toQuery();
            
            SearchRequest request = SearchRequest.of(s -> s
                    .index(indexName)
                    .query(query)
                    .size(1));
            
            SearchResponse<PermissionDocument> response = client.search(request, PermissionDocument.class);
            
            return response.hits().hits().isEmpty() 
                    ? Optional.empty() 
                    : Optional.of(response.hits().hits().get(0).source());
        } catch (IOException e) {
            logger.error(STRINGS[8], documentUid, e.getMessage());
            return Optional.empty();
        }
    }
    
    /**
     * Gets all permissions for a specific collection.
     */
    public List<PermissionDocument> getByCollectionId(int collectionId, int maxResults) {
        try {
            Query query = TermQuery.of(t -> t
                    .field(STRINGS[30])
                    .value(FieldValue.of(collectionId)))._toQuery();
            
            // maxResults is passed through unchanged as the search size.
            SearchRequest request = SearchRequest.of(s -> s
                    .index(indexName)
                    .query(query)
                    .size(maxResults));
            
            SearchResponse<PermissionDocument> response = client.search(request, PermissionDocument.class);
            
            return response.hits().hits().stream()
                    .map(Hit::source)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.error(STRINGS[7], collectionId, e.getMessage());
            return Collections.emptyList();
        }
    }
    
    /**
     * Gets permissions for multiple SPIDs in bulk, keyed by SPID.
     */
    public Map<String, PermissionDocument> getBySpids(List<String> spids) {
        // A null or empty list returns an empty map without sending a request.
        if (spids == null || spids.isEmpty()) {
            return Collections.emptyMap();
        }
        
        try {
            List<FieldValue> fieldValues = spids.stream()
                    .map(FieldValue::of)
                    .collect(Collectors.toList());
            
            // A single terms query fetches every requested spid in one search.
            Query query = TermsQuery.of(t -> t
                    .field(STRINGS[17])
                    .terms(tf -> tf.value(fieldValues)))._toQuery();
            
            SearchRequest request = SearchRequest.of(s -> s
                    .index(indexName)
                    .query(query)
                    .size(spids.size()));
            
            SearchResponse<PermissionDocument> response = client.search(request, PermissionDocument.class);
            
            // Spids with no stored document simply have no key in the returned map.
            return response.hits().hits().stream()
                    .filter(hit -> hit.source() != null)
                    .collect(Collectors.toMap(
                            hit -> hit.source().getSpid(),
                            Hit::source));
        } catch (IOException e) {
            logger.error(STRINGS[34], e.getMessage());
            return Collections.emptyMap();
        }
    }
    
    /**
     * Deletes a permission by SPID.
     */
    public boolean deleteBySpid(String spid) {
        try {
            DeleteRequest request = DeleteRequest.of(d -> d
                    .index(indexName)
                    .id(spid));
            
            DeleteResponse response = client.delete(request);
            // Returns true only when the response result's JSON value equals STRINGS[10]; any
            // other result gives false.
            return STRINGS[10].equals(response.result().jsonValue());
        } catch (IOException e) {
            logger.error(STRINGS[31], spid, e.getMessage());
            return false;
        }
    }
    
    /**
     * Deletes all permissions for a specific collection.
     */
    public long deleteByCollectionId(int collectionId) {
        try {
            Query query = TermQuery.of(t -> t
                    .field(STRINGS[30])
                    .value(FieldValue.of(collectionId)))._toQuery();
            
            // Deletes every document in the collection with one server-side delete-by-query
            // request.
            DeleteByQueryRequest request = DeleteByQueryRequest.of(d -> d
                    .index(indexName)
                    .query(query));
            
            DeleteByQueryResponse response = client.deleteByQuery(request);
            
            logger.info(STRINGS[21], response.deleted(), collectionId);
            // Returns the number of documents the server reports as deleted; an IOException yields
            // 0 instead.
            return response.deleted();
        } catch (IOException e) {
            logger.error(STRINGS[13], collectionId, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Deletes permissions for a specific document UID and collection.
     * Returns true when no matching permission exists.
     */
    public boolean deleteByDocumentUid(String documentUid, int collectionId) {
        // Looks the document up first, then deletes it by spid, in two separate requests.
        Optional<PermissionDocument> permission = getByDocumentUid(documentUid, collectionId);
        if (!permission.isPresent()) {
            // When no matching permission exists, the method reports success.
            return true;
        }
        // Only the single hit returned by the lookup is deleted, and the result is whatever
        // deleteBySpid reports.
        return deleteBySpid(permission.get().getSpid());
    }
    
    /**
     * Refreshes the permission index to make changes immediately visible.
     */
    public void refresh() {
        // Delegates to the index manager; the refresh makes recent writes visible to searches and
        // counts.
        indexManager.refreshIndex();
    }
    
    /**
     * Gets the count of permissions in the index.
     */
    public long count() {
        // Counts the whole index through the index manager, not just one collection.
        return indexManager.getDocumentCount();
    }
    
    /**
     * Gets the count of permissions for a specific collection.
     */
    public long countByCollection(int collectionId) {
        try {
            Query query = TermQuery.of(t -> t
                    .field(STRINGS[30])
                    .value(FieldValue.of(collectionId)))._toQuery();
            
            // Uses the count API, so no documents are fetched.
            CountResponse response = client.count(c -> c
                    .index(indexName)
                    .query(query));
            
            return response.count();
        } catch (IOException e) {
            logger.error(STRINGS[14], collectionId, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Gets a permission document by document ID and collection ID.
     * This is a convenience method that delegates to getByDocumentUid.
     * 
     * @param documentId The document ID
     * @param collectionId The collection ID
     * @return Optional PermissionDocument if found
     */
    public Optional<PermissionDocument> getPermission(String documentId, int collectionId) {
        // Kept as a plain alias of the two-argument getByDocumentUid.
        return getByDocumentUid(documentId, collectionId);
    }
    
    /**
     * Lists all permissions for a collection with pagination support.
     * 
     * @param collectionId The collection ID to filter by
     * @param size Maximum number of results to return
     * @param from Starting position for pagination
     * @return List of PermissionDocument matching the criteria
     */
    public List<PermissionDocument> listPermissions(int collectionId, int size, int from) {
        try {
            Query query = TermQuery.of(t -> t
                    .field(STRINGS[0])
                    .value(FieldValue.of(collectionId)))._toQuery();
            
            // Searches the index named by STRINGS[27] and filters on the field in STRINGS[0]; from
            // is a zero-based offset and size a page length, so from 20 with size 10 returns hits
            // 21 to 30.
            SearchRequest request = SearchRequest.of(s -> s
                    .index(STRINGS[27])
                    .query(query)
                    .from(from)
                    .size(size));
            
            SearchResponse<PermissionDocument> response = client.search(request, PermissionDocument.class);
            
            return response.hits().hits().stream()
                    .map(Hit::source)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.error(STRINGS[29], collectionId, e.getMessage());
            return Collections.emptyList();
        }
    }
    
    /**
     * Gets permission statistics for a collection: total, public and protected
     * document counts and the number of unique users, roles and groups.
     * 
     * @param collectionId The collection ID
     * @return Map containing permission statistics
     */
    public Map<String, Object> getPermissionStats(int collectionId) {
        Map<String, Object> stats = new HashMap<>();

        try {
            // Get total count
            long totalDocuments = countByCollection(collectionId);
            // Uses countByCollection, which returns 0 on its own IOException rather than throwing.
            stats.put(STRINGS[25], totalDocuments);

            // Count public documents
            Query publicQuery = BoolQuery.of(b -> b
                    .must(TermQuery.of(t -> t
                            .field(STRINGS[30])
                            .value(FieldValue.of(collectionId)))._toQuery())
                    .must(TermQuery.of(t -> t
                            .field(STRINGS[24])
                            .value(FieldValue.of(STRINGS[20])))._toQuery()))._toQuery();

            // Counts documents in the collection whose STRINGS[24] field equals STRINGS[20].
            CountResponse publicResponse = client.count(c -> c
                    .index(indexName)
                    .query(publicQuery));

            long publicDocuments = publicResponse.count();
            stats.put(STRINGS[9], publicDocuments);
            // The remaining entry is total minus public; for example, 50 total and 12 public gives
            // 38.
            stats.put(STRINGS[5], totalDocuments - publicDocuments);

            // Get unique counts from a sample of documents
            List<PermissionDocument> sampleDocs = listPermissions(collectionId, 1000, 0);

            Set<String> uniqueUsers = new HashSet<>();
            Set<String> uniqueRoles = new HashSet<>();
            Set<String> uniqueGroups = new HashSet<>();

            for (PermissionDocument doc : sampleDocs) {
                if (doc.getUserAccess() != null) {
                    uniqueUsers.addAll(doc.getUserAccess());
                }
                if (doc.getRoleAccess() != null) {
                    uniqueRoles.addAll(doc.getRoleAccess());
                }
                if (doc.getGroupAccess() != null) {
                    uniqueGroups.addAll(doc.getGroupAccess());
                }
            }

            // Removes the STRINGS[6] entry from users, and the STRINGS[20] entry from roles and
            // groups, so those entries are not counted as real users, roles or groups.
            uniqueUsers.remove(STRINGS[6]);
            uniqueRoles.remove(STRINGS[20]);
            uniqueGroups.remove(STRINGS[20]);

            // These values are stored as Integer set sizes, while the three document counts above
            // are stored as Long.
            stats.put(STRINGS[28], uniqueUsers.size());
            stats.put(STRINGS[22], uniqueRoles.size());
            stats.put(STRINGS[3], uniqueGroups.size());

        } catch (IOException e) {
            logger.error(STRINGS[33], collectionId, e.getMessage());
            // Only the public count call can throw IOException here; the map returned then holds
            // the total count plus the error entry under STRINGS[11].
            stats.put(STRINGS[11], e.getMessage());
        }

        return stats;
    }
}
