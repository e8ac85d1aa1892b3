/*
 * Exposes manual ranking as four MCP tools: tag, get, clear and restore. The constructor registers
 * each tool with a schema whose createSchema arguments are its required fields. The execute method
 * resolves the collection and checks access once, before it dispatches on the tool name. Each
 * branch then fills one MRank request object with the configured API key, the collection name and
 * the tool's arguments. It hands that object to the MRankServiceImpl singleton and turns the
 * service response into the tool result through fromResponse.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.api.restjson.mrank.MRankClearRequest;
import com.dalteria.api.restjson.mrank.MRankDocRequest;
import com.dalteria.api.restjson.mrank.MRankRestoreRequest;
import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.api.restjson.mrank.MRankTagRequest;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

/**
 * MCP tools over manual ranking: pin a document at a rank for a query, read and clear the pins, and restore
 * them after a reindexing, through {@link MRankServiceImpl}.
 */
public class ManualRankHandler extends BaseToolHandler {

    public ManualRankHandler() {
        super(ManualRankHandler.class.getName());
        ObjectNode tag = McpTool.createSchema("collection", "query", "url", "rank");
        McpTool.addStringProperty(tag, "collection", "Collection name");
        McpTool.addStringProperty(tag, "query", "Query the document is ranked for");
        McpTool.addStringProperty(tag, "url", "Document URL");
        McpTool.addIntegerProperty(tag, "rank", "Position of the document in the results");
        registerTool("mrank_tag", "Pin a document at a rank for a query", tag);

        ObjectNode get = McpTool.createSchema("collection", "query");
        McpTool.addStringProperty(get, "collection", "Collection name");
        McpTool.addStringProperty(get, "query", "Query");
        // "url" is declared but is not among the required fields, so mrank_get may be called
        // without it, and execute then passes null as the URL.
        McpTool.addStringProperty(get, "url", "Document URL");
        registerTool("mrank_get", "The documents pinned for a query", get);

        ObjectNode clear = McpTool.createSchema("collection", "query");
        McpTool.addStringProperty(clear, "collection", "Collection name");
        McpTool.addStringProperty(clear, "query", "Query");
        // The array items are strings, and the parameter is optional; the description says that
        // leaving it out unpins every document of the query.
        McpTool.addArrayProperty(clear, "urls", "Document URLs to unpin (all when absent)", "string");
        registerTool("mrank_clear", "Unpin documents of a query", clear);

        ObjectNode restore = McpTool.createSchema("collection");
        McpTool.addStringProperty(restore, "collection", "Collection name");
        registerTool("mrank_restore", "Restore the pins of a collection after a reindexing", restore);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        // Every tool, including an unknown one, needs an existing collection the caller may
        // access. A bad collection therefore gives -32602 before a bad tool name can give -32601.
        String collection = getRequiredString(args, "collection");
        Collection col = CollectionManager.getInstance().getCollection(collection);
        if (col == null) {
            throw new McpException(-32602, "Unknown collection: " + collection);
        }
        checkCollectionAccess(col.getCollectionID(), collection);
        MRankServiceImpl service = MRankServiceImpl.getInstance();
        // The request objects carry the API key from the configuration, never one taken from the
        // tool arguments.
        String apikey = ConfigFile.getApiKey();
        switch (toolName) {
            case "mrank_tag": {
                MRankTagRequest request = new MRankTagRequest();
                request.setApikey(apikey);
                request.setColname(collection);
                request.setQueryTag(getRequiredString(args, "query"));
                request.setUrl(getRequiredString(args, "url"));
                // With no "rank" argument, the document is pinned at position 1.
                request.setRank(getInt(args, "rank", 1));
                return fromResponse(service.tagMRankQuery(request));
            }
            case "mrank_get": {
                MRankDocRequest request = new MRankDocRequest();
                request.setApikey(apikey);
                request.setColname(collection);
                request.setQueryTag(getRequiredString(args, "query"));
                request.setUrl(getString(args, "url", null));
                return fromResponse(service.getMrankedDoc(request));
            }
            case "mrank_clear": {
                MRankClearRequest request = new MRankClearRequest();
                request.setApikey(apikey);
                request.setColname(collection);
                request.setQueryTag(getRequiredString(args, "query"));
                // The list may be absent, and what an absent list means is left to
                // clearMRankQuery.
                request.setUrl(getStringList(args, "urls"));
                return fromResponse(service.clearMRankQuery(request));
            }
            case "mrank_restore": {
                MRankRestoreRequest request = new MRankRestoreRequest();
                request.setApikey(apikey);
                request.setColname(collection);
                return fromResponse(service.restoreMrankDoc(request));
            }
            default:
                // -32601 is the JSON-RPC code for a method that does not exist.
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }
}
