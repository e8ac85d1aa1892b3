/*
 * Exposes collection management as MCP tools. list_collections needs no arguments and returns only
 * the collections the caller may access. Every other tool first resolves the collection name,
 * which throws for an unknown or forbidden collection, and then calls CollectionManager by
 * collection id. Deleting needs an explicit confirm flag, and settings changes are passed on as
 * string properties.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

import java.util.Properties;

/**
 * MCP tools over the collections: list and describe them, start, stop and refresh their indexing,
 * change their settings and delete them, through the {@link CollectionManager}.
 */
public class CollectionHandler extends BaseToolHandler {

    public CollectionHandler() {
        super(CollectionHandler.class.getName());
        registerTool("list_collections", "List the collections the caller can access", McpTool.createSchema());

        ObjectNode byName = McpTool.createSchema("collection");
        McpTool.addStringProperty(byName, "collection", "Collection name");
        registerTool("get_collection", "Details and settings of a collection", byName);
        // Each tool gets its own deep copy of the schema, so no two registrations share a JSON
        // node.
        registerTool("reindex_collection", "Start a full reindexing of a collection", byName.deepCopy());
        registerTool("stop_indexing", "Stop the indexing of a collection", byName.deepCopy());
        registerTool("refresh_collection", "Refresh the search index of a collection", byName.deepCopy());

        ObjectNode delete = McpTool.createSchema("collection", "confirm");
        McpTool.addStringProperty(delete, "collection", "Collection name");
        McpTool.addBooleanProperty(delete, "confirm", "Must be true to delete the collection and its index");
        registerTool("delete_collection", "Delete a collection and its index", delete);

        ObjectNode update = McpTool.createSchema("collection", "settings");
        McpTool.addStringProperty(update, "collection", "Collection name");
        McpTool.addObjectProperty(update, "settings", "Collection settings to set (name to value)");
        registerTool("update_collection_settings", "Change settings of a collection", update);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        // Handled before resolve because this tool takes no collection argument.
        if ("list_collections".equals(toolName)) {
            return listCollections();
        }
        // Throws McpException before any action, so every tool below works on an existing
        // collection the caller may access.
        Collection collection = resolve(args);
        CollectionManager manager = CollectionManager.getInstance();
        int id = collection.getCollectionID();
        switch (toolName) {
            case "get_collection":
                return describe(collection, true);
            case "reindex_collection":
                manager.reindex(id);
                return successResult("Reindexing of " + collection.getName() + " started");
            case "stop_indexing":
                manager.stopindex(id);
                return successResult("Indexing of " + collection.getName() + " stopped");
            case "refresh_collection":
                manager.refresh(id);
                return successResult("Index of " + collection.getName() + " refreshed");
            case "delete_collection":
                // confirm defaults to false, so omitting it or passing false returns an error
                // result and deletes nothing.
                if (!getBoolean(args, "confirm", false)) {
                    return errorResult("Set confirm to true to delete " + collection.getName());
                }
                // The caller's username is passed along when a security context is present,
                // otherwise null.
                manager.deleteCollection(id, getSecurityContext() != null ? getSecurityContext().getUsername() : null);
                return successResult("Collection " + collection.getName() + " deleted");
            case "update_collection_settings":
                // getObject may return null or a non-object, and updateSettings rejects both.
                return updateSettings(collection, getObject(args, "settings"));
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }

    /**
     * Collections the caller cannot access are skipped without error, so count is the number of
     * visible collections, not of all collections.
     */
    private JsonNode listCollections() {
        ArrayNode list = createArray();
        for (Collection collection : CollectionManager.getInstance().getCollectionListOnly()) {
            if (canAccessCollection(collection.getCollectionID())) {
                list.add(describe(collection, false));
            }
        }
        ObjectNode result = createResult();
        result.set("collections", list);
        result.put("count", list.size());
        return result;
    }

    /** The named collection, when it exists and the caller may access it. */
    private Collection resolve(JsonNode args) throws McpException {
        String name = getRequiredString(args, "collection");
        Collection collection = CollectionManager.getInstance().getCollection(name);
        if (collection == null) {
            throw new McpException(-32602, "Unknown collection: " + name);
        }
        checkCollectionAccess(collection.getCollectionID(), name);
        return collection;
    }

    /**
     * This is the short form used by list_collections; details adds the RAG, knowledge graph and
     * encryption flags, the settings and the root URLs for get_collection.
     */
    private ObjectNode describe(Collection collection, boolean details) {
        ObjectNode node = createResult();
        node.put("id", collection.getCollectionID());
        node.put("name", collection.getName());
        node.put("type", collection.getCollectionType());
        node.put("language", collection.getLanguage());
        node.put("group", collection.getGroup());
        node.put("documents", collection.getSize());
        // True only while the scanner status equals SCANNER_RUNNING.
        node.put("indexing", collection.getScannerStatus() == Collection.SCANNER_RUNNING);
        if (details) {
            node.put("ragEnabled", collection.isRagEnabled());
            node.put("kgEnabled", collection.isKgEnabled());
            node.put("encrypted", collection.isEncryptedCollection());
            node.set("settings", mapper.valueToTree(collection.getSettings()));
            node.set("rootUrls", mapper.valueToTree(collection.getRootURLs()));
        }
        return node;
    }

    private JsonNode updateSettings(Collection collection, JsonNode settings) throws McpException {
        // Rejects a missing, non-object or empty settings argument with the JSON-RPC invalid
        // params code.
        if (settings == null || !settings.isObject() || settings.isEmpty()) {
            throw new McpException(-32602, "settings must be a non empty object");
        }
        Properties values = new Properties();
        // Every value becomes text through asText: {"a": 5, "b": true} gives a=5 and b=true, while
        // a nested object or array gives an empty string.
        settings.fields().forEachRemaining(e -> values.setProperty(e.getKey(), e.getValue().asText()));
        CollectionManager.getInstance().updateCollectionSettings(collection.getCollectionID(), values);
        // The count is the number of fields sent, for example 2 for {"a": 5, "b": true}, not a
        // number reported back by CollectionManager.
        return successResult(settings.size() + " settings of " + collection.getName() + " updated");
    }
}
