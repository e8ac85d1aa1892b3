package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.security.McpSecurityContext;

import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * MCP tool handler for content search operations.
 * Searches, fetches, counts and browses the documents of a collection.
 */
public class ContentSearchHandler extends BaseToolHandler {

    private static final String OWNER_FIELD;
    private static final String ROLE_FIELD;
    private static final String GROUP_FIELD;
    private static final String[] lookupStrings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[112];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        decode:
        while (true) {
            int key = 32;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 38;
                            break;
                        case 1:
                            mask = 127;
                            break;
                        case 2:
                            mask = 19;
                            break;
                        case 3:
                            mask = 2;
                            break;
                        case 4:
                            mask = 89;
                            break;
                        case 5:
                            mask = 2;
                            break;
                        default:
                            mask = 46;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        break decode;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue decode;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u0016';
                        position = -1;
                        break;
                }
                key = 38;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        lookupStrings = decoded;
        ROLE_FIELD = decoded[5];
        GROUP_FIELD = decoded[53];
        OWNER_FIELD = decoded[99];
    }

    public ContentSearchHandler() {
        super(lookupStrings[52]);
        initTool();
    }

    private void initTool() {
        ObjectNode schema = McpTool.createSchema(new String[]{lookupStrings[58], lookupStrings[56]});
        McpTool.addStringProperty(schema, lookupStrings[22], lookupStrings[106]);
        McpTool.addStringProperty(schema, lookupStrings[56], lookupStrings[63]);
        McpTool.addStringProperty(schema, lookupStrings[86], lookupStrings[68]);
        McpTool.addStringProperty(schema, lookupStrings[39], lookupStrings[67]);
        McpTool.addIntegerProperty(schema, lookupStrings[69], lookupStrings[38]);
        McpTool.addIntegerProperty(schema, lookupStrings[55], lookupStrings[30]);
        McpTool.addStringProperty(schema, lookupStrings[74], lookupStrings[72]);
        McpTool.addStringProperty(schema, lookupStrings[1], lookupStrings[17]);
        McpTool.addStringProperty(schema, lookupStrings[91], lookupStrings[6]);
        String desc = lookupStrings[92];

        registerTool(lookupStrings[16], desc, schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (toolName.equals(lookupStrings[57])) {
            return dispatchSearch(arguments);
        }
        return errorResult(lookupStrings[104] + toolName);
    }

    private JsonNode dispatchSearch(JsonNode arguments) throws Exception {
        String action = getRequiredString(arguments, lookupStrings[22]);

        if (action.equals(lookupStrings[76])) {
            return searchContent(arguments);
        } else if (action.equals(lookupStrings[36])) {
            return fetchDocument(arguments);
        } else if (action.equals(lookupStrings[84])) {
            return countContent(arguments);
        } else if (action.equals(lookupStrings[42])) {
            return browseContent(arguments);
        }
        return errorResult(lookupStrings[64] + action);
    }

    /**
     * Match search of the query text over the requested fields.
     */
    private JsonNode searchContent(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionKey = getRequiredString(arguments, lookupStrings[56]);
            String query = getRequiredString(arguments, lookupStrings[87]);
            int page = getInt(arguments, lookupStrings[8], 1);
            int pageSize = getInt(arguments, lookupStrings[21], 10);
            String fields = getString(arguments, lookupStrings[78], lookupStrings[23]);
            String sortField = getString(arguments, lookupStrings[108], lookupStrings[3]);
            String sortOrder = getString(arguments, lookupStrings[54], lookupStrings[97]);

            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionKey);

            if (collection == null) {
                result.put(lookupStrings[28], false);
                result.put(lookupStrings[24], lookupStrings[75] + collectionKey);
                return result;
            }

            McpSecurityContext ctx = getSecurityContext();
            if (ctx != null && !canAccessCollection(collection.getCollectionID())) {
                logger.warn(lookupStrings[79] + ctx.getUsername() + lookupStrings[11] + collectionKey + "");
                result.put(lookupStrings[28], false);
                result.put(lookupStrings[24], lookupStrings[71] + collectionKey);
                return result;
            }
            String indexName = collection.getFileName();
            SearchClient client = SearchClientFactory.getClient();

            String[] fieldNames = fields.split("");
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            for(String fieldName:fieldNames){
            boolQuery.should(QueryBuilders.matchQuery(fieldName.trim(), query));}
            boolQuery.minimumShouldMatch(1);

            if (collection.isPermissionsEnabled() && ctx != null && !ctx.isAdmin()) {
                boolQuery.filter(buildAccessFilter(ctx));
                logger.info(lookupStrings[88] + ctx.getUsername() + lookupStrings[11] + collectionKey + lookupStrings[111]);
            }

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                    .query(boolQuery)
                    .fetchSource(new String[]{lookupStrings[4], lookupStrings[39], lookupStrings[45], lookupStrings[37], lookupStrings[98]}, null)
                    .from((page - 1) * pageSize)
                    .size(pageSize);

            // Apply sorting
            if (!sortField.equals(lookupStrings[0])) {
                SortOrder so = sortOrder.equalsIgnoreCase(lookupStrings[82]) ? SortOrder.ASC : SortOrder.DESC;
                searchSourceBuilder.sort(sortField, so);
            }
            SearchResponse searchResponse = client.search(searchSourceBuilder, indexName);

            ArrayNode documents = createArray();
            if (searchResponse != null && searchResponse.getHits() != null) {
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    ObjectNode doc = mapper.createObjectNode();
                    Map<String, Object> source = hit.getSourceAsMap();

                    doc.put(lookupStrings[31], hit.getId());
                    doc.put(lookupStrings[34], hit.getScore());

                    if (source.containsKey(lookupStrings[73])) {
                        doc.put(lookupStrings[73], String.valueOf(source.get(lookupStrings[73])));
                    }
                    if (source.containsKey(lookupStrings[39])) {
                        doc.put(lookupStrings[39], String.valueOf(source.get(lookupStrings[39])));
                    }
                    if (source.containsKey(lookupStrings[60])) {
                        doc.put(lookupStrings[60], String.valueOf(source.get(lookupStrings[60])));
                    }
                    if (source.containsKey(lookupStrings[109])) {
                        doc.put(lookupStrings[95], String.valueOf(source.get(lookupStrings[109])));
                    }
                    if (source.containsKey(lookupStrings[77])) {
                        doc.put(lookupStrings[25], String.valueOf(source.get(lookupStrings[77])));
                    }

                    documents.add(doc);
                }
                result.put(lookupStrings[28], true);
                result.put(lookupStrings[9], searchResponse.getHits().getTotalHits().value);
            } else {
                result.put(lookupStrings[28], true);
                result.put(lookupStrings[20], 0);
            }

            result.set(lookupStrings[18], documents);
            result.put(lookupStrings[8], page);
            result.put(lookupStrings[47], pageSize);
            result.put(lookupStrings[56], collectionKey);
            result.put(lookupStrings[87], query);
            if (ctx != null) {
                result.put(lookupStrings[70], true);
                result.put(lookupStrings[15], ctx.getUsername());
            }

            return result;

        } catch (Exception e) {
            logger.error(lookupStrings[83] + e.getMessage(), e);
            result.put(lookupStrings[28], false);
            result.put(lookupStrings[24], e.getMessage());
            result.set(lookupStrings[27], createArray());
            return result;
        }
    }

    /**
     * Retrieves the first document matching the given identifier.
     */
    private JsonNode fetchDocument(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionKey = getRequiredString(arguments, lookupStrings[94]);
            String filePath = getRequiredString(arguments, lookupStrings[65]);

            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionKey);

            if (collection == null) {
                result.put(lookupStrings[96], false);
                result.put(lookupStrings[46], lookupStrings[110] + collectionKey);
                return result;
            }

            McpSecurityContext ctx = getSecurityContext();
            if (ctx != null && !canAccessCollection(collection.getCollectionID())) {
                logger.warn(lookupStrings[49] + ctx.getUsername() + lookupStrings[19] + collectionKey + "");
                result.put(lookupStrings[28], false);
                result.put(lookupStrings[24], lookupStrings[105] + collectionKey);
                return result;
            }
            String indexName = collection.getFileName();
            SearchClient client = SearchClientFactory.getClient();

            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery().should(QueryBuilders.termQuery(lookupStrings[59], filePath)).should(QueryBuilders.matchPhraseQuery(lookupStrings[39],filePath)).minimumShouldMatch(1);
            if (collection.isPermissionsEnabled() && ctx != null && !ctx.isAdmin()) {
                boolQuery.filter(buildAccessFilter(ctx));
            }
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                    .query(boolQuery)
                    .fetchSource(null, new String[]{lookupStrings[62],lookupStrings[101],lookupStrings[66],lookupStrings[40]})
                    .size(1);
            SearchResponse searchResponse = client.search(searchSourceBuilder, indexName);
            if (searchResponse != null && searchResponse.getHits() != null && searchResponse.getHits().getHits().length>0) {
                SearchHit hit = searchResponse.getHits().getHits()[0];
                Map<String, Object> source = hit.getSourceAsMap();

                result.put(lookupStrings[28], true);
                result.put(lookupStrings[48], hit.getId());
                result.put(lookupStrings[56], collectionKey);
                for (Map.Entry<String, Object> entry : source.entrySet()) {
                	String key = ((String) entry.getKey()).toLowerCase();
                    if(!key.endsWith(lookupStrings[41]) && !key.endsWith(lookupStrings[90]) && !key.equals(lookupStrings[51]) && entry.getValue() != null){
                            result.put(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                }

                if (ctx != null) {
                    result.put(lookupStrings[80], true);
                    result.put(lookupStrings[103], ctx.getUsername());
                }
            } else {
                result.put(lookupStrings[28], false);
                result.put(lookupStrings[24], lookupStrings[33] + filePath);
            }

            return result;

        } catch (Exception e) {
            logger.error(lookupStrings[44] + e.getMessage(), e);
            result.put(lookupStrings[28], false);
            result.put(lookupStrings[24], e.getMessage());
            return result;
        }
    }

    /**
     * Counts documents in a collection, optionally restricted by a query string.
     */
    private JsonNode countContent(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionKey = getRequiredString(arguments, lookupStrings[56]);
            String query = getString(arguments, lookupStrings[87], null);

            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionKey);

            if (collection == null) {
                result.put(lookupStrings[28], false);
                result.put(lookupStrings[24], lookupStrings[75] + collectionKey);
                return result;
            }

            McpSecurityContext ctx = getSecurityContext();
            if (ctx != null) {
                if (!canAccessCollection(collection.getCollectionID())) {
                logger.warn(lookupStrings[10] + ctx.getUsername() + lookupStrings[11] + collectionKey + "");
                result.put(lookupStrings[28], false);
                result.put(lookupStrings[24], lookupStrings[71] + collectionKey);
                return result;
                }
            }
            String indexName = collection.getFileName();
            SearchClient client = SearchClientFactory.getClient();

            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            if(query!=null && !query.isEmpty()){boolQuery.must(QueryBuilders.queryStringQuery(query));}
            else{boolQuery.must(QueryBuilders.matchAllQuery());}
            if (collection.isPermissionsEnabled() && ctx != null && !ctx.isAdmin()) {
                boolQuery.filter(buildAccessFilter(ctx));
            }
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(boolQuery);
            searchSourceBuilder.size(0);
            
            SearchResponse searchResponse = client.search(searchSourceBuilder, indexName);
            
            long count = 0;
            if (searchResponse != null && searchResponse.getHits() != null) {
                count = searchResponse.getHits().getTotalHits().value;
            }

            result.put(lookupStrings[28], true);
            result.put(lookupStrings[56], collectionKey);
            result.put(lookupStrings[81], count);
            if (query != null) {
            	result.put(lookupStrings[87], query);
            }
            if (ctx != null) {
                result.put(lookupStrings[32], true);
                result.put(lookupStrings[15], ctx.getUsername());
            }

            return result;

        } catch (Exception e) {
            logger.error(lookupStrings[7] + e.getMessage(), e);
            result.put(lookupStrings[28], false);
            result.put(lookupStrings[24], e.getMessage());
            result.put(lookupStrings[84], 0);
            return result;
        }
    }

    /**
     * Browse all content with pagination.
     */
    private JsonNode browseContent(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionKey = getRequiredString(arguments, lookupStrings[56]);
            int page = getInt(arguments, lookupStrings[8], 1);
            int pageSize = getInt(arguments, lookupStrings[21], 20);
            String sortField = getString(arguments, lookupStrings[108], lookupStrings[109]);
            String sortOrder = getString(arguments, lookupStrings[54], lookupStrings[12]);

            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionKey);

            if (collection == null) {
                result.put(lookupStrings[28], false);
                result.put(lookupStrings[24], lookupStrings[75] + collectionKey);
                return result;
            }

            McpSecurityContext ctx = getSecurityContext();
            if (ctx != null) {
                if (!canAccessCollection(collection.getCollectionID())) {
                    logger.warn(lookupStrings[102] + ctx.getUsername() + lookupStrings[11] + collectionKey + "");
                    result.put(lookupStrings[28], false);
                    result.put(lookupStrings[24], lookupStrings[71] + collectionKey);
                    return result;
                }
            }
            String indexName = collection.getFileName();
            SearchClient client = SearchClientFactory.getClient();

            BoolQueryBuilder boolQuery=QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery());
            if (collection.isPermissionsEnabled() && ctx != null && !ctx.isAdmin()) {
                boolQuery.filter(buildAccessFilter(ctx));
            }

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                    .query(boolQuery)
                    .fetchSource(new String[]{lookupStrings[73],lookupStrings[39],lookupStrings[60],lookupStrings[109],lookupStrings[77],lookupStrings[93]}, null)
                    .from((page - 1) * pageSize)
                    .size(pageSize);

            SortOrder so = sortOrder.equalsIgnoreCase(lookupStrings[35]) ? SortOrder.ASC : SortOrder.DESC;
            searchSourceBuilder.sort(sortField, so);

            
            SearchResponse searchResponse = client.search(searchSourceBuilder, indexName);

            ArrayNode documents = createArray();
            long totalHits = 0;

            if (searchResponse != null && searchResponse.getHits() != null) {
                totalHits = searchResponse.getHits().getTotalHits().value;
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    ObjectNode doc = mapper.createObjectNode();
                    Map<String, Object> source = hit.getSourceAsMap();

                    doc.put(lookupStrings[31], hit.getId());
                    if (source.containsKey(lookupStrings[73])) {
                        doc.put(lookupStrings[73], String.valueOf(source.get(lookupStrings[73])));
                    }
                    if (source.containsKey(lookupStrings[39])) {
                        doc.put(lookupStrings[39], String.valueOf(source.get(lookupStrings[39])));
                    }
                    if (source.containsKey(lookupStrings[60])) {
                        doc.put(lookupStrings[60], String.valueOf(source.get(lookupStrings[60])));
                    }
                    if (source.containsKey(lookupStrings[109])) {
                        doc.put(lookupStrings[26], String.valueOf(source.get(lookupStrings[109])));
                    }
                    if (source.containsKey(lookupStrings[77])) {
                        doc.put(lookupStrings[89], String.valueOf(source.get(lookupStrings[77])));
                    }
                    if (source.containsKey(lookupStrings[2])) {
                        doc.put(lookupStrings[2], String.valueOf(source.get(lookupStrings[2])));
                    }
                    documents.add(doc);
                }
            }

            result.put(lookupStrings[28], true);
            result.set(lookupStrings[27], documents);
            result.put(lookupStrings[20], totalHits);
            result.put(lookupStrings[8], page);
            result.put(lookupStrings[61], pageSize);
            result.put(lookupStrings[56], collectionKey);
            int totalPages = (int) Math.ceil((double) totalHits / pageSize);
            result.put(lookupStrings[50], totalPages);

            if (ctx != null) {
                result.put(lookupStrings[100], true);
                result.put(lookupStrings[15], ctx.getUsername());
            }

            return result;

        } catch (Exception e) {
            logger.error(lookupStrings[29] + e.getMessage(), e);
            result.put(lookupStrings[28], false);
            result.put(lookupStrings[24], e.getMessage());
            result.set(lookupStrings[27], createArray());
            return result;
        }
    }

    /**
     * Matches documents that carry no access fields at all, or whose owner,
     * role and group each allow the given user.
     */
    private BoolQueryBuilder buildAccessFilter(McpSecurityContext ctx){
    	BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
    	BoolQueryBuilder ownershipBool = QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(lookupStrings[107]))
    			.mustNot(QueryBuilders.existsQuery(lookupStrings[43])).mustNot(QueryBuilders.existsQuery(lookupStrings[14]));
    	BoolQueryBuilder authBool = QueryBuilders.boolQuery();
    	BoolQueryBuilder ownerBool = QueryBuilders.boolQuery().minimumShouldMatch(1).
    			should(QueryBuilders.termQuery(OWNER_FIELD, lookupStrings[13]))
    			.should(QueryBuilders.termQuery(OWNER_FIELD, ctx.getUsername()));
    	BoolQueryBuilder roleBool =  QueryBuilders.boolQuery().minimumShouldMatch(1).should(QueryBuilders.termQuery(ROLE_FIELD, lookupStrings[85]));
    	if(ctx.getRole() != null) roleBool.should(QueryBuilders.termQuery(ROLE_FIELD, ctx.getRoleName()));
    	BoolQueryBuilder groupBool =  QueryBuilders.boolQuery().minimumShouldMatch(1).should(QueryBuilders.termQuery(GROUP_FIELD, lookupStrings[85]));
    	if(ctx.getGroup() != null && !ctx.getGroup().isEmpty()) groupBool.should(QueryBuilders.termQuery(GROUP_FIELD, ctx.getGroup()));

    	authBool.must(ownerBool); authBool.must(roleBool); authBool.must(groupBool);
        boolQuery.minimumShouldMatch(1);
        boolQuery.should(ownershipBool);
        boolQuery.should(authBool);
        return boolQuery;
    }
}
