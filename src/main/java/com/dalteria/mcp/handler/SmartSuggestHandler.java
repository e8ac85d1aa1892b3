/*
 * Exposes two MCP tools backed by the SmartSuggestImpl singleton. One lists every smart suggest
 * index with its status name, a ready flag and its index info. The other passes a partial query to
 * one index and returns the suggestions. The constructor registers the tool names and argument
 * schemas, and execute dispatches on the same names, so renaming a tool means changing both
 * places.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.api.restjson.smartsuggest.SmartSuggestImpl;
import com.dalteria.api.restjson.smartsuggest.SmartSuggestQueryData;
import com.dalteria.api.restjson.smartsuggest.indexingStatus;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

/**
 * MCP tools over the smart suggest indices: list them with their build state, and ask one for suggestions.
 */
public class SmartSuggestHandler extends BaseToolHandler {

    public SmartSuggestHandler() {
        super(SmartSuggestHandler.class.getName());
        registerTool("list_smart_suggest", "List the smart suggest indices with their build state", McpTool.createSchema());

        ObjectNode suggest = McpTool.createSchema("name", "query");
        McpTool.addStringProperty(suggest, "name", "Smart suggest index name");
        McpTool.addStringProperty(suggest, "query", "Text typed so far");
        McpTool.addIntegerProperty(suggest, "limit", "Number of suggestions, 1 to 10 (default 5)");
        McpTool.addStringProperty(suggest, "language", "Language code");
        McpTool.addStringProperty(suggest, "type", "Empty for phrase suggestions, any value for product suggestions");
        registerTool("smart_suggest", "Suggestions of a smart suggest index for a partial query", suggest);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        // The implementation is fetched again on each call rather than kept in a field.
        SmartSuggestImpl impl = SmartSuggestImpl.getInstance();
        switch (toolName) {
            case "list_smart_suggest": {
                ArrayNode list = createArray();
                for (String name : impl.filterSmartSuggestIndices()) {
                    ObjectNode node = list.addObject();
                    node.put("name", name);
                    indexingStatus status = impl.getIndexingStatus(name);
                    node.put("status", status.name());
                    // ready is true only for IDLE and COMPLETE. This switch expression has no
                    // default, so adding an indexingStatus constant breaks compilation here until
                    // the new constant is classified.
                    node.put("ready", switch (status) {
                        case IDLE, COMPLETE -> true;
                        case INDEXING, INPROGRESS, FAILED -> false;
                    });
                    // info is the index info object turned into a JSON tree by the inherited
                    // mapper, so its fields follow that object's Jackson serialization.
                    node.set("info", mapper.valueToTree(impl.getIndexInfo(name)));
                }
                ObjectNode result = createResult();
                result.set("indices", list);
                return result;
            }
            case "smart_suggest": {
                SmartSuggestQueryData query = new SmartSuggestQueryData();
                query.setCname(getRequiredString(args, "name"));
                query.setQ(getRequiredString(args, "query"));
                // A missing limit becomes 5. The value is passed on as given, with no clamping to
                // the 1 to 10 range in this method.
                query.setLimit(getInt(args, "limit", 5));
                // language and type stay null when they are absent.
                query.setLang(getString(args, "language", null));
                query.setType(getString(args, "type", null));
                return fromResponse(impl.smartSuggest(query));
            }
            default:
                // -32601 is the JSON-RPC code for a method that does not exist.
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }
}
