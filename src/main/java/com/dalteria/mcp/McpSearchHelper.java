package com.dalteria.mcp;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.security.McpSecurityContext;
import com.dalteria.security.model.UserSecurityContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.GetMappingsResponse;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.core.common.text.Text;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.MultiMatchQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.opensearch.search.fetch.subphase.highlight.HighlightField;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

/**
 * Helper that executes OpenSearch queries for MCP tools.
 */
public class McpSearchHelper {

    private static final String[] strings;

    private static final SBLogger logger;

    static {
        String[] table = new String[88];
        int count = decodeStrings("", '\u0005', 34, table, 0);
        decodeStrings("", '.', 124, table, count);
        strings = table;
        logger = LogManager.getLogger(strings[32]);
    }

    /**
     * Decodes one packed block of the string table: a run of length-prefixed,
     * XOR-masked segments. Returns the next free slot in the table.
     */
    private static int decodeStrings(String data, int firstLength, int seed, String[] out, int count) {
        int[] mask = {58, 87, 25, 20, 108, 75, 26};
        int segmentLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (seed ^ mask[k % 7]));
            }
            out[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= data.length()) {
                return count;
            }
            segmentLength = data.charAt(pos);
            pos++;
        }
    }

    public Map<String, Object> search(String query, List<String> collections, int page, int size) {
        return search(query, collections, page, size, null);
    }

    /**
     * Execute a search query against the specified collection aliases.
     */
    public Map<String, Object> search(String query, List<String> collections, int page, int size, SearchOptions options) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> documents = new ArrayList<>();
        try {
            RestHighLevelClient client = SearchClientFactory.getClient().getClient();
            if (client == null) {
                result.put(strings[83], strings[23]);
                return result;
            }

            // Resolve aliases to actual indices
            String[] indices = collections.stream()
                    .map(this::resolveFileName)
                    .filter(Objects::nonNull)
                    .toArray(String[]::new);

            if (indices.length == 0) {
                result.put(strings[40], 0L);
                result.put(strings[13], documents);
                result.put(strings[33], strings[39]);
                return result;
            }

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.fetchSource(new String[]{strings[0], strings[76], strings[80], strings[69]}, null);

            List<String> queryWarnings = new ArrayList<>();
            MultiMatchQueryBuilder queryBuilder = QueryBuilders.multiMatchQuery(query)
                    .field(strings[11], 3f)
                    .field(strings[27], 1f)
                    .field(strings[50], 2f)
                    .field(strings[49], 2f)
                    .field(strings[36], 1.5f)
                    .type(MultiMatchQueryBuilder.Type.BEST_FIELDS)
                    .fuzziness(strings[44]);

            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery().must(queryBuilder);
            applyQueryOptions(searchSourceBuilder, queryBuilder, boolQuery, options, indices, queryWarnings);
            searchSourceBuilder.query(boolQuery);
            searchSourceBuilder.from((page - 1) * size);
            searchSourceBuilder.size((options != null && options.facetOnly) ? 0 : size);

            if (options == null || !options.facetOnly) {
                HighlightBuilder highlightBuilder = new HighlightBuilder();
                highlightBuilder.field(strings[11], 100, 1);
                highlightBuilder.field(strings[50], 200, 2);
                highlightBuilder.field(strings[9], 200, 2);
                highlightBuilder.preTags(new String[]{strings[84]});
                highlightBuilder.postTags(new String[]{strings[51]});
                searchSourceBuilder.highlighter(highlightBuilder);
            }

            SearchRequest searchRequest = new SearchRequest(indices);
            searchRequest.source(searchSourceBuilder);

            long startTime = System.currentTimeMillis();
            SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
            long searchTime = System.currentTimeMillis() - startTime;

            long totalHits = response.getHits().getTotalHits().value;
            result.put(strings[72], totalHits);
            result.put(strings[37], searchTime);

            if (options == null || !options.facetOnly) {
                for (SearchHit hit : response.getHits().getHits()) {
                    documents.add(buildHitMap(hit));
                }
            }
            result.put(strings[5], documents);

            Map<String, List<Map<String, Object>>> facets = buildFacets(response.getAggregations(), options);
            if (!facets.isEmpty()) {
                result.put(strings[81], facets);
            }
            if (!queryWarnings.isEmpty()) {
                result.put(strings[26], queryWarnings);
            }

        } catch (Exception e) {
            logger.error(strings[41] + e.getMessage(), e);
            result.put(strings[65], e.getMessage());
            result.put(strings[72], 0L);
            result.put(strings[5], documents);
        }
        return result;
    }

    private Map<String, Object> buildHitMap(SearchHit hit) {
        Map<String, Object> docMap = new HashMap<>();
        Map<String, Object> source = hit.getSourceAsMap();
        docMap.put(strings[60], hit.getId());
        docMap.put(strings[1], hit.getScore());
        docMap.put(strings[87], hit.getIndex());
        docMap.put(strings[11], getSourceValue(source, strings[11]));
        docMap.put(strings[6], getSourceValue(source, strings[6]));
        docMap.put(strings[50], getSourceValue(source, strings[50]));
        docMap.put(strings[22], getSourceValue(source, strings[52]));

        Map<String, HighlightField> highlights = hit.getHighlightFields();
        if (highlights != null && !highlights.isEmpty()) {
            Map<String, String> highlightMap = new HashMap<>();
            for (Map.Entry<String, HighlightField> entry : highlights.entrySet()) {
                if (entry.getValue().fragments() != null && entry.getValue().fragments().length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (Text text : entry.getValue().fragments()) {
                        if (sb.length() > 0) {
                            sb.append(strings[78]);
                        }
                        sb.append(text.string());
                    }
                    highlightMap.put(entry.getKey(), sb.toString());
                }
            }
            if (!highlightMap.isEmpty()) {
                docMap.put(strings[12], highlightMap);
            }
        }
        return docMap;
    }

    private String resolveFileName(String fileName) {
        try {
            CollectionManager cm = CollectionManager.getInstance();
            if (cm == null) {
                return null;
            }
            Collection c = cm.getCollection(fileName);
            return c != null ? c.getFileName() : null;
        } catch (Exception e) {
            logger.error(strings[31] + fileName);
        }
        return null;
    }

    private Object getSourceValue(Map<String, Object> source, String key) {
        if (source == null || key == null) {
            return null;
        }
        return source.get(key);
    }

    /**
     * Execute a search with collection-level security filtering.
     */
    public Map<String, Object> secureSearch(String query, List<String> collections, int page, int size, McpSecurityContext securityContext) {
        return secureSearch(query, collections, page, size, securityContext, null);
    }

    public Map<String, Object> secureSearch(String query, List<String> collections, int page, int size, McpSecurityContext securityContext, SearchOptions options) {
        if (securityContext == null) {
            logger.info(strings[73]);
            return search(query, collections, page, size, options);
        }

        // Admin bypasses all security filtering
        if (securityContext.isAdmin()) {
            logger.info(strings[64] + securityContext.getUsername() + strings[20]);
            return search(query, collections, page, size, options);
        }

        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> documents = new ArrayList<>();

        try {
            RestHighLevelClient client = SearchClientFactory.getClient().getClient();
            if (client == null) {
                result.put(strings[65], strings[42]);
                return result;
            }

            // Filter collections by user access
            List<String> accessibleCollections = filterAccessibleCollections(collections, securityContext);
            if (accessibleCollections.isEmpty()) {
                logger.info(strings[34] + securityContext.getUsername() + strings[21] + collections);
                result.put(strings[72], 0L);
                result.put(strings[5], documents);
                result.put(strings[18], strings[70]);
                return result;
            }

            // Resolve aliases to actual indices
            String[] indices = accessibleCollections.stream()
                    .map(this::resolveFileName)
                    .filter(Objects::nonNull)
                    .toArray(String[]::new);

            if (indices.length == 0) {
                result.put(strings[72], 0L);
                result.put(strings[5], documents);
                result.put(strings[18], strings[79]);
                return result;
            }

            // Per-index: check if security is enabled for any accessible collection
            boolean applySecurityFilter = hasPermissionsEnabled(accessibleCollections);

            // Build search request
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.fetchSource(new String[]{strings[11], strings[6], strings[50], strings[52]}, null);

            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

            List<String> queryWarnings = new ArrayList<>();
            MultiMatchQueryBuilder queryBuilder = QueryBuilders.multiMatchQuery(query)
                    .field(strings[11], 3f)
                    .field(strings[9], 1f)
                    .field(strings[50], 2f)
                    .field(strings[82], 2f)
                    .field(strings[59], 1.5f)
                    .type(MultiMatchQueryBuilder.Type.BEST_FIELDS)
                    .fuzziness(strings[3]);

            boolQuery.must(queryBuilder);

            // Apply security filter only if permissions enabled
            if (applySecurityFilter) {
                boolQuery.filter(buildAccessFilter(securityContext));
                logger.info(strings[54] + securityContext.getUsername() + strings[29] + indices.length + strings[14]);
            }

            applyQueryOptions(searchSourceBuilder, queryBuilder, boolQuery, options, indices, queryWarnings);

            searchSourceBuilder.query(boolQuery);
            searchSourceBuilder.from((page - 1) * size);
            searchSourceBuilder.size((options != null && options.facetOnly) ? 0 : size);

            if (options == null || !options.facetOnly) {
                HighlightBuilder highlightBuilder = new HighlightBuilder();
                highlightBuilder.field(strings[11], 100, 1);
                highlightBuilder.field(strings[50], 200, 2);
                highlightBuilder.field(strings[9], 200, 2);
                highlightBuilder.preTags(new String[]{strings[30]});
                highlightBuilder.postTags(new String[]{strings[53]});
                searchSourceBuilder.highlighter(highlightBuilder);
            }

            SearchRequest searchRequest = new SearchRequest(indices);
            searchRequest.source(searchSourceBuilder);

            long startTime = System.currentTimeMillis();
            SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
            long searchTime = System.currentTimeMillis() - startTime;

            long totalHits = response.getHits().getTotalHits().value;
            result.put(strings[72], totalHits);
            result.put(strings[4], searchTime);
            result.put(strings[85], true);
            result.put(strings[15], securityContext.getUsername());

            if (options == null || !options.facetOnly) {
                for (SearchHit hit : response.getHits().getHits()) {
                    documents.add(buildHitMap(hit));
                }
            }
            result.put(strings[5], documents);

            Map<String, List<Map<String, Object>>> facets = buildFacets(response.getAggregations(), options);
            if (!facets.isEmpty()) {
                result.put(strings[24], facets);
            }
            if (!queryWarnings.isEmpty()) {
                result.put(strings[45], queryWarnings);
            }

            logger.info(strings[63] + securityContext.getUsername() + strings[68] + query + strings[71] + totalHits + strings[35] + searchTime);

        } catch (Exception e) {
            logger.error(strings[66] + e.getMessage(), e);
            result.put(strings[65], e.getMessage());
            result.put(strings[72], 0L);
            result.put(strings[5], documents);
        }

        return result;
    }

    private BoolQueryBuilder buildAccessFilter(McpSecurityContext securityContext) {
        BoolQueryBuilder filterQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder publicDocs = QueryBuilders.boolQuery()
                .mustNot(QueryBuilders.existsQuery(strings[61]))
                .mustNot(QueryBuilders.existsQuery(strings[47]))
                .mustNot(QueryBuilders.existsQuery(strings[38]));
        BoolQueryBuilder privateDocs = QueryBuilders.boolQuery();
        BoolQueryBuilder userCriteria = QueryBuilders.boolQuery().minimumShouldMatch(1)
                .should(QueryBuilders.termQuery(strings[43], strings[77]))
                .should(QueryBuilders.termQuery(strings[43], securityContext.getUsername()));
        BoolQueryBuilder roleCriteria = QueryBuilders.boolQuery().minimumShouldMatch(1)
                .should(QueryBuilders.termQuery(strings[16], strings[10]));
        if (securityContext.getRole() != null) {
            roleCriteria.should(QueryBuilders.termQuery(strings[16], securityContext.getRoleName()));
        }
        BoolQueryBuilder groupCriteria = QueryBuilders.boolQuery().minimumShouldMatch(1)
                .should(QueryBuilders.termQuery(strings[7], strings[10]));
        if (securityContext.getGroup() != null && !securityContext.getGroup().isEmpty()) {
            groupCriteria.should(QueryBuilders.termQuery(strings[7], securityContext.getGroup()));
        }
        privateDocs.must(userCriteria);
        privateDocs.must(roleCriteria);
        privateDocs.must(groupCriteria);
        filterQuery.minimumShouldMatch(1);
        filterQuery.should(publicDocs);
        filterQuery.should(privateDocs);
        return filterQuery;
    }

    /**
     * Filter collections to only those the user can access.
     */
    private List<String> filterAccessibleCollections(List<String> collectionNames, McpSecurityContext securityContext) {
        if (securityContext.isAdmin()) {
            // Admin can access all requested collections
            return collectionNames;
        }
        List<String> accessible = new ArrayList<>();
        CollectionManager cm = CollectionManager.getInstance();
        for (String name : collectionNames) {
            try {
                Collection c = cm.getCollection(name);
                if (c != null) {
                    // Check if collection's group restricts access
                    String group = ConfigFile.getCollectionGroup(c.getCollectionID());
                    if (securityContext.canAccessCollection(group)) {
                        accessible.add(name);
                    }
                }
            } catch (Exception e) {
                logger.error(strings[25] + name);
            }
        }
        return accessible;
    }

    /**
     * Check if any of the accessible collections have permissions (security) enabled.
     */
    private boolean hasPermissionsEnabled(List<String> accessibleCollections) {
        CollectionManager cm = CollectionManager.getInstance();
        for (String name : accessibleCollections) {
            try {
                Collection c = cm.getCollection(name);
                if (c != null && c.isPermissionsEnabled()) {
                    return true;
                }
            } catch (Exception e) {
                logger.error(strings[46] + name);
            }
        }
        return false;
    }

    /**
     * Apply query options (operator, filter, dates, facets, sort) to the search request.
     */
    private void applyQueryOptions(SearchSourceBuilder searchSourceBuilder,
                                   MultiMatchQueryBuilder queryBuilder,
                                   BoolQueryBuilder boolQuery,
                                   SearchOptions options,
                                   String[] indices,
                                   List<String> warnings) {
        if (options == null) return;

        // Apply operator
        if (options.defaultOperator != null && !options.defaultOperator.isEmpty()) {
            try {
                queryBuilder.operator(Operator.fromString(options.defaultOperator));
            } catch (IllegalArgumentException e) {
                warnings.add(strings[48] + options.defaultOperator + strings[19]);
            }
        }

        // Collect all mapped field names from source indices (used by filter, sort, facets)
        Set<String> fieldNames = (
                (options.filter != null && !options.filter.isEmpty())
                        || (options.facetFields != null && !options.facetFields.isEmpty())
                        || (options.sort != null && !options.sort.isEmpty())
        ) ? collectMappedFields(indices) : null;

        // Apply property filter
        if (options.filter != null && !options.filter.isEmpty()) {
            BoolQueryBuilder filterQuery = buildFilterQuery(options.filter, fieldNames, warnings);
            if (filterQuery != null) {
                boolQuery.filter(filterQuery);
            }
        }

        // Apply date range
        if ((options.startDate != null && !options.startDate.isEmpty()) || (options.endDate != null && !options.endDate.isEmpty())) {
            String dateField = strings[52];
            RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(dateField);
            if (options.startDate != null && !options.startDate.isEmpty()) {
                rangeQuery.gte(options.startDate);
            }
            if (options.endDate != null && !options.endDate.isEmpty()) {
                rangeQuery.lte(options.endDate);
            }
            boolQuery.filter(rangeQuery);
        }

        // Apply facets on resolved field names
        if (options.facetFields != null && !options.facetFields.isEmpty()) {
            int facetSize = options.facetSize > 0 ? options.facetSize : 10;
            for (String facetField : options.facetFields) {
                if (facetField == null || facetField.isEmpty()) {
                    continue;
                }
                String resolvedField = resolveFieldName(facetField, fieldNames, warnings);
                TermsAggregationBuilder agg = AggregationBuilders.terms(facetField).field(resolvedField).size(facetSize);
                searchSourceBuilder.aggregation(agg);
            }
        }

        // Apply sort
        if (options.sort != null && !options.sort.isEmpty()) {
            String sortField = resolveFieldName(options.sort, fieldNames, warnings);
            SortOrder sortOrder = strings[8].equalsIgnoreCase(options.sortDir) ? SortOrder.ASC : SortOrder.DESC;
            searchSourceBuilder.sort(SortBuilders.fieldSort(sortField).order(sortOrder));
        }
    }

    /**
     * Parse a filter string and build a BoolQueryBuilder.
     * Supports:
     *   - Single field:value -> term query
     *   - OR group of field:value parts -> should with minimumShouldMatch(1)
     *   - Multiple groups -> each added as must (AND)
     * Returns null if no clause could be added.
     */
    private BoolQueryBuilder buildFilterQuery(String filter, Set<String> index, List<String> warnings) {
        BoolQueryBuilder filterQuery = QueryBuilders.boolQuery();
        boolean hasClause = false;
        String[] tokens = filter.split(strings[55]);
        for (String token : tokens) {
            token = token.trim();
            if (token.isEmpty()) {
                continue;
            }
            String[] orParts = token.split(strings[67]);
            if (orParts.length == 1) {
                hasClause = addFieldClause(filterQuery, orParts[0].trim(), index, warnings, false) || hasClause;
            } else {
                BoolQueryBuilder orQuery = QueryBuilders.boolQuery().minimumShouldMatch(1);
                boolean orHasClause = false;
                for (String orPart : orParts) {
                    orHasClause = addFieldClause(orQuery, orPart.trim(), index, warnings, true) || orHasClause;
                }
                if (orHasClause) {
                    filterQuery.must(orQuery);
                    hasClause = true;
                }
            }
        }
        return hasClause ? filterQuery : null;
    }

    /**
     * Add a single field:value clause to the query builder.
     * A clause without a field or without a value is skipped with a warning.
     *
     * @param qb      the query builder to add the clause to
     * @param clause  the field:value string
     * @param warnings list to collect warnings
     * @param useShould if true, add as should; otherwise add as must
     * @return true if the clause was successfully added
     */
    private boolean addFieldClause(BoolQueryBuilder qb, String clause, Set<String> index, List<String> warnings, boolean useShould) {
        String field;
        String value;
        int colonIdx = clause.indexOf(':');
        if (colonIdx <= 0 || colonIdx == clause.length() - 1) {
            warnings.add(strings[86] + clause);
            return false;
        } else {
            String rawField = clause.substring(0, colonIdx).trim();
            String rawValue = clause.substring(colonIdx + 1).trim();
            // Strip surrounding quotes from value ('value' or "value")
            if (rawValue.length() >= 2) {
                char first = rawValue.charAt(0);
                char last = rawValue.charAt(rawValue.length() - 1);
                if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                    field = resolveFieldName(rawField, index, warnings);
                    value = rawValue.substring(1, rawValue.length() - 1);
                } else {
                    field = resolveFieldName(rawField, index, warnings);
                    value = rawValue;
                }
            } else {
                field = resolveFieldName(rawField, index, warnings);
                value = rawValue;
            }
        }
        if (useShould) {
            qb.should(QueryBuilders.termQuery(field, value));
        } else {
            qb.must(QueryBuilders.termQuery(field, value));
        }
        return true;
    }

    /**
     * Resolve a user-provided field name to the actual index field.
     * If the field exists in the mapping as-is, use it directly. Otherwise use the
     * suffixed sub-field variant when it exists in the mapping. If neither exists,
     * a warning is recorded and the original name is used.
     * Falls back to the original field name if mapping was not loaded (non-fatal).
     */
    private String resolveFieldName(String fieldName, Set<String> index, List<String> warnings) {
        if (index == null || index.isEmpty()) {
            return fieldName;
        }
        // Field exists as-is in the mapping
        if (index.contains(fieldName)) {
            return fieldName;
        }
        String fieldWithSuffix = fieldName + strings[58];
        if (index.contains(fieldWithSuffix)) {
            return fieldWithSuffix;
        }
        // Fall back to the field as-is; the warning helps users understand the issue.
        warnings.add(strings[62] + fieldName + strings[75]);
        return fieldName;
    }

    /**
     * Collect all mapped field names from the source indices.
     * Used to resolve the correct field paths (including sub-fields)
     * for filter, sort, and facet operations.
     */
    private Set<String> collectMappedFields(String[] indices) {
        Set<String> fields = new HashSet<>();
        try {
            RestHighLevelClient client = SearchClientFactory.getClient().getClient();
            if (client == null) {
                return fields;
            }
            GetMappingsRequest request = new GetMappingsRequest().indices(indices);
            GetMappingsResponse response = client.indices().getMapping(request, RequestOptions.DEFAULT);
            for (MappingMetadata metaData : response.mappings().values()) {
                Map<String, Object> mapping = metaData.getSourceAsMap();
                Object properties = mapping.get(strings[2]);
                if (properties instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> propertiesMap = (Map<String, Object>) properties;
                    collectFieldPaths("", propertiesMap, fields);
                }
            }
        } catch (Exception e) {
            logger.warn(strings[17] + e.getMessage());
        }
        return fields;
    }

    /**
     * Recursively collect field paths from a mapping properties tree,
     * including nested definitions and sub-field variants.
     */
    @SuppressWarnings("unchecked")
    private void collectFieldPaths(String prefix, Map<String, Object> properties, Set<String> result) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String fieldPath = prefix.isEmpty() ? entry.getKey() : prefix + "" + entry.getKey();
            result.add(fieldPath);
            Object value = entry.getValue();
            if (value instanceof Map) {
                Map<String, Object> fieldDef = (Map<String, Object>) value;
                // Recurse into nested definitions
                Object subProps = fieldDef.get(strings[57]);
                if (subProps instanceof Map) {
                    collectFieldPaths(fieldPath, (Map<String, Object>) subProps, result);
                }
                // Collect sub-field variants
                Object fields = fieldDef.get(strings[74]);
                if (fields instanceof Map) {
                    for (String subField : ((Map<String, Object>) fields).keySet()) {
                        result.add(fieldPath + "" + subField);
                    }
                }
            }
        }
    }

    /**
     * Build facet/aggregation results from response.
     */
    private Map<String, List<Map<String, Object>>> buildFacets(Aggregations aggregations, SearchOptions options) {
        Map<String, List<Map<String, Object>>> facets = new LinkedHashMap<>();
        if (aggregations == null || options == null || options.facetFields == null) {
            return facets;
        }
        for (String facetField : options.facetFields) {
            if (facetField == null || facetField.isEmpty()) {
                continue;
            }
            Terms terms = aggregations.get(facetField);
            if (terms == null) {
                continue;
            }
            List<Map<String, Object>> buckets = new ArrayList<>();
            for (Terms.Bucket bucket : terms.getBuckets()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put(strings[28], String.valueOf(bucket.getKey()));
                entry.put(strings[56], bucket.getDocCount());
                buckets.add(entry);
            }
            facets.put(facetField, buckets);
        }
        return facets;
    }

    /**
     * Convert an McpSecurityContext to an API-level UserSecurityContext.
     */
    public static UserSecurityContext toUserSecurityContext(McpSecurityContext mcpCtx) {
        if (mcpCtx == null) {
            return null;
        }
        UserSecurityContext ctx = new UserSecurityContext();
        ctx.setUsername(mcpCtx.getUsername());
        ctx.setEmail(mcpCtx.getUsername());  // Use username as email fallback
        ctx.setRole(mcpCtx.getRoleName());
        ctx.setAdmin(mcpCtx.isAdmin());
        if (mcpCtx.getGroup() != null && !mcpCtx.getGroup().isEmpty()) {
            Set<String> groups = new HashSet<>();
            groups.add(mcpCtx.getGroup());
            ctx.setGroups(groups);
        }
        return ctx;
    }

    /**
     * Options for query building.
     */
    public static class SearchOptions {
        // Query conditions
        public String defaultOperator;
        public String filter;
        public String startDate;
        public String endDate;
        public boolean facetOnly;

        // Facets
        public List<String> facetFields;
        public int facetSize;

        // Sort
        public String sort;
        public String sortDir;
    }
}
