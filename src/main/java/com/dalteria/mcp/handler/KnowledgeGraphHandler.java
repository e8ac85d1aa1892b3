/*
 * Exposes knowledge graph queries as MCP tools backed by KnowledgeGraphService. Every tool that
 * names a collection turns it into an id through collectionId, which throws for an unknown or
 * inaccessible collection before the service is called. Service responses are converted with
 * fromResponse, and kg_status and kg_get_entity combine two service calls into one result object.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.kg.api.KnowledgeGraphService;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

/**
 * MCP tools over the document knowledge graph: its state and statistics, entity search, an entity with its
 * facts, related entities and the facts relevant to a query, through {@link KnowledgeGraphService}.
 */
public class KnowledgeGraphHandler extends BaseToolHandler {

    private final KnowledgeGraphService service = new KnowledgeGraphService();

    public KnowledgeGraphHandler() {
        super(KnowledgeGraphHandler.class.getName());
        ObjectNode status = McpTool.createSchema();
        McpTool.addStringProperty(status, "collection", "Collection name (statistics of the collection)");
        registerTool("kg_status", "State of the knowledge graph, with the statistics of a collection", status);

        ObjectNode search = McpTool.createSchema("query", "collection");
        McpTool.addStringProperty(search, "query", "Entity name or text");
        McpTool.addStringProperty(search, "collection", "Collection name");
        McpTool.addIntegerProperty(search, "limit", "Maximum results (default 10)");
        registerTool("kg_search_entities", "Search entities of the knowledge graph", search);
        // kg_query_facts takes the same query, collection and limit arguments, in its own copy of
        // the schema.
        registerTool("kg_query_facts", "Facts (triples) of the graph relevant to a question", search.deepCopy());

        ObjectNode entity = McpTool.createSchema("entityId", "collection");
        McpTool.addStringProperty(entity, "entityId", "Entity id");
        McpTool.addStringProperty(entity, "collection", "Collection name");
        McpTool.addIntegerProperty(entity, "limit", "Maximum facts (default 50)");
        registerTool("kg_get_entity", "An entity with its facts", entity);

        // Starts from a copy of the entity schema, so it has the same required fields plus an
        // optional predicate.
        ObjectNode related = entity.deepCopy();
        McpTool.addStringProperty(related, "predicate", "Only relations of this predicate");
        registerTool("kg_related_entities", "Entities related to an entity", related);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        switch (toolName) {
            case "kg_status": {
                String name = getString(args, "collection", null);
                // Without a collection the id is 0, so the status is fetched for 0 and the
                // statistics are left out, since they are added only for an id above 0.
                int id = name == null ? 0 : collectionId(name);
                ObjectNode result = createResult();
                result.set("status", fromResponse(service.getStatus(id)));
                if (id > 0) {
                    result.set("statistics", fromResponse(service.getStatistics(id)));
                }
                return result;
            }
            case "kg_search_entities":
                // Arguments are evaluated left to right, so a missing query is reported before the
                // collection is resolved and checked.
                return fromResponse(service.searchEntities(getRequiredString(args, "query"),
                        collectionId(getRequiredString(args, "collection")), getInt(args, "limit", 10)));
            case "kg_query_facts":
                return fromResponse(service.getQueryRelevantFacts(getRequiredString(args, "query"),
                        collectionId(getRequiredString(args, "collection")), getInt(args, "limit", 10)));
            case "kg_get_entity": {
                String entityId = getRequiredString(args, "entityId");
                int id = collectionId(getRequiredString(args, "collection"));
                ObjectNode result = createResult();
                // The entity is fetched by id alone; the collection, already access-checked, only
                // scopes its triples, capped at 50 by default.
                result.set("entity", fromResponse(service.getEntity(entityId)));
                result.set("triples", fromResponse(service.getTriplesForEntity(entityId, id, getInt(args, "limit", 50))));
                return result;
            }
            case "kg_related_entities":
                // A missing predicate is passed as null, and the limit defaults to 20 here.
                return fromResponse(service.getRelatedEntities(getRequiredString(args, "entityId"),
                        collectionId(getRequiredString(args, "collection")), getString(args, "predicate", null),
                        getInt(args, "limit", 20)));
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }

    /** The id of the named collection, when the caller may access it. */
    private int collectionId(String name) throws McpException {
        Collection collection = CollectionManager.getInstance().getCollection(name);
        if (collection == null) {
            throw new McpException(-32602, "Unknown collection: " + name);
        }
        checkCollectionAccess(collection.getCollectionID(), name);
        return collection.getCollectionID();
    }
}
