/*
 * Exposes pcodes, the visitor codes, as three MCP tools. generate_pcode needs no arguments and
 * returns a fresh code from APIUtils. identify_pcode ties a code to an email inside one
 * collection, and only that tool resolves a collection and checks access to it. record_pcode_event
 * sends a search, click, view or download to the matching UserProfileService method, keyed only by
 * the pcode. All profile calls go through the one service instance fetched at the start of
 * execute.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.analytics.userprofile.UserProfileService;
import com.dalteria.api.restjson.APIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

/**
 * MCP tools over pcodes (the visitor codes that tie searches and clicks to one visitor): make a new pcode, tie a
 * pcode to a known user, and record a visitor's search, click, view or download, through {@link APIUtils} and
 * {@link UserProfileService}.
 */
public class PcodeHandler extends BaseToolHandler {

    public PcodeHandler() {
        super(PcodeHandler.class.getName());
        // An empty schema, so the tool takes no arguments.
        registerTool("generate_pcode", "A new visitor code (pcode)", McpTool.createSchema());

        ObjectNode identify = McpTool.createSchema("pcode", "email", "collection");
        McpTool.addStringProperty(identify, "pcode", "Visitor code");
        McpTool.addStringProperty(identify, "email", "Email of the user behind the visitor");
        McpTool.addStringProperty(identify, "collection", "Collection name");
        registerTool("identify_pcode", "Tie a visitor code to a known user", identify);

        ObjectNode event = McpTool.createSchema("pcode", "event", "value");
        McpTool.addStringProperty(event, "pcode", "Visitor code");
        McpTool.addStringProperty(event, "event", "search, click, view or download");
        McpTool.addStringProperty(event, "value", "The query searched, or the URL clicked, viewed or downloaded");
        registerTool("record_pcode_event", "Record an action of a visitor in its profile", event);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        // The service is fetched for every tool, generate_pcode included, even though that branch
        // never uses it.
        UserProfileService profiles = UserProfileService.getInstance();
        switch (toolName) {
            case "generate_pcode": {
                ObjectNode result = createResult();
                result.put("pcode", APIUtils.generatePcode());
                return result;
            }
            case "identify_pcode": {
                String name = getRequiredString(args, "collection");
                Collection collection = CollectionManager.getInstance().getCollection(name);
                if (collection == null) {
                    throw new McpException(-32602, "Unknown collection: " + name);
                }
                // The access check runs before any argument besides "collection" is read, so a
                // denied caller gets that error even when "pcode" or "email" is missing.
                checkCollectionAccess(collection.getCollectionID(), name);
                String pcode = getRequiredString(args, "pcode");
                // The profile records the collection's ID, not the name the caller gave.
                profiles.recordPcodeIdentity(pcode, getRequiredString(args, "email"), collection.getCollectionID());
                return successResult("Visitor " + pcode + " identified");
            }
            case "record_pcode_event": {
                // All three arguments are required before the event is looked at, so a missing
                // "value" is reported ahead of an unknown event.
                String pcode = getRequiredString(args, "pcode");
                String event = getRequiredString(args, "event");
                String value = getRequiredString(args, "value");
                // The match is exact and case-sensitive: "search" is recorded, while "Search"
                // falls to the default branch and raises -32602.
                switch (event) {
                    case "search" -> profiles.recordSearch(pcode, value);
                    case "click" -> profiles.recordClick(pcode, value);
                    case "view" -> profiles.recordDocumentView(pcode, value);
                    case "download" -> profiles.recordDownload(pcode, value);
                    default -> throw new McpException(-32602, "Unknown event: " + event);
                }
                return successResult(event + " of " + pcode + " recorded");
            }
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }
}
