package com.dalteria.security.service;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.query.DocumentQueryConstraints;
import com.dalteria.kg.query.LLMDocumentQueryDecomposer;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.security.filter.PermissionFilterService;
import com.dalteria.security.model.UserSecurityContext;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.ResponseException;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Secure Vector Search Service.
 * <p>
 * API: GET /v2/api/secure-vector-search
 * <p>
 * Flow:
 * 1. Authenticate request → extract UserSecurityContext
 * 2. Optionally decompose the query into a normalized query
 * 3. Resolve the target collections and keep those passing the vector index check
 * 4. Embed query text (EmbeddingModelSingleton) and run a vector search in OpenSearch
 * 5. Post-embedding security filter: user-level, role-level, group-level,
 *    legacy fallback (allow if no metadata); admin users bypass all filters
 * 6. Deduplicate by document key and return paginated results
 */
@Path("v2/api/secure-vector-search")
public class SecureVectorSearchService {

    private static final Logger log = LoggerFactory.getLogger(SecureVectorSearchService.class);
    private final SBLogger logger = LogManager.getLogger(STRINGS[49]);
    private final SBLogger secondaryLogger = LogManager.getLogger(STRINGS[29]);

    private static final int defaultPageSize = 10;
    private static final int maxSearchResults = 100;

    private final PermissionFilterService permissionFilterService;
    private final PermissionService permissionService;
    private final LLMDocumentQueryDecomposer queryDecomposer;

    private static final String[] STRINGS;

