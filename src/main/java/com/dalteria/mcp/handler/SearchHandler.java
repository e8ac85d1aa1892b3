package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpSearchHelper;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.security.McpSecurityContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tool handler for the MCP server whose tools run searches over the collections
 * and clear the Hazelcast caches.
 */
public class SearchHandler extends BaseToolHandler {

    private final McpSearchHelper searchHelper = new McpSearchHelper();

    public SearchHandler() {
        super(strings[155]);
        registerTools();
    }

    private void registerTools() {
        {
            ObjectNode schema = McpTool.createSchema(strings[82], strings[19]);
            McpTool.addStringProperty(schema, strings[19],
                    strings[146]);
            McpTool.addBooleanProperty(schema, strings[98],
                    strings[64]);
            McpTool.addStringProperty(schema, strings[82],
                    strings[27]);
            McpTool.addStringProperty(schema, strings[131],
                    strings[59]);
            McpTool.addIntegerProperty(schema, strings[106],
                    strings[23]);
            McpTool.addIntegerProperty(schema, strings[95],
                    strings[109]);
            McpTool.addStringProperty(schema, strings[123],
                    strings[101]);
            McpTool.addStringProperty(schema, strings[61],
                    strings[44]);
            McpTool.addStringProperty(schema, strings[57],
                    strings[169]);
            McpTool.addStringProperty(schema, strings[30],
                    strings[9]);
            McpTool.addStringProperty(schema, strings[40],
                    strings[158]);
            McpTool.addArrayProperty(schema, strings[170],
                    strings[120], strings[151]);
            McpTool.addStringProperty(schema, strings[43],
                    strings[34]);
            McpTool.addBooleanProperty(schema, strings[90],
                    strings[100]);
            McpTool.addIntegerProperty(schema, strings[87],
                    strings[72]);
            McpTool.addStringProperty(schema, strings[63],
                    strings[32]);
            McpTool.addStringProperty(schema, strings[138],
                    strings[156]);
            McpTool.addStringProperty(schema, strings[71],
                    strings[149]);
            McpTool.addBooleanProperty(schema, strings[125],
                    strings[20]);
            McpTool.addStringProperty(schema, strings[13],
                    strings[141]);
            McpTool.addStringProperty(schema, strings[168],
                    strings[159]);
            McpTool.addIntegerProperty(schema, strings[22],
                    strings[121]);
            registerTool(strings[148],
                    strings[12], schema);
        }

        {
            ObjectNode schema = McpTool.createSchema(strings[82], strings[104]);
            McpTool.addStringProperty(schema, strings[104],
                    strings[33]);
            McpTool.addStringProperty(schema, strings[82],
                    strings[166]);
            McpTool.addStringProperty(schema, strings[131],
                    strings[24]);
            McpTool.addIntegerProperty(schema, strings[22],
                    strings[85]);
            McpTool.addStringProperty(schema, strings[14],
                    strings[25]);
            McpTool.addNumberProperty(schema, strings[175],
                    strings[110]);
            registerTool(strings[112],
                    strings[128], schema);
        }

        {
            ObjectNode schema = McpTool.createSchema(strings[104]);
            McpTool.addStringProperty(schema, strings[104],
                    strings[152]);
            McpTool.addStringProperty(schema, strings[118],
                    strings[117]);
            registerTool(strings[68],
                    strings[119], schema);
        }
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        if (toolName.equals(strings[28])) {
            return handleSearch(args);
        } else if (toolName.equals(strings[105])) {
            return handleResults(args);
        } else if (toolName.equals(strings[6])) {
            return handleClear(args);
        }
        return errorResult(strings[122] + toolName);
    }

    // ===== SEARCH DISPATCHER =====

