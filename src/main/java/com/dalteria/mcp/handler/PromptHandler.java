/*
 * Exposes the LLM prompts as three MCP tools. get_prompt resolves an optional collection, then
 * prompt() maps the type to the LLMPromptManager getter for it. When a collection or chatbot is
 * given, that getter takes it, so the collection's or chatbot's own prompt can be used.
 * set_collection_prompt changes one prompt key on the collection object and persists the
 * collection's full prompt settings through CollectionManager. reload_prompts asks the manager to
 * reload its defaults. The collection helper resolves the name and checks access for both of the
 * tools that take a collection.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.searchai.chatbot.LLMPromptManager;

import java.util.Properties;

/**
 * MCP tools over the LLM prompts: read the prompt in force for a task (with the collection's own prompt when it
 * has one), set or clear a collection's prompt, and reload the prompts, through {@link LLMPromptManager}.
 */
public class PromptHandler extends BaseToolHandler {

    /**
     * The array only feeds the schema's description text. The switch in prompt() decides which
     * types are accepted, so a new type needs an entry in both places.
     */
    private static final String[] TYPES = {"smart_faq", "image_description", "image_ocr", "product_discovery",
            "standalone_question", "structured_data", "unstructured_data", "mixed_data", "question_classifier",
            "visual_search", "search_ai_assist", "document_title", "document_description", "document_topics",
            "product_attribute_extraction"};

    public PromptHandler() {
        super(PromptHandler.class.getName());
        ObjectNode get = McpTool.createSchema("type");
        McpTool.addStringProperty(get, "type", "Prompt type: " + String.join(", ", TYPES));
        McpTool.addStringProperty(get, "collection", "Collection whose own prompt is preferred");
        McpTool.addStringProperty(get, "chatbot", "Chatbot name (chat prompts)");
        McpTool.addStringProperty(get, "mode", "Visual search mode");
        McpTool.addStringProperty(get, "operation", "Search AI assist operation");
        registerTool("get_prompt", "The prompt in force for an LLM task", get);

        ObjectNode set = McpTool.createSchema("collection", "key");
        McpTool.addStringProperty(set, "collection", "Collection name");
        McpTool.addStringProperty(set, "key", "Prompt key of the collection");
        McpTool.addStringProperty(set, "prompt", "Prompt text; empty or absent to go back to the default");
        registerTool("set_collection_prompt", "Set or clear a prompt of a collection", set);

        registerTool("reload_prompts", "Reload the default prompts", McpTool.createSchema());
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        LLMPromptManager prompts = LLMPromptManager.getInstance();
        switch (toolName) {
            case "get_prompt": {
                String type = getRequiredString(args, "type");
                // The collection is optional here. With none given, the helper returns null and
                // prompt() falls back to the getter that takes no collection.
                String prompt = prompt(prompts, type, collection(args, false), getString(args, "chatbot", null),
                        getString(args, "mode", null), getString(args, "operation", null));
                ObjectNode result = createResult();
                result.put("type", type);
                result.put("prompt", prompt);
                return result;
            }
            case "set_collection_prompt": {
                Collection collection = collection(args, true);
                String key = getRequiredString(args, "key");
                String text = getString(args, "prompt", null);
                // A blank or missing text is stored as null, which the tool describes as going
                // back to the default prompt.
                collection.setPrompt(key, text == null || text.isBlank() ? null : text);
                // The settings are copied after setPrompt, so the copy holds the change. The whole
                // set of prompt settings is then written under "prompts", not just the one key.
                Properties stored = new Properties();
                stored.putAll(collection.getPromptSettings());
                CollectionManager.getInstance().updateCollection(collection.getCollectionID(), "prompts", stored);
                // The word "cleared" or "set" comes from the same blank test that decided what was
                // stored.
                return successResult("Prompt " + key + " of " + collection.getName()
                        + (text == null || text.isBlank() ? " cleared" : " set"));
            }
            case "reload_prompts":
                prompts.reloadPrompts();
                return successResult("Prompts reloaded");
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }

    /**
     * Picks the getter by type. For collection-based types, a null collection selects the default
     * getter: "smart_faq" calls getSmartFAQPrompt() with no collection and getSmartFAQPrompt(c)
     * with one. Chat types do the same with the chatbot name. Every other parameter is passed
     * through as given, null included.
     */
    private String prompt(LLMPromptManager p, String type, Collection c, String chatbot, String mode, String operation)
            throws McpException {
        switch (type) {
            case "smart_faq": return c == null ? p.getSmartFAQPrompt() : p.getSmartFAQPrompt(c);
            case "image_description": return c == null ? p.getImageDescriptionPrompt() : p.getImageDescriptionPrompt(c);
            case "image_ocr": return p.getImageOcrPrompt(c);
            case "product_discovery": return c == null ? p.getProductDiscoveryPrompt() : p.getProductDiscoveryPrompt(c);
            case "standalone_question":
                return chatbot == null ? p.getStandaloneQuestionPrompt() : p.getStandaloneQuestionPrompt(chatbot);
            case "structured_data": return chatbot == null ? p.getStructuredDataPrompt() : p.getStructuredDataPrompt(chatbot);
            case "unstructured_data":
                return chatbot == null ? p.getUnstructuredDataPrompt() : p.getUnstructuredDataPrompt(chatbot);
            case "mixed_data": return chatbot == null ? p.getMixedDataPrompt() : p.getMixedDataPrompt(chatbot);
            case "question_classifier": return p.getQuestionClassifierPrompt(chatbot);
            // The mode is passed in both forms, whether or not the caller gave one.
            case "visual_search": return c == null ? p.getVisualSearchPrompt(mode) : p.getVisualSearchPrompt(mode, c);
            // Only the operation reaches this getter; any collection or chatbot argument is
            // ignored.
            case "search_ai_assist": return p.getSearchAIAssistPromptWithDefaults(operation);
            // The three document enrichment getters take no arguments, so the collection, chatbot,
            // mode and operation play no part for these types.
            case "document_title": return p.getDocumentEnrichmentTitlePrompt();
            case "document_description": return p.getDocumentEnrichmentDescriptionPrompt();
            case "document_topics": return p.getDocumentEnrichmentTopicsPrompt();
            case "product_attribute_extraction":
                return c == null ? p.getProductAttributeExtractionPrompt() : p.getProductAttributeExtractionPrompt(c);
            default: throw new McpException(-32602, "Unknown prompt type: " + type);
        }
    }

    /**
     * With required=false, a missing or blank name gives null and no check. A given name must
     * match an existing collection the caller may access, or the call throws.
     */
    private Collection collection(JsonNode args, boolean required) throws McpException {
        String name = required ? getRequiredString(args, "collection") : getString(args, "collection", null);
        if (name == null || name.isBlank()) {
            return null;
        }
        Collection collection = CollectionManager.getInstance().getCollection(name);
        if (collection == null) {
            throw new McpException(-32602, "Unknown collection: " + name);
        }
        checkCollectionAccess(collection.getCollectionID(), name);
        return collection;
    }
}
