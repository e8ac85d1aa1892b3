/*
 * Exposes the Universal Commerce Protocol as MCP tools. The constructor registers one schema per
 * tool, and execute checks that UCP is enabled, then sends each tool to UCPConfig (the profile) or
 * the CheckoutSessionManager singleton (session life cycle). Every result object is serialized
 * with the file's own date-aware mapper. Manager failures of the IllegalArgumentException and
 * IllegalStateException kinds become error results, while McpException still reaches the caller.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.ucp.UCPConfig;
import com.dalteria.ucp.checkout.CheckoutSessionManager;
import com.dalteria.ucp.models.UCPCheckout;

/**
 * MCP tools of the Universal Commerce Protocol: the merchant's discovery profile and the checkout sessions
 * (create, read, add, change and remove items, choose the fulfillment, complete, cancel), through
 * {@link UCPConfig} and {@link CheckoutSessionManager}.
 */
public class UCPHandler extends BaseToolHandler {

    /**
     * This mapper serializes every UCP response and reads the destination address. JavaTimeModule
     * lets it handle java.time values, and with timestamps disabled, dates are written as ISO-8601
     * text instead of numbers.
     */
    private static final ObjectMapper json = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    public UCPHandler() {
        super(UCPHandler.class.getName());
        registerTool("ucp_get_profile", "The merchant's UCP discovery profile", McpTool.createSchema());

        ObjectNode create = McpTool.createSchema();
        McpTool.addStringProperty(create, "collection", "Product collection the checkout sells from");
        registerTool("ucp_create_checkout", "Open a checkout session", create);

        ObjectNode session = McpTool.createSchema("sessionId");
        McpTool.addStringProperty(session, "sessionId", "Checkout session id");
        registerTool("ucp_get_checkout", "Read a checkout session", session);
        // deepCopy gives each tool its own schema node, so a later change to one tool's schema
        // cannot alter another's.
        registerTool("ucp_complete_checkout", "Complete a checkout session", session.deepCopy());
        registerTool("ucp_cancel_checkout", "Cancel (drop) a checkout session", session.deepCopy());

        ObjectNode add = McpTool.createSchema("sessionId", "itemId");
        McpTool.addStringProperty(add, "sessionId", "Checkout session id");
        McpTool.addStringProperty(add, "itemId", "Catalog item (product) id");
        McpTool.addIntegerProperty(add, "quantity", "Quantity (default 1)");
        registerTool("ucp_add_item", "Add an item to a checkout", add);

        ObjectNode update = McpTool.createSchema("sessionId", "lineItemId", "quantity");
        McpTool.addStringProperty(update, "sessionId", "Checkout session id");
        McpTool.addStringProperty(update, "lineItemId", "Line item id");
        McpTool.addIntegerProperty(update, "quantity", "New quantity; 0 removes the line");
        registerTool("ucp_update_item", "Change the quantity of a checkout line", update);

        ObjectNode remove = McpTool.createSchema("sessionId", "lineItemId");
        McpTool.addStringProperty(remove, "sessionId", "Checkout session id");
        McpTool.addStringProperty(remove, "lineItemId", "Line item id");
        registerTool("ucp_remove_item", "Remove a line from a checkout", remove);

        ObjectNode fulfillment = McpTool.createSchema("sessionId", "methodId");
        McpTool.addStringProperty(fulfillment, "sessionId", "Checkout session id");
        McpTool.addStringProperty(fulfillment, "methodId", "Fulfillment method id of the profile");
        McpTool.addObjectProperty(fulfillment, "destination",
                "Address: name, line1, line2, city, region, postalCode, country");
        registerTool("ucp_set_fulfillment", "Choose how and where a checkout is delivered", fulfillment);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        UCPConfig config = UCPConfig.getInstance();
        // This check runs before the tool name is looked at. While UCP is disabled, every call,
        // even one to an unknown tool, gets this error result instead of an exception.
        if (!config.isEnabled()) {
            return errorResult("UCP is not enabled");
        }
        CheckoutSessionManager sessions = CheckoutSessionManager.getInstance();
        try {
            switch (toolName) {
                case "ucp_get_profile":
                    return json.valueToTree(config.buildDiscoveryProfile());
                case "ucp_create_checkout": {
                    // Only session creation depends on the checkout switch; the other session
                    // tools run whatever its value.
                    if (!config.isCheckoutEnabled()) {
                        return errorResult("UCP checkout is not enabled");
                    }
                    String name = getString(args, "collection", null);
                    // Without a collection argument the session is created with null. With one,
                    // the name must resolve through collectionId, otherwise an McpException ends
                    // the call before any session is created.
                    return json.valueToTree(sessions.createSession(name == null ? null : collectionId(name)));
                }
                case "ucp_get_checkout": {
                    String id = getRequiredString(args, "sessionId");
                    UCPCheckout checkout = sessions.getSession(id).orElse(null);
                    // A missing session is reported as an error result, not as an exception.
                    return checkout == null ? errorResult("No checkout session " + id) : json.valueToTree(checkout);
                }
                case "ucp_add_item":
                    return json.valueToTree(sessions.addLineItem(getRequiredString(args, "sessionId"),
                            getRequiredString(args, "itemId"), Math.max(1, getInt(args, "quantity", 1))));
                case "ucp_update_item":
                    return json.valueToTree(sessions.updateLineItemQuantity(getRequiredString(args, "sessionId"),
                            getRequiredString(args, "lineItemId"), getInt(args, "quantity", 0)));
                case "ucp_remove_item":
                    return json.valueToTree(sessions.removeLineItem(getRequiredString(args, "sessionId"),
                            getRequiredString(args, "lineItemId")));
                case "ucp_set_fulfillment": {
                    JsonNode destination = getObject(args, "destination");
                    return json.valueToTree(sessions.setFulfillment(getRequiredString(args, "sessionId"),
                            getRequiredString(args, "methodId"),
                            destination == null ? null : json.treeToValue(destination, UCPCheckout.Address.class)));
                }
                case "ucp_complete_checkout":
                    return json.valueToTree(sessions.completeCheckout(getRequiredString(args, "sessionId")));
                case "ucp_cancel_checkout": {
                    String id = getRequiredString(args, "sessionId");
                    sessions.deleteSession(id);
                    return successResult("Checkout session " + id + " cancelled");
                }
                default:
                    throw new McpException(-32601, "Unknown tool: " + toolName);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            return errorResult(e.getMessage());
        }
    }

    private int collectionId(String name) throws McpException {
        // Resolves a collection name to its id. An unknown name is rejected with -32602, the
        // JSON-RPC code for invalid parameters.
        Collection collection = CollectionManager.getInstance().getCollection(name);
        if (collection == null) {
            throw new McpException(-32602, "Unknown collection: " + name);
        }
        // The access check runs before the id is returned, so if it throws, no session gets
        // created for that collection.
        checkCollectionAccess(collection.getCollectionID(), name);
        return collection.getCollectionID();
    }
}