    private JsonNode handleSearch(JsonNode args) throws Exception {
        String operation = getRequiredString(args, strings[53]);
        boolean secure = getBoolean(args, strings[16], false);
        if (operation.equals(strings[142])) {
            return secure ? searchFiltered(args) : searchCollections(args);
        } else if (operation.equals(strings[3])) {
            return secure ? searchFacets(args) : searchPaged(args);
        } else if (operation.equals(strings[54])) {
            return secure ? searchRelated(args) : searchTop(args);
        } else if (operation.equals(strings[91])) {
            return secure ? searchSimilar(args) : searchOne(args);
        }
        return errorResult(strings[139] + operation + strings[115]);
    }

    // ===== RESULTS DISPATCHER =====

    private JsonNode handleResults(JsonNode args) throws Exception {
        String operation = getRequiredString(args, strings[104]);
        if (operation.equals(strings[69])) {
            return listResults(args);
        } else if (operation.equals(strings[80])) {
            return suggest(args);
        } else if (operation.equals(strings[51])) {
            return countHits(args);
        }
        return errorResult(strings[4] + operation + strings[153]);
    }

    // ===== CLEAR DISPATCHER =====

    private JsonNode handleClear(JsonNode args) throws Exception {
        String cacheType = getRequiredString(args, strings[78]);

        if (cacheType.equals(strings[35])) {
            return clearCaches(args);
        }
        return errorResult(strings[77] + cacheType + strings[55]);
    }

    // ===== SHARED HELPERS =====

    private McpSearchHelper.SearchOptions buildOptions(JsonNode args) {
        McpSearchHelper.SearchOptions options = new McpSearchHelper.SearchOptions();
        boolean hasOptions = false;

        String advancedQuery = getString(args, strings[58], null);
        if (advancedQuery != null && !advancedQuery.isEmpty()) {
            options.filter = advancedQuery;
            hasOptions = true;
        }

        List<String> facets = getStringList(args, strings[136]);
        if (!facets.isEmpty()) {
            options.facetFields = facets;
            hasOptions = true;
        }

        if (args != null && args.has(strings[147]) && !args.get(strings[87]).isNull()) {
            options.facetSize = getInt(args, strings[87], 10);
            hasOptions = true;
        }

        if (args != null && args.has(strings[150]) && !args.get(strings[125]).isNull()) {
            options.facetOnly = getBoolean(args, strings[125], false);
            hasOptions = true;
        }

        String sort = getString(args, strings[137], null);
        if (sort != null && !sort.isEmpty()) {
            options.sort = sort;
            options.sortDir = getString(args, strings[67], strings[70]);
            hasOptions = true;
        }

        String start = getString(args, strings[8], null);
        if (start != null && !start.isEmpty()) {
            options.startDate = start;
            hasOptions = true;
        }

        String end = getString(args, strings[114], null);
        if (end != null && !end.isEmpty()) {
            options.endDate = end;
            hasOptions = true;
        }

        String operator = getString(args, strings[5], null);
        if (operator != null && !operator.isEmpty()) {
            options.defaultOperator = operator;
            hasOptions = true;
        }

        return hasOptions ? options : null;
    }

    private void copyMetadata(ObjectNode result, Map<String, Object> metadata) {
        if (metadata == null) return;
        if (metadata.containsKey(strings[86])) {
            result.set(strings[29], mapper.valueToTree(metadata.get(strings[29])));
        }
        if (metadata.containsKey(strings[48])) {
            result.set(strings[42], mapper.valueToTree(metadata.get(strings[42])));
        }
    }

    // ===== SEARCH IMPLEMENTATIONS =====

