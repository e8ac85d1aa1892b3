/*
 * Exposes Smart FAQs as seven MCP tools, all backed by the one SmartFAQServiceImpl instance
 * fetched at the start of execute. Listing, reading, deleting, saving and status changes each map
 * the arguments onto a single service call. Each turns the service's boolean or null answer into a
 * success or error result rather than an exception. generate_smart_faqs asks SmartFAQGenerator to
 * produce FAQs from a text, optionally for a collection. Only when asked does it send each
 * generated FAQ through the same processSmartFAQ call that save_smart_faq uses.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.searchai.smartfaq.SmartFAQGenerator;
import com.dalteria.smartfaq.SmartFAQServiceImpl;
import com.dalteria.smartfaq.dto.SmartFAQStatusDTO;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import java.util.List;

/**
 * MCP tools over the Smart FAQs: list, search, read, save, generate (by the LLM from a text), change the
 * status of and delete FAQs, through {@link SmartFAQServiceImpl} and {@link SmartFAQGenerator}.
 */
public class SmartFaqHandler extends BaseToolHandler {

    public SmartFaqHandler() {
        super(SmartFaqHandler.class.getName());
        // No argument is required, so a bare call lists the first page.
        ObjectNode list = McpTool.createSchema();
        McpTool.addIntegerProperty(list, "page", "Page number, from 1 (default 1)");
        McpTool.addIntegerProperty(list, "size", "FAQs per page (default 10)");
        McpTool.addStringProperty(list, "keyword", "Only FAQs containing this keyword");
        McpTool.addStringProperty(list, "field", "Field the keyword is searched in (default question)");
        registerTool("list_smart_faqs", "List Smart FAQs, newest first, or those matching a keyword", list);

        ObjectNode get = McpTool.createSchema("uid");
        McpTool.addStringProperty(get, "uid", "FAQ id");
        registerTool("get_smart_faq", "Read a Smart FAQ", get);
        // Deleting takes the same single "uid" argument as reading, through a copy of the same
        // schema.
        registerTool("delete_smart_faq", "Delete a Smart FAQ", get.deepCopy());

        ObjectNode save = McpTool.createSchema("question", "answer");
        // The uid is optional: with one given, the FAQ replaces an existing one, and without one a
        // new FAQ is created.
        McpTool.addStringProperty(save, "uid", "FAQ id, to replace an existing FAQ");
        McpTool.addStringProperty(save, "question", "Question");
        McpTool.addStringProperty(save, "answer", "Answer");
        McpTool.addStringProperty(save, "url", "Source document URL");
        McpTool.addStringProperty(save, "collection", "Collection name");
        McpTool.addStringProperty(save, "status", "Status");
        McpTool.addIntegerProperty(save, "priority", "Priority");
        registerTool("save_smart_faq", "Create or replace a Smart FAQ", save);

        ObjectNode status = McpTool.createSchema("uid", "status");
        McpTool.addStringProperty(status, "uid", "FAQ id");
        McpTool.addStringProperty(status, "status", "New status");
        registerTool("set_smart_faq_status", "Change the status of a Smart FAQ", status);

        ObjectNode generate = McpTool.createSchema("content");
        McpTool.addStringProperty(generate, "content", "Document text to generate FAQs from");
        McpTool.addStringProperty(generate, "url", "Document URL");
        McpTool.addStringProperty(generate, "collection", "Collection name (its LLM settings and prompt are used)");
        McpTool.addBooleanProperty(generate, "save", "Store the generated FAQs (default false)");
        registerTool("generate_smart_faqs", "Generate question and answer pairs from a document with the LLM", generate);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        SmartFAQServiceImpl service = SmartFAQServiceImpl.getInstance();
        switch (toolName) {
            case "list_smart_faqs": {
                // Page and size are raised to at least 1, and the offset is (page - 1) * size, so
                // page 3 with size 10 starts at 20.
                int page = Math.max(1, getInt(args, "page", 1));
                int size = Math.max(1, getInt(args, "size", 10));
                String keyword = getString(args, "keyword", null);
                // A blank or missing keyword gives the plain paged listing. Otherwise the keyword
                // search runs, in the "question" field by default, and it gets no offset.
                return mapper.valueToTree(keyword == null || keyword.isBlank()
                        ? service.getSmartFAQ(page, size, (page - 1) * size)
                        : service.getSmartFaqByKeyword(page, size, keyword, getString(args, "field", "question")));
            }
            case "get_smart_faq": {
                SmartFaqDto faq = service.getSmartFAQ(getRequiredString(args, "uid"));
                // "uid" was already required above, so args.get("uid") is present when the error
                // message is built.
                return faq == null ? errorResult("No Smart FAQ " + args.get("uid").asText()) : mapper.valueToTree(faq);
            }
            case "delete_smart_faq": {
                String uid = getRequiredString(args, "uid");
                return service.deleteSmartFAQ(uid) ? successResult("Smart FAQ " + uid + " deleted")
                        : errorResult("Smart FAQ " + uid + " not deleted");
            }
            case "save_smart_faq": {
                SmartFaqDto faq = new SmartFaqDto();
                faq.setUid(getString(args, "uid", null));
                faq.setQuestion(getRequiredString(args, "question"));
                faq.setAnswer(getRequiredString(args, "answer"));
                faq.setUrl(getString(args, "url", null));
                // Access is checked only when the name matches a collection. A name that matches
                // none is not rejected and is stored on the FAQ as given.
                String collectionName = getString(args, "collection", null);
                if (collectionName != null) {
                    Collection collection = CollectionManager.getInstance().getCollection(collectionName);
                    if (collection != null) {
                        checkCollectionAccess(collection.getCollectionID(), collectionName);
                    }
                }
                faq.setCollection(collectionName);
                faq.setStatus(getString(args, "status", null));
                // Without a "priority" argument, the priority is 0.
                faq.setPriority(getInt(args, "priority", 0));
                if (!service.processSmartFAQ(faq)) {
                    return errorResult("Smart FAQ not saved");
                }
                ObjectNode result = successResult("Smart FAQ saved");
                // The uid is read back from the same object after processSmartFAQ, so it shows
                // whatever uid the object holds once the service has handled it.
                result.put("uid", faq.getUid());
                return result;
            }
            case "set_smart_faq_status": {
                SmartFAQStatusDTO status = new SmartFAQStatusDTO();
                status.setUid(getRequiredString(args, "uid"));
                status.setStatus(getRequiredString(args, "status"));
                return service.updateSmartFAQStatus(status) ? successResult("Status of " + status.getUid() + " set")
                        : errorResult("Status of " + status.getUid() + " not set");
            }
            case "generate_smart_faqs":
                return generate(args, service);
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }

    /**
     * Unlike save_smart_faq, an unknown collection name here raises -32602. A known one is checked
     * for access and passed both as an object and by name.
     */
    private JsonNode generate(JsonNode args, SmartFAQServiceImpl service) throws Exception {
        String collectionName = getString(args, "collection", null);
        Collection collection = null;
        if (collectionName != null) {
            collection = CollectionManager.getInstance().getCollection(collectionName);
            if (collection == null) {
                throw new McpException(-32602, "Unknown collection: " + collectionName);
            }
            checkCollectionAccess(collection.getCollectionID(), collectionName);
        }
        List<SmartFaqDto> faqs = SmartFAQGenerator.getInstance().generateSmartFAQs(collection,
                getString(args, "url", null), getRequiredString(args, "content"), collectionName, false);
        int saved = 0;
        // Saving is off by default. Each FAQ is processed on its own, and "saved" counts only the
        // ones that succeed: 5 generated and 3 saved means two were refused.
        if (getBoolean(args, "save", false)) {
            for (SmartFaqDto faq : faqs) {
                if (service.processSmartFAQ(faq)) {
                    saved++;
                }
            }
        }
        ObjectNode result = createResult();
        // All generated FAQs are returned, whether or not they were saved.
        result.set("faqs", mapper.valueToTree(faqs));
        result.put("generated", faqs.size());
        result.put("saved", saved);
        return result;
    }
}