    static {
        // Decodes the string table used throughout this class
        String[] table = new String[58];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = 'U';
        int pos = -1;
        outer:
        while (true) {
            int key = 93;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                STRINGS = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = data.length();
                                chunkLength = '\u0003';
                                pos = -1;
                                break;
                        }
                        key = 34;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 113;
                            break;
                        case 1:
                            mask = 3;
                            break;
                        case 2:
                            mask = 92;
                            break;
                        case 3:
                            mask = 105;
                            break;
                        case 4:
                            mask = 116;
                            break;
                        case 5:
                            mask = 59;
                            break;
                        default:
                            mask = 28;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public SecureVectorSearchService() {
        this.queryDecomposer = LLMDocumentQueryDecomposer.getInstance();

        HazelcastInstance hz = Hazelcast.getHazelcastInstanceByName(STRINGS[26]);
        OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();
        this.permissionService = new PermissionService(openSearchClient);
        this.permissionFilterService = new PermissionFilterService(hz, permissionService);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response secureVectorSearch(@QueryParam("query") String query,
                                       @DefaultValue("1") @QueryParam("page") int page,
                                       @DefaultValue("10") @QueryParam("pagesize") int pagesize,
                                       @QueryParam("cname") List<String> cname,
                                       @QueryParam("col") List<String> col,
                                       @DefaultValue("0.4") @QueryParam("v.threshold") double vectorThreshold,
                                       @DefaultValue("0.6") @QueryParam("minScore") double minScore,
                                       @QueryParam("filter") String filter,
                                       @QueryParam("sort") String sort,
                                       @QueryParam("sortdir") String sortdir,
                                       @DefaultValue("false") @QueryParam("decompose") boolean decompose,
                                       @Context HttpHeaders headers) {
        long start = System.currentTimeMillis();
        try {
            String authHeader = headers.getHeaderString(STRINGS[30]);
            UserSecurityContext ctx = permissionFilterService.validateAndGetContext(authHeader);

            // Validation
            log.info(STRINGS[38], ctx.getUsername(), query);
            if (query == null || query.isBlank()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(STRINGS[28], STRINGS[2])).build();
            }

            /* ============================================================
             * Optional query decomposition → normalized query + constraints
             * ============================================================ */
            String searchQuery = query;
            if (decompose) {
                try {
                    int preCollId = 0;
                    if (cname != null && !cname.isEmpty()) {
                        preCollId = CollectionManager.getInstance().getCollectionID(cname.get(0));
                    } else if (col != null && !col.isEmpty()) {
                        try {
                            preCollId = Integer.parseInt(col.get(0));
                        } catch (NumberFormatException e) {
                            logger.warn(STRINGS[27] + e.getMessage());
                        }
                    }
                    DocumentQueryConstraints constraints = queryDecomposer.decompose(query, preCollId);
                    if (constraints != null) {
                        String normalizedQuery = constraints.normalizedQuery();
                        if (normalizedQuery != null && !normalizedQuery.isBlank()) {
                            searchQuery = truncateAtWord(normalizedQuery, 500);
                        }
                        log.info(STRINGS[0],
                                ctx.getUsername(), query, searchQuery, constraints.toSummaryMap());
                    }
                } catch (Exception e) {
                    log.warn(STRINGS[43], e.getMessage());
                }
            }

            // Check if any target collection has permissions enabled
            boolean permissionsEnabled = hasPermissionsEnabled(cname, col);

            List<String> collectionNames = resolveCollectionFileNames(cname, col);
            if (collectionNames.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(STRINGS[19], STRINGS[44])).build();
            }

            // Keep only the collections that pass the vector index check
            collectionNames = collectionNames.stream()
                    .filter(this::isVectorized)
                    .collect(Collectors.toList());
            if (collectionNames.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(STRINGS[19], STRINGS[3])).build();
            }

            // Determine effective threshold
            double effectiveThreshold = Math.max(vectorThreshold, minScore);

            // Build and execute post-embedding security-filtered search
            SearchResponse response = semanticSearch(searchQuery, collectionNames, page, pagesize,
                    effectiveThreshold, ctx, permissionsEnabled);

            // Update response metadata with original query
            response.setQuery(query);

            long elapsed = System.currentTimeMillis() - start;
            response.setTime(elapsed);

            log.info(STRINGS[12],
                    ctx.getUsername(), query, response.getHits(), elapsed);

            return Response.ok(response).build();

        } catch (SecurityException e) {
            log.warn(STRINGS[51], e.getMessage());
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Map.of(STRINGS[19], STRINGS[25])).build();
        } catch (Exception e) {
            log.error(STRINGS[33], e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(STRINGS[19], STRINGS[5])).build();
        }
    }

    /**
     * Execute semantic (kNN) search, then apply security filtering to the retrieved matches.
     * Over-fetches from OpenSearch when security filtering applies, then paginates.
     */
    private SearchResponse semanticSearch(String query, List<String> collectionNames,
                                          int page, int pagesize, double threshold,
                                          UserSecurityContext ctx, boolean permissionsEnabled) throws Exception {
        StringBuilder targetCollection = new StringBuilder();
        collectionNames.forEach(c -> targetCollection.append(c).append(STRINGS[34]));

        OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
        Embedding queryEmbedding = EmbeddingModelSingleton.getInstance().embed(query).content();

        // Determine fetch size — over-fetch when security filtering is enabled
        int fetchSize = (permissionsEnabled && !ctx.isAdmin())
                ? Math.min(pagesize * 3, maxSearchResults)
                : Math.min(pagesize, maxSearchResults);

        EmbeddingStore<TextSegment> embeddingStore = SBOpensearchEmbeddingStore.builder()
                .openSearchClient(client)
                .indexName(targetCollection.toString())
                .build();

        EmbeddingSearchResult<TextSegment> result = embeddingStore.search(
                EmbeddingSearchRequest.builder()
                        .queryEmbedding(queryEmbedding)
                        .maxResults(fetchSize)
                        .minScore(threshold)
                        .build());

        // Apply security filtering after retrieval
        return buildResponse(result, query, page, pagesize, threshold, ctx, permissionsEnabled, collectionNames);
    }

    /**
     * Extract search results, apply security filter, deduplicate by key,
     * paginate, and build response.
     */
    private SearchResponse buildResponse(EmbeddingSearchResult<TextSegment> result,
                                         String query, int page, int pagesize,
                                         double threshold, UserSecurityContext ctx,
                                         boolean permissionsEnabled, List<String> collectionNames) {
        // Deduplicate by key, keep highest score per document
        Map<String, SearchCandidate> deduplicatedResults = new LinkedHashMap<>();

        for (EmbeddingMatch<TextSegment> match : result.matches()) {
            double score = match.score();
            if (score < threshold) continue;

            TextSegment segment = match.embedded();
            Metadata metadata = segment.metadata();

            // === SECURITY CHECK: skip if user cannot access this chunk ===
            if (permissionsEnabled && !ctx.isAdmin() && !canAccess(metadata, ctx)) {
                continue;
            }

            String key = metadata.getString(STRINGS[18]);
            if (key == null) continue;

            SearchCandidate existing = deduplicatedResults.get(key);
            if (existing == null || score > existing.score) {
                SearchCandidate c = new SearchCandidate();
                c.score = score;
                c.key = key;
                c.firstAttribute = metadata.getString(STRINGS[16]);
                c.secondAttribute = metadata.getString(STRINGS[48]);
                c.thirdAttribute = metadata.getString(STRINGS[54]);
                c.fourthAttribute = metadata.getString(STRINGS[6]);
                c.fifthAttribute = metadata.getString(STRINGS[22]);
                c.sixthAttribute = metadata.getString(STRINGS[1]);
                c.seventhAttribute = metadata.getString(STRINGS[32]);
                c.text = segment.text();
                deduplicatedResults.put(key, c);
            }
        }

        List<SearchCandidate> allResults = new ArrayList<>(deduplicatedResults.values());

        // Paginate
        int startIdx = (page - 1) * pagesize;
        int endIdx = Math.min(startIdx + pagesize, allResults.size());

        List<SearchResultDocument> pageResults = new ArrayList<>();
        int position = startIdx + 1;
        for (int i = startIdx; i < endIdx; i++) {
            SearchCandidate r = allResults.get(i);
            SearchResultDocument doc = new SearchResultDocument();
            Map<String, Object> source = new LinkedHashMap<>();
            source.put(STRINGS[40], position++);
            source.put(STRINGS[52], r.score);
            source.put(STRINGS[4], r.firstAttribute);
            source.put(STRINGS[18], r.key);
            source.put(STRINGS[23], r.secondAttribute);
            source.put(STRINGS[55], r.thirdAttribute);
            source.put(STRINGS[35], r.fourthAttribute);
            source.put(STRINGS[36], r.fifthAttribute);
            source.put(STRINGS[20], r.sixthAttribute);
            source.put(STRINGS[14], r.seventhAttribute);

            // Long text is shortened and stored under its own key
            if (r.text != null && r.text.length() > 200) {
                source.put(STRINGS[13], r.text.substring(0, 200) + STRINGS[46]);
            } else {
                source.put(STRINGS[8], r.text);
            }
            doc.setSource(source);
            pageResults.add(doc);
        }

        SearchResponse response = new SearchResponse();
        response.setQuery(query);
        response.setHits(allResults.size());
        response.setResult(pageResults);

        // Pagination values; this map is not attached to the response
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put(STRINGS[41], page);
        pagination.put(STRINGS[45], pagesize);
        pagination.put(STRINGS[21], (int) Math.ceil((double) allResults.size() / pagesize));
        pagination.put(STRINGS[15], allResults.size());

        return response;
    }

    /**
     * Security filter for a single embedded chunk.
     * <p>
     * Supports:
     * - user-level: username or email match
     * - role-level: role match
     * - group-level: any of the user's groups
     * - Legacy/unsecured fallback: allow if no security metadata present
     * - Admin bypass
     */
    private boolean canAccess(Metadata metadata, UserSecurityContext ctx) {
        if (ctx.isAdmin()) return true;

        // Check if chunk has security metadata
        Object userIds = metadata.getString(STRINGS[42]);
        Object roles = metadata.getString(STRINGS[7]);
        Object groups = metadata.getString(STRINGS[53]);

        // Legacy/unsecured fallback — allow if no security metadata
        if (userIds == null && roles == null && groups == null) {
            return true;
        }

        // Check user-level access
        boolean userMatch = matchesPrincipal(userIds, ctx.getUsername(), ctx.getEmail());

        // Check role-level access
        boolean roleMatch = matchesPrincipal(roles, ctx.getRole(), null);

        // Check group-level access (any of the user's groups)
        boolean groupMatch = matchesAnyOf(groups, ctx.getGroups());

        // All three checks must pass
        return userMatch && roleMatch && groupMatch;
    }

    /**
     * Check if a single principal value matches the granted value or list of values.
     * A null grant means no restriction.
     */
    private boolean matchesPrincipal(Object granted, String primaryValue, String secondaryValue) {
        if (granted == null) return true; // no restriction
        if (granted instanceof String) {
            String grantedStr = (String) granted;
            if (STRINGS[47].equals(grantedStr)) return true;
            if (grantedStr.equals(primaryValue)) return true;
            if (secondaryValue != null && grantedStr.equals(secondaryValue)) return true;
            return false;
        }
        if (granted instanceof List) {
            List<?> grantedList = (List<?>) granted;
            if (grantedList.contains(STRINGS[47])) return true;
            if (grantedList.contains(primaryValue)) return true;
            if (secondaryValue != null && grantedList.contains(secondaryValue)) return true;
            return false;
        }
        return true;
    }

    /**
     * OR matching: true if any of the user's groups matches any of the granted groups.
     */
    private boolean matchesAnyOf(Object granted, Set<String> userValues) {
        if (granted == null) return true; // no restriction
        if (userValues == null || userValues.isEmpty()) {
            if (granted instanceof String) return STRINGS[37].equals(granted);
            if (granted instanceof List) return ((List<?>) granted).contains(STRINGS[47]);
            return true;
        }
        if (granted instanceof String) {
            String grantedStr = (String) granted;
            if (STRINGS[47].equals(grantedStr)) return true;
            return userValues.contains(grantedStr);
        }
        if (granted instanceof List) {
            List<?> grantedList = (List<?>) granted;
            if (grantedList.contains(STRINGS[47])) return true;
            for (String val : userValues) {
                if (grantedList.contains(val)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resolve collection names — supports cname (names), col (IDs), or all.
     * Returns filenames suitable for OpenSearch index lookup.
     */
    private List<String> resolveCollectionFileNames(List<String> cnames, List<String> colIds) {
        Set<String> fileNames = new HashSet<>();
        CollectionManager collectionManager = CollectionManager.getInstance();

        if ((cnames != null && !cnames.isEmpty()) || (colIds != null && !colIds.isEmpty())) {
            if (cnames != null) {
                for (String name : cnames) {
                    int collectionID = collectionManager.getCollectionID(name);
                    if (collectionID != 0) {
                        Collection collection = collectionManager.getCollection(collectionID);
                        if (collection != null) {
                            fileNames.add(collection.getFileName());
                        }
                    }
                }
            }
            if (colIds != null) {
                for (String colId : colIds) {
                    try {
                        int collectionID = Integer.parseInt(colId);
                        Collection collection = collectionManager.getCollection(collectionID);
                        if (collection != null) {
                            fileNames.add(collection.getFileName());
                        }
                    } catch (NumberFormatException e) {
                        logger.error(STRINGS[17] + colId);
                    }
                }
            }
        } else {
            // No collection specified — use all collections
            List<Collection> collections = collectionManager.getCollectionListOnly();
            for (Collection collection : collections) {
                if (collection == null) {
                    continue;
                }
                if (!collection.getFileName().startsWith(STRINGS[24])) {
                    continue;
                }
                int collectionID = collection.getCollectionID();
                // Skip internal collections
                if (collectionID != 9995
                        && collectionID != 9996
                        && collectionID != 9997
                        && collectionID != 9998
                        && collectionID != 9999
                        && collectionID != 9993) {
                    fileNames.add(collection.getFileName());
                }
            }
        }
        return new ArrayList<>(fileNames);
    }

    /**
     * Decides whether a collection index is kept as a search target.
     * A missing index falls back to its suffixed name; otherwise one document carrying
     * the vector field is inspected.
     */
    private boolean isVectorized(String cname) {
        try {
            if (!indexExists(cname)) {
                return indexExists(cname + STRINGS[31]);
            }

            SearchRequest searchRequest = new SearchRequest(cname);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(QueryBuilders.existsQuery(STRINGS[56]));
            searchSourceBuilder.size(1);
            searchRequest.source(searchSourceBuilder);
            SearchHit[] searchHits = SearchClientFactory.getClient().getClient()
                    .search(searchRequest, RequestOptions.DEFAULT).getHits().getHits();
            if (searchHits.length > 0) {
                Map<String, Object> source = searchHits[0].getSourceAsMap();
                Object fieldValue = source.get(STRINGS[18]);
                boolean matches = fieldValue instanceof List<?> vals ? (!vals.isEmpty() && STRINGS[57]
                        .equals(vals.get(0))) :
                        fieldValue instanceof String ? STRINGS[50].equals(fieldValue) : false;
                if (matches) {
                    return source.containsKey(STRINGS[39]);
                }
            }
            return true;
        } catch (IOException e) {
            logger.error(STRINGS[9] + e.getMessage());
            return true;
        }
    }

    /**
     * Lightweight index existence check; a 404 response means the index is missing.
     */
    private boolean indexExists(String indexName) throws IOException {
        Request request = new Request(STRINGS[10], "" + indexName);
        try {
            org.opensearch.client.Response response = SearchClientFactory.getClient().getClient()
                    .getLowLevelClient().performRequest(request);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (ResponseException e) {
            if (e.getResponse().getStatusLine().getStatusCode() == 404) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Check if any of the target collections have permissions enabled.
     */
    private boolean hasPermissionsEnabled(List<String> cnames, List<String> colIds) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        if ((cnames != null && !cnames.isEmpty()) || (colIds != null && !colIds.isEmpty())) {
            if (cnames != null) {
                for (String name : cnames) {
                    int collectionID = collectionManager.getCollectionID(name);
                    if (collectionID != 0) {
                        Collection collection = collectionManager.getCollection(collectionID);
                        if (collection == null) {
                            continue;
                        }
                        if (collection.isPermissionsEnabled()) return true;
                    }
                }
            }
            if (colIds != null) {
                for (String colId : colIds) {
                    try {
                        int collectionID = Integer.parseInt(colId);
                        Collection collection = collectionManager.getCollection(collectionID);
                        if (collection == null) {
                            continue;
                        }
                        if (collection.isPermissionsEnabled()) return true;
                    } catch (NumberFormatException e) {
                        logger.warn(STRINGS[11] + e.getMessage());
                    }
                }
            }
        } else {
            // No collection specified — check all
            List<Collection> all = collectionManager.getCollectionListOnly();
            for (Collection collection : all) {
                if (collection == null) {
                    continue;
                }
                int collectionID = collection.getCollectionID();
                if (collectionID < 9990) {
                    if (collection.isPermissionsEnabled()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Truncate text at the nearest word boundary, not exceeding maxLen characters.
     */
    private String truncateAtWord(String text, int maxLen) {
        if (text == null) return null;
        if (text.length() <= maxLen) return text;
        int cut = text.lastIndexOf(' ', maxLen);
        if (cut > maxLen / 2) {
            return text.substring(0, cut).trim();
        }
        return text.substring(0, maxLen).trim();
    }
}