    private JsonNode searchCollections(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[157]);
            String collections = getString(args, strings[160], null);
            int page = getInt(args, strings[0], 1);
            int count = getInt(args, strings[161], 10);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                return errorResult(strings[52]);
            }

            List<String> collectionList = new ArrayList<>();
            if (collections != null && !collections.isEmpty()) {
                collectionList.add(collections);
            } else {
                List<Collection> colls = collMgr.getCollectionListOnly();
                if (colls != null) {
                    for (Collection c : colls) {
                        collectionList.add(c.getName());
                    }
                }
            }

            if (collectionList.isEmpty()) {
                result.put(strings[1], 0);
                result.set(strings[174], createArray());
                result.put(strings[176], strings[132]);
                return result;
            }

            McpSecurityContext sc = getSecurityContext();
            McpSearchHelper.SearchOptions options = buildOptions(args);
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, page, count, sc, options);

            result.put(strings[82], query);
            result.put(strings[88], String.join("", collectionList));
            result.put(strings[106], page);
            result.put(strings[41], count);
            if (sc != null) {
                result.put(strings[37], true);
                result.put(strings[124], sc.getUsername());
            }

            if (searchResults != null) {
                if (searchResults.containsKey(strings[83])) {
                    result.put(strings[83], ((Number) searchResults.get(strings[83])).longValue());
                }
                if (searchResults.containsKey(strings[50])) {
                    result.put(strings[47], ((Number) searchResults.get(strings[74])).longValue());
                }
                if (searchResults.containsKey(strings[140])) {
                    result.set(strings[140], mapper.valueToTree(searchResults.get(strings[140])));
                }
                copyMetadata(result, searchResults);
            } else {
                result.put(strings[83], 0);
                result.set(strings[140], createArray());
            }
        } catch (Exception e) {
            logger.error(strings[31] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private JsonNode searchPaged(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collections = getString(args, strings[131], null);
            int page = getInt(args, strings[106], 1);
            int count = getInt(args, strings[95], 10);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                return errorResult(strings[46]);
            }

            List<String> collectionList = new ArrayList<>();
            if (collections != null && !collections.isEmpty()) {
                collectionList.add(collections);
            } else {
                List<Collection> colls = collMgr.getCollectionListOnly();
                if (colls != null) {
                    for (Collection c : colls) {
                        collectionList.add(c.getName());
                    }
                }
            }

            McpSecurityContext sc = getSecurityContext();
            McpSearchHelper.SearchOptions options = buildOptions(args);
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, page, count, sc, options);

            result.put(strings[82], query);
            result.put(strings[162], strings[89]);
            result.put(strings[106], page);
            result.put(strings[7], count);
            if (sc != null) {
                result.put(strings[145], true);
                result.put(strings[133], sc.getUsername());
            }

            if (searchResults != null) {
                if (searchResults.containsKey(strings[83])) {
                    result.put(strings[83], ((Number) searchResults.get(strings[83])).longValue());
                }
                if (searchResults.containsKey(strings[140])) {
                    result.set(strings[140], mapper.valueToTree(searchResults.get(strings[140])));
                }
                copyMetadata(result, searchResults);
            }
        } catch (Exception e) {
            logger.error(strings[163] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private JsonNode searchTop(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collections = getString(args, strings[131], null);
            int count = getInt(args, strings[2], 5);
            boolean includeContent = getBoolean(args, strings[62], true);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                return errorResult(strings[46]);
            }

            List<String> collectionList = new ArrayList<>();
            if (collections != null && !collections.isEmpty()) {
                collectionList.add(collections);
            } else {
                List<Collection> colls = collMgr.getCollectionListOnly();
                if (colls != null) {
                    for (Collection c : colls) {
                        collectionList.add(c.getName());
                    }
                }
            }

            McpSecurityContext sc = getSecurityContext();
            McpSearchHelper.SearchOptions options = buildOptions(args);
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, 1, count, sc, options);

            result.put(strings[82], query);
            result.put(strings[164], strings[11]);
            result.put(strings[75], count);
            if (sc != null) {
                result.put(strings[145], true);
                result.put(strings[133], sc.getUsername());
            }

            if (searchResults != null && searchResults.containsKey(strings[140])) {
                if (includeContent) {
                    result.set(strings[45], mapper.valueToTree(searchResults.get(strings[140])));
                }
                result.put(strings[21], ((Number) searchResults.getOrDefault(strings[83], 0)).longValue());
                copyMetadata(result, searchResults);
            }
        } catch (Exception e) {
            logger.error(strings[102] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private JsonNode listResults(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collections = getString(args, strings[131], null);
            int count = getInt(args, strings[22], 10);

            result.put(strings[82], query);
            result.put(strings[22], count);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                result.set(strings[36], createArray());
                return result;
            }

            List<String> collectionList = new ArrayList<>();
            if (collections != null && !collections.isEmpty()) {
                collectionList.add(collections);
            } else {
                List<Collection> colls = collMgr.getCollectionListOnly();
                if (colls != null) {
                    for (Collection c : colls) {
                        collectionList.add(c.getName());
                    }
                }
            }

            McpSecurityContext sc = getSecurityContext();
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, 1, count, sc);

            ArrayNode docs = createArray();
            if (searchResults != null && searchResults.containsKey(strings[140])) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) searchResults.get(strings[140]);
                for (Map<String, Object> item : items) {
                    if (item.containsKey(strings[26])) {
                        ObjectNode docNode = mapper.createObjectNode();
                        docNode.put(strings[126], (String) item.get(strings[26]));
                        docNode.put(strings[19], strings[26]);
                        docs.add(docNode);
                    }
                }
            }
            result.set(strings[36], docs);
        } catch (Exception e) {
            logger.error(strings[130] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private JsonNode suggest(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collections = getString(args, strings[131], null);
            int count = getInt(args, strings[22], 5);

            result.put(strings[82], query);
            result.put(strings[22], count);

            ArrayNode suggestions = createArray();
            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr != null) {
                List<String> collectionList = new ArrayList<>();
                if (collections != null && !collections.isEmpty()) {
                    collectionList.add(collections);
                } else {
                    List<Collection> colls = collMgr.getCollectionListOnly();
                    if (colls != null) {
                        for (Collection c : colls) {
                            collectionList.add(c.getName());
                        }
                    }
                }

                McpSecurityContext sc = getSecurityContext();
                Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, 1, count, sc);

                if (searchResults != null && searchResults.containsKey(strings[140])) {
                    List<Map<String, Object>> items = (List<Map<String, Object>>) searchResults.get(strings[140]);
                    for (Map<String, Object> item : items) {
                        ObjectNode suggestion = mapper.createObjectNode();
                        suggestion.put(strings[107], (String) item.getOrDefault(strings[111], ""));
                        suggestion.put(strings[60], (String) item.getOrDefault(strings[173], ""));
                        suggestion.put(strings[10], ((Number) item.getOrDefault(strings[129], 0)).doubleValue());
                        suggestions.add(suggestion);
                    }
                }
            }
            result.set(strings[81], suggestions);
        } catch (Exception e) {
            logger.error(strings[172] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private JsonNode countHits(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collections = getString(args, strings[131], null);
            result.put(strings[82], query);
            result.put(strings[131], collections);
            result.put(strings[76], strings[144]);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr != null) {
                List<String> collectionList = new ArrayList<>();
                if (collections != null && !collections.isEmpty()) {
                    collectionList.add(collections);
                }

                McpSecurityContext sc = getSecurityContext();
                Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, 1, 10, sc);
                if (sc != null) {
                    result.put(strings[145], true);
                    result.put(strings[133], sc.getUsername());
                }
                if (searchResults != null) {
                    result.put(strings[83], ((Number) searchResults.getOrDefault(strings[83], 0)).longValue());
                    if (searchResults.containsKey(strings[140])) {
                        result.set(strings[140], mapper.valueToTree(searchResults.get(strings[140])));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(strings[17] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private JsonNode searchOne(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collection = getRequiredString(args, strings[131]);
            int count = getInt(args, strings[97], 10);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                return errorResult(strings[46]);
            }

            List<String> collectionList = new ArrayList<>();
            collectionList.add(collection);

            McpSecurityContext sc = getSecurityContext();
            McpSearchHelper.SearchOptions options = buildOptions(args);
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, 1, count, sc, options);

            result.put(strings[82], query);
            result.put(strings[131], collection);
            result.put(strings[162], strings[177]);
            result.put(strings[22], count);
            if (sc != null) {
                result.put(strings[145], true);
                result.put(strings[133], sc.getUsername());
            }

            if (searchResults != null) {
                if (searchResults.containsKey(strings[83])) {
                    result.put(strings[83], ((Number) searchResults.get(strings[83])).longValue());
                }
                if (searchResults.containsKey(strings[140])) {
                    result.set(strings[140], mapper.valueToTree(searchResults.get(strings[140])));
                }
                copyMetadata(result, searchResults);
            } else {
                result.put(strings[83], 0);
                result.set(strings[140], createArray());
            }
        } catch (Exception e) {
            logger.error(strings[108] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private JsonNode searchFiltered(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collections = getString(args, strings[131], null);
            int page = getInt(args, strings[106], 1);
            int count = getInt(args, strings[95], 10);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                return errorResult(strings[46]);
            }

            List<String> collectionList = new ArrayList<>();
            if (collections != null && !collections.isEmpty()) {
                collectionList.add(collections);
            } else {
                List<Collection> colls = collMgr.getCollectionListOnly();
                if (colls != null) {
                    for (Collection c : colls) {
                        collectionList.add(c.getName());
                    }
                }
            }

            McpSecurityContext sc = getSecurityContext();
            McpSearchHelper.SearchOptions options = buildOptions(args);
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, page, count, sc, options);

            result.put(strings[82], query);
            result.put(strings[162], strings[98]);
            result.put(strings[106], page);
            result.put(strings[7], count);
            result.put(strings[145], true);
            if (sc != null) {
                result.put(strings[133], sc.getUsername());
            }

            if (searchResults != null) {
                if (searchResults.containsKey(strings[83])) {
                    result.put(strings[83], ((Number) searchResults.get(strings[83])).longValue());
                }
                if (searchResults.containsKey(strings[140])) {
                    result.set(strings[140], mapper.valueToTree(searchResults.get(strings[140])));
                }
                copyMetadata(result, searchResults);
            } else {
                result.put(strings[83], 0);
                result.set(strings[140], createArray());
            }
        } catch (Exception e) {
            logger.error(strings[94] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private JsonNode searchFacets(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collections = getString(args, strings[131], null);
            int page = getInt(args, strings[106], 1);
            int count = getInt(args, strings[95], 10);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                return errorResult(strings[46]);
            }

            List<String> collectionList = new ArrayList<>();
            if (collections != null && !collections.isEmpty()) {
                collectionList.add(collections);
            } else {
                List<Collection> colls = collMgr.getCollectionListOnly();
                if (colls != null) {
                    for (Collection c : colls) {
                        collectionList.add(c.getName());
                    }
                }
            }

            McpSecurityContext sc = getSecurityContext();
            McpSearchHelper.SearchOptions options = buildOptions(args);
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, page, count, sc, options);

            result.put(strings[82], query);
            result.put(strings[162], strings[103]);
            result.put(strings[106], page);
            result.put(strings[7], count);
            result.put(strings[145], true);
            if (sc != null) {
                result.put(strings[133], sc.getUsername());
            }

            if (searchResults != null) {
                if (searchResults.containsKey(strings[83])) {
                    result.put(strings[83], ((Number) searchResults.get(strings[83])).longValue());
                }
                if (searchResults.containsKey(strings[140])) {
                    result.set(strings[140], mapper.valueToTree(searchResults.get(strings[140])));
                }
                copyMetadata(result, searchResults);
            }
        } catch (Exception e) {
            logger.error(strings[18] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private JsonNode searchRelated(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collections = getString(args, strings[131], null);
            int count = getInt(args, strings[154], 5);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                return errorResult(strings[46]);
            }

            List<String> collectionList = new ArrayList<>();
            if (collections != null && !collections.isEmpty()) {
                collectionList.add(collections);
            } else {
                List<Collection> colls = collMgr.getCollectionListOnly();
                if (colls != null) {
                    for (Collection c : colls) {
                        collectionList.add(c.getName());
                    }
                }
            }

            McpSecurityContext sc = getSecurityContext();
            McpSearchHelper.SearchOptions options = buildOptions(args);
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, 1, count, sc, options);

            result.put(strings[82], query);
            result.put(strings[162], strings[127]);
            result.put(strings[66], count);
            result.put(strings[145], true);
            if (sc != null) {
                result.put(strings[133], sc.getUsername());
            }

            if (searchResults != null && searchResults.containsKey(strings[140])) {
                result.set(strings[65], mapper.valueToTree(searchResults.get(strings[140])));
                result.put(strings[38], ((Number) searchResults.getOrDefault(strings[83], 0)).longValue());
                copyMetadata(result, searchResults);
            }
        } catch (Exception e) {
            logger.error(strings[113] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private JsonNode searchSimilar(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String query = getRequiredString(args, strings[82]);
            String collection = getRequiredString(args, strings[131]);
            int count = getInt(args, strings[22], 10);

            CollectionManager collMgr = CollectionManager.getInstance();
            if (collMgr == null) {
                return errorResult(strings[46]);
            }

            List<String> collectionList = new ArrayList<>();
            collectionList.add(collection);

            McpSecurityContext sc = getSecurityContext();
            McpSearchHelper.SearchOptions options = buildOptions(args);
            Map<String, Object> searchResults = searchHelper.secureSearch(query, collectionList, 1, count, sc, options);

            result.put(strings[82], query);
            result.put(strings[131], collection);
            result.put(strings[162], strings[92]);
            result.put(strings[22], count);
            result.put(strings[145], true);
            if (sc != null) {
                result.put(strings[133], sc.getUsername());
            }

            if (searchResults != null) {
                if (searchResults.containsKey(strings[83])) {
                    result.put(strings[83], ((Number) searchResults.get(strings[83])).longValue());
                }
                if (searchResults.containsKey(strings[140])) {
                    result.set(strings[140], mapper.valueToTree(searchResults.get(strings[140])));
                }
                copyMetadata(result, searchResults);
            } else {
                result.put(strings[83], 0);
                result.set(strings[140], createArray());
            }
        } catch (Exception e) {
            logger.error(strings[99] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    // ===== CLEAR IMPLEMENTATION =====

    private JsonNode clearCaches(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String cacheName = getString(args, strings[135], strings[49]);
            HazelcastInstance hz = Hazelcast.getHazelcastInstanceByName(strings[167]);
            if (hz == null) {
                return errorResult(strings[84]);
            }

            int totalCleared = 0;
            boolean isAll = strings[93].equals(cacheName);

            if (strings[39].equals(cacheName) || isAll) {
                try {
                    IMap<String, String> qc = hz.getMap(strings[165]);
                    int size = qc.size();
                    qc.clear();
                    totalCleared += size;
                } catch (Exception e) {
                    logger.warn(strings[15] + e.getMessage());
                }
            }

            if (strings[89].equals(cacheName) || isAll) {
                try {
                    IMap<String, String> sc = hz.getMap(strings[178]);
                    int size = sc.size();
                    sc.clear();
                    totalCleared += size;
                } catch (Exception e) {
                    logger.warn(strings[73] + e.getMessage());
                }
            }

            if (strings[11].equals(cacheName) || isAll) {
                try {
                    IMap<String, String> mc = hz.getMap(strings[56]);
                    int size = mc.size();
                    mc.clear();
                    totalCleared += size;
                } catch (Exception e) {
                    logger.warn(strings[143] + e.getMessage());
                }
            }

            result.put(strings[96], true);
            result.put(strings[134], cacheName);
            result.put(strings[79], totalCleared);
            result.put(strings[76], strings[171]);
        } catch (Exception e) {
            logger.error(strings[116] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
        return result;
    }

    private static final String[] strings;

    // Decodes the string table once at class load: two encoded blocks, each a run of
    // length-prefixed parts XORed with a per-block key and a 7-step mask.
    static {
        String[] table = new String[179];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u0004';
        int position = -1;
        int key = 91;
        boolean lastBlock = false;
        while (true) {
            position++;
            String part = encoded.substring(position, position + partLength);
            char[] chars = part.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 90;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[index++] = new String(chars).intern();
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            partLength = '\u0006';
            position = -1;
            key = 8;
            lastBlock = true;
        }
        strings = table;
    }
}
