/*
 * Exposes five MCP tools for AEM collections, all taking one collection name. execute resolves the
 * name to a collection id and checks the caller's access. It then either returns an AEMServices
 * response converted by fromResponse or starts or stops indexing through CollectionManager, which
 * serves as the synchronisation.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.api.web.ui.collection.configuration.AEMServices;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

/**
 * MCP tools over Adobe Experience Manager collections: their connection settings and content paths, a
 * connection test, and starting or stopping their synchronisation, through {@link AEMServices} and the
 * {@link CollectionManager}.
 */
public class AemHandler extends BaseToolHandler {

    private final AEMServices services = new AEMServices();

    public AemHandler() {
        super(AemHandler.class.getName());
        String[][] tools = {
                {"aem_get_settings", "Connection settings of an AEM collection"},
                {"aem_get_paths", "Content paths an AEM collection indexes"},
                {"aem_test_connection", "Test the connection of an AEM collection to its author instance"},
                {"aem_sync", "Start the synchronisation of an AEM collection"},
                {"aem_stop_sync", "Stop the synchronisation of an AEM collection"}};
        // Each tool gets its own freshly built schema with the single required collection
        // property.
        for (String[] tool : tools) {
            ObjectNode schema = McpTool.createSchema("collection");
            McpTool.addStringProperty(schema, "collection", "AEM collection name");
            registerTool(tool[0], tool[1], schema);
        }
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        // The lookup and access check run before the switch, so an unknown tool name still fails
        // first on a missing or unknown collection; -32602 is the JSON-RPC invalid params code.
        String name = getRequiredString(args, "collection");
        Collection collection = CollectionManager.getInstance().getCollection(name);
        if (collection == null) {
            throw new McpException(-32602, "Unknown collection: " + name);
        }
        int id = collection.getCollectionID();
        checkCollectionAccess(id, name);
        switch (toolName) {
            case "aem_get_settings":
                return fromResponse(services.getAEMSettings(id));
            case "aem_get_paths":
                return fromResponse(services.getPath(id));
            case "aem_test_connection":
                return fromResponse(services.testConnection(id));
            case "aem_sync":
                // Synchronisation is a reindex of the collection, and the result only reports that
                // it started.
                CollectionManager.getInstance().reindex(id);
                return successResult("Synchronisation of " + name + " started");
            case "aem_stop_sync":
                CollectionManager.getInstance().stopindex(id);
                return successResult("Synchronisation of " + name + " stopped");
            default:
                // -32601 is the JSON-RPC method not found code.
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }
}
