/*
 * Exposes chatbot management and conversation search as three MCP tools backed by ChatBotService,
 * ChatBotSearchService and ConfigFile. A static block fills a string table once, and the tool
 * names, schema properties, argument keys, result keys and messages used below are all entries of
 * that table. The constructor registers three JSON schemas; execute then sends a tool name to one
 * of three routers, each of which reads an action argument and calls one worker method. Each
 * worker builds a ChatItem, ChatBotAction or ConversationMessage from the arguments, calls a
 * service or reads config, and copies the outcome into a result object, catching exceptions so
 * that failures come back as result fields.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.ConfigFile;
import com.dalteria.mcp.McpTool;
import com.dalteria.searchai.chatbot.ChatBotAction;
import com.dalteria.searchai.chatbot.ChatBotSearchService;
import com.dalteria.searchai.chatbot.ChatBotService;
import com.dalteria.searchai.chatbot.ChatItem;
import com.dalteria.searchai.chatbot.Conversation;
import com.dalteria.searchai.chatbot.ConversationMessage;

import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * MCP Tool Handler for AI Chatbot management (SearchAI)
 * Provides tools for creating, managing, and calling AI chatbots
 */
public class ChatbotHandler extends BaseToolHandler {

    /**
     * Shared lookup table indexed by fixed positions throughout the class; it is filled once in
     * the static block, before any constructor can read it.
     */
    private static final String[] STRINGS;

    static {
        // The array is sized up front and both segments write into it, so the second segment must
        // start where the first one stopped.
        String[] decoded = new String[173];
        // decodeSegment returns the next free slot, which is passed on as the starting index for
        // the second segment so its entries follow the first segment's without overlap.
        int count = decodeSegment("", '\n', 103, decoded, 0);
        // This segment uses its own first-entry length and its own key, so each segment is decoded
        // independently.
        decodeSegment("", 'G', 117, decoded, count);
        STRINGS = decoded;
    }

    /**
     * Handles creating, chatting with, testing, deleting and voting on chatbots; each handler
     * instance owns its own service object.
     */
    private final ChatBotService chatBotService;
    /**
     * Used only by the conversation query paths: listConversations and searchMessages.
     */
    private final ChatBotSearchService chatBotSearchService;

    /**
     * Passes a table entry to the base class as this handler's identifier; the string table is
     * already filled at this point because static initialisation runs first.
     */
    public ChatbotHandler() {
        super(STRINGS[26]);
        this.chatBotService = new ChatBotService();
        this.chatBotSearchService = new ChatBotSearchService();
        // Schemas are registered as part of construction, so a new handler is ready to describe
        // its tools as soon as it exists.
        registerTools();
    }

    // Each segment is a run of entries, every entry after the first prefixed by its length character
    private static int decodeSegment(String data, int firstLength, int key, String[] target, int count) {
        // Walks the segment entry by entry: position marks the start of the current entry and
        // length is its size, taken from firstLength for the first entry and from a length
        // character for each later one.
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // The mask cycles with period 7 over the entry's character index and restarts at 0
                // for each entry; for example, index 8 gives 8 % 7 = 1 and mask 71.
                int mask = switch (index % 7) {
                    case 0 -> 121;
                    case 1 -> 71;
                    case 2 -> 14;
                    case 3 -> 7;
                    case 4 -> 56;
                    case 5 -> 31;
                    default -> 119;
                };
                // Each character is XORed with key ^ mask; with key 103 at index 0 the mask is
                // 121, so the character is XORed with 103 ^ 121 = 30.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning puts each decoded entry in the JVM string pool, so identical entries share
            // one instance.
            target[count++] = new String(chars).intern();
            position += length;
            // Stops once the consumed length reaches the segment's end and returns the next free
            // index in target.
            if (position >= data.length()) {
                return count;
            }
            // The character right after an entry gives the next entry's length as its char code;
            // position then skips past that character to the entry itself.
            length = data.charAt(position);
            position++;
        }
    }

    /**
     * Builds three schemas. Each one is created with STRINGS[69], which is also its first property
     * and the key from which routeChatbotQuery and routeConversationQuery read their action.
     * Properties are added as string, boolean, integer or object types.
     */
    private void registerTools() {
        ObjectNode chatbot = McpTool.createSchema(STRINGS[69]);
        McpTool.addStringProperty(chatbot, STRINGS[69], STRINGS[25]);
        McpTool.addStringProperty(chatbot, STRINGS[142], STRINGS[4]);
        McpTool.addStringProperty(chatbot, STRINGS[47], STRINGS[20]);
        McpTool.addStringProperty(chatbot, STRINGS[22], STRINGS[72]);
        McpTool.addStringProperty(chatbot, STRINGS[126], STRINGS[120]);
        McpTool.addStringProperty(chatbot, STRINGS[19], STRINGS[159]);
        McpTool.addStringProperty(chatbot, STRINGS[128], STRINGS[33]);
        McpTool.addStringProperty(chatbot, STRINGS[87], STRINGS[75]);
        McpTool.addStringProperty(chatbot, STRINGS[164], STRINGS[171]);
        McpTool.addBooleanProperty(chatbot, STRINGS[10], STRINGS[29]);
        McpTool.addBooleanProperty(chatbot, STRINGS[39], STRINGS[23]);
        McpTool.addIntegerProperty(chatbot, STRINGS[78], STRINGS[102]);
        McpTool.addStringProperty(chatbot, STRINGS[74], STRINGS[7]);
        McpTool.addBooleanProperty(chatbot, STRINGS[17], STRINGS[49]);
        McpTool.addStringProperty(chatbot, STRINGS[146], STRINGS[106]);
        McpTool.addStringProperty(chatbot, STRINGS[141], STRINGS[130]);
        // Registers the first schema under a name/description pair; the name registered here and
        // the name execute compares against are separate table entries.
        registerTool(STRINGS[8], STRINGS[71], chatbot);

        // Second schema: a smaller set of fields, including one object-typed property.
        ObjectNode chatbotQuery = McpTool.createSchema(STRINGS[69]);
        McpTool.addStringProperty(chatbotQuery, STRINGS[69], STRINGS[172]);
        McpTool.addStringProperty(chatbotQuery, STRINGS[142], STRINGS[45]);
        McpTool.addStringProperty(chatbotQuery, STRINGS[47], STRINGS[42]);
        McpTool.addObjectProperty(chatbotQuery, STRINGS[111], STRINGS[76]);
        McpTool.addStringProperty(chatbotQuery, STRINGS[128], STRINGS[1]);
        McpTool.addBooleanProperty(chatbotQuery, STRINGS[15], STRINGS[64]);
        registerTool(STRINGS[65], STRINGS[144], chatbotQuery);

        // Third schema: search parameters, mostly strings plus four integer properties for counts
        // and numeric bounds.
        ObjectNode conversationQuery = McpTool.createSchema(STRINGS[69]);
        McpTool.addStringProperty(conversationQuery, STRINGS[69], STRINGS[135]);
        McpTool.addStringProperty(conversationQuery, STRINGS[128], STRINGS[127]);
        McpTool.addStringProperty(conversationQuery, STRINGS[122], STRINGS[131]);
        McpTool.addStringProperty(conversationQuery, STRINGS[9], STRINGS[34]);
        McpTool.addIntegerProperty(conversationQuery, STRINGS[163], STRINGS[114]);
        McpTool.addStringProperty(conversationQuery, STRINGS[5], STRINGS[168]);
        McpTool.addIntegerProperty(conversationQuery, STRINGS[96], STRINGS[132]);
        McpTool.addIntegerProperty(conversationQuery, STRINGS[67], STRINGS[62]);
        McpTool.addIntegerProperty(conversationQuery, STRINGS[121], STRINGS[169]);
        registerTool(STRINGS[79], STRINGS[152], conversationQuery);
    }

    /**
     * Dispatches on exact string equality, so toolName must be non-null. An unrecognised name
     * produces an error result that ends with the name itself.
     */
    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (toolName.equals(STRINGS[56])) {
            return routeChatbotAction(arguments);
        }
        if (toolName.equals(STRINGS[32])) {
            return routeChatbotQuery(arguments);
        }
        if (toolName.equals(STRINGS[98])) {
            return routeConversationQuery(arguments);
        }
        return errorResult(STRINGS[148] + toolName);
    }

    // ==================== ACTION ROUTERS ====================

    private JsonNode routeChatbotAction(JsonNode args) throws Exception {
        // The action key for this router is STRINGS[82], unlike the other two routers, which use
        // STRINGS[69].
        String action = getRequiredString(args, STRINGS[82]);

        if (action.equals(STRINGS[108])) {
            return createChatBot(args);
        }
        if (action.equals(STRINGS[50])) {
            return chatBot(args);
        }
        if (action.equals(STRINGS[51])) {
            return listChatBots(args);
        }
        if (action.equals(STRINGS[109])) {
            return deleteChatBot(args);
        }
        if (action.equals(STRINGS[136])) {
            return chatBotWithSuggestions(args);
        }
        if (action.equals(STRINGS[93])) {
            return chatBotTest(args);
        }
        if (action.equals(STRINGS[124])) {
            return updateAction(args);
        }
        // Falls through to an error result whose message wraps the unknown action between two
        // table entries.
        return errorResult(STRINGS[60] + action + STRINGS[158]);
    }

    private JsonNode routeChatbotQuery(JsonNode args) throws Exception {
        // Accepts only three actions; the create and delete branches reuse the same workers as the
        // action router.
        String action = getRequiredString(args, STRINGS[69]);

        if (action.equals(STRINGS[95])) {
            return createChatBotRequest(args);
        }
        if (action.equals(STRINGS[147])) {
            return deleteChatBotRequest(args);
        }
        if (action.equals(STRINGS[43])) {
            return listChatBotConfigs(args);
        }
        return errorResult(STRINGS[84] + action + STRINGS[115]);
    }

    /**
     * All three branches go to worker methods that catch their own exceptions, so only a failure
     * in getRequiredString here can leave this router as an exception.
     */
    private JsonNode routeConversationQuery(JsonNode args) throws Exception {
        String action = getRequiredString(args, STRINGS[69]);

        if (action.equals(STRINGS[12])) {
            return listConversations(args);
        }
        if (action.equals(STRINGS[27])) {
            return searchMessages(args);
        }
        if (action.equals(STRINGS[36])) {
            return getChatBotSettings(args);
        }
        return errorResult(STRINGS[84] + action + STRINGS[94]);
    }

    // ==================== CHATBOT MANAGEMENT METHODS ====================

    private JsonNode createChatBot(JsonNode args) throws Exception {
        // Any exception inside the try, including one from getRequiredString, is logged and turned
        // into a failure field on the result instead of propagating.
        ObjectNode result = createResult();
        try {
            String name = getRequiredString(args, STRINGS[140]);
            String collectionnames = getRequiredString(args, STRINGS[125]);
            getString(args, STRINGS[85], "");
            ChatItem chatItem = new ChatItem();
            chatItem.setChatbotname(name);
            chatItem.setCollectionnames(Arrays.asList(collectionnames.split("")));
            // The outcome depends on both the HTTP status and the entity; a 200 with a null entity
            // still counts as failure.
            Response response = chatBotService.createChatBot(chatItem);
            Object entity = response.getEntity();
            // On success, the name and collections are echoed back, and the entity text is
            // included only when it contains a particular marker entry.
            if (response.getStatus() == 200 && entity != null) {
                result.put(STRINGS[165], true);
                result.put(STRINGS[142], name);
                result.put(STRINGS[47], collectionnames);
                result.put(STRINGS[66], STRINGS[57]);
                String entityStr = entity.toString();
                if (entityStr.contains(STRINGS[107])) {
                    result.put(STRINGS[53], entityStr);
                }
            } else {
                // When there is no entity, a fixed table message is used as the failure text.
                result.put(STRINGS[37], false);
                result.put(STRINGS[116], entity != null ? entity.toString() : STRINGS[117]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[149] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
        }
        return result;
    }

    /**
     * Builds a chat request in which optional values stay unset when they are absent, so the
     * service can tell "not given" apart from false or zero.
     */
    private JsonNode chatBot(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String name = getRequiredString(args, STRINGS[128]);
            String question = getRequiredString(args, STRINGS[87]);
            String conversationId = getString(args, STRINGS[164], null);
            Boolean useKg = getBooleanOrNull(args, STRINGS[90]);
            Boolean useThinking = getBooleanOrNull(args, STRINGS[39]);
            // The budget is read only when the key is present and not JSON null; Jackson's asInt
            // yields 0 for non-numeric values rather than failing.
            Integer thinkingBudget = args.has(STRINGS[78]) && !args.get(STRINGS[78]).isNull() ? args.get(STRINGS[78]).asInt() : null;
            String reasoningEffort = getString(args, STRINGS[74], null);
            Boolean includeThinkingInResponse = getBooleanOrNull(args, STRINGS[17]);

            ChatItem item = new ChatItem();
            item.setChatbotname(name);
            item.setQuestion(question);
            // The conversation id is set only when supplied, leaving ChatItem's default in place
            // for a new conversation.
            if (conversationId != null) {
                item.setConversation_id(conversationId);
            }
            // These flags are passed as nullable Booleans, so a missing argument is forwarded as
            // null rather than false.
            item.setUseKg(useKg);
            item.setUseThinking(useThinking);
            if (thinkingBudget != null) {
                item.setThinkingBudget(thinkingBudget);
            }
            if (reasoningEffort != null) {
                item.setReasoningEffort(reasoningEffort);
            }
            item.setIncludeThinkingInResponse(includeThinkingInResponse);

            Response response = chatBotService.chatBot(item);
            Object entity = response.getEntity();

            result.put(STRINGS[100], name);
            result.put(STRINGS[119], question);
            // The thinking marker is echoed only when useThinking is exactly TRUE; null and false
            // both leave it out.
            if (Boolean.TRUE.equals(useThinking)) {
                result.put(STRINGS[113], true);
            }
            // The entity is stored as text; no parsing is done here.
            if (response.getStatus() == 200 && entity != null) {
                result.put(STRINGS[37], true);
                result.put(STRINGS[59], entity.toString());
            } else {
                result.put(STRINGS[37], false);
                result.put(STRINGS[166], entity != null ? entity.toString() : STRINGS[68]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[151] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
        }
        return result;
    }

    /**
     * The service call acts only as a gate; the chatbot entries in the result are built from
     * ConfigFile, not from the response entity.
     */
    private JsonNode listChatBots(JsonNode args) {
        ObjectNode result = createResult();
        try {
            // Paging defaults to page 1 and size 10 when those arguments are missing.
            int page = getInt(args, STRINGS[31], 1);
            int size = getInt(args, STRINGS[21], 10);

            // The third argument is passed as null, so no further filter is given.
            Response response = chatBotService.listChatBots(page, size, null);
            Object entity = response.getEntity();

            ArrayNode chatbotsArray = createArray();

            if (response.getStatus() == 200 && entity != null) {
                // Each config entry becomes an object holding its name plus up to two properties
                // taken from its Properties.
                Map<String, Properties> chatbots = ConfigFile.getChatBots();
                if (chatbots != null) {
                    for (Map.Entry<String, Properties> entry : chatbots.entrySet()) {
                        ObjectNode chatbot = mapper.createObjectNode();
                        chatbot.put(STRINGS[142], entry.getKey());
                        Properties props = entry.getValue();
                        if (props != null) {
                            if (props.containsKey(STRINGS[91])) {
                                chatbot.put(STRINGS[83], props.getProperty(STRINGS[83]));
                            }
                            if (props.containsKey(STRINGS[150])) {
                                chatbot.put(STRINGS[19], props.getProperty(STRINGS[19]));
                            }
                        }
                        chatbotsArray.add(chatbot);
                    }
                }
                result.put(STRINGS[37], true);
            } else {
                result.put(STRINGS[37], false);
                result.put(STRINGS[166], entity != null ? entity.toString() : STRINGS[11]);
            }
            // The array and its count are set after the if/else, so a failed status still returns
            // an empty array with a count of 0.
            result.set(STRINGS[54], chatbotsArray);
            result.put(STRINGS[134], chatbotsArray.size());
        } catch (Exception e) {
            // On an exception, an empty array and a count of 0 are written so callers always see
            // both fields.
            logger.error(STRINGS[28] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
            result.set(STRINGS[86], createArray());
            result.put(STRINGS[134], 0);
        }
        return result;
    }

    /**
     * Deletion depends only on the status; unlike create and chat, a null entity on a 200 still
     * counts as success.
     */
    private JsonNode deleteChatBot(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String name = getRequiredString(args, STRINGS[128]);
            ChatItem chatItem = new ChatItem();
            chatItem.setChatbotname(name);
            Response response = chatBotService.deleteChatBot(chatItem);
            Object entity = response.getEntity();
            result.put(STRINGS[100], name);
            // On success, a deletion flag and a fixed message are added; on failure, the flag is
            // written as false together with the entity text or a fixed fallback.
            if (response.getStatus() == 200) {
                result.put(STRINGS[37], true);
                result.put(STRINGS[6], true);
                result.put(STRINGS[87], STRINGS[3]);
            } else {
                result.put(STRINGS[37], false);
                result.put(STRINGS[16], false);
                result.put(STRINGS[166], entity != null ? entity.toString() : STRINGS[99]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[138] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[16], false);
            result.put(STRINGS[166], e.getMessage());
        }
        return result;
    }

    /**
     * Same request shape as chatBot without the thinking options; the conversation id is read from
     * its own key, STRINGS[13].
     */
    private JsonNode chatBotWithSuggestions(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String name = getRequiredString(args, STRINGS[128]);
            String question = getRequiredString(args, STRINGS[87]);
            String conversationId = getString(args, STRINGS[13], null);

            ChatItem item = new ChatItem();
            item.setChatbotname(name);
            item.setQuestion(question);
            if (conversationId != null) {
                item.setConversation_id(conversationId);
            }

            // The suggestions variant of the service call; the reply entity is stored as text,
            // just as chatBot does.
            Response response = chatBotService.chatBotWithSuggestions(item);
            Object entity = response.getEntity();

            result.put(STRINGS[100], name);
            if (response.getStatus() == 200 && entity != null) {
                result.put(STRINGS[37], true);
                result.put(STRINGS[59], entity.toString());
            } else {
                result.put(STRINGS[37], false);
                result.put(STRINGS[166], entity != null ? entity.toString() : STRINGS[161]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[63] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
        }
        return result;
    }

    /**
     * Tests against a collection name instead of a saved chatbot, so the item gets
     * setCollectionname and no chatbot name.
     */
    private JsonNode chatBotTest(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String collectionname = getRequiredString(args, STRINGS[47]);
            String question = getRequiredString(args, STRINGS[87]);
            // Thinking options come from their own argument keys and are set on the item only when
            // present, as in chatBot.
            Boolean useThinking = getBooleanOrNull(args, STRINGS[92]);
            Integer thinkingBudget = args.has(STRINGS[55]) && !args.get(STRINGS[78]).isNull() ? args.get(STRINGS[78]).asInt() : null;
            String reasoningEffort = getString(args, STRINGS[97], null);
            Boolean includeThinkingInResponse = getBooleanOrNull(args, STRINGS[52]);

            ChatItem item = new ChatItem();
            item.setCollectionname(collectionname);
            item.setQuestion(question);
            item.setUseThinking(useThinking);
            if (thinkingBudget != null) {
                item.setThinkingBudget(thinkingBudget);
            }
            if (reasoningEffort != null) {
                item.setReasoningEffort(reasoningEffort);
            }
            item.setIncludeThinkingInResponse(includeThinkingInResponse);

            Response response = chatBotService.chatBotTest(item);
            Object entity = response.getEntity();

            result.put(STRINGS[47], collectionname);
            result.put(STRINGS[87], question);
            // The thinking marker is echoed only when useThinking is exactly TRUE.
            if (Boolean.TRUE.equals(useThinking)) {
                result.put(STRINGS[2], true);
            }
            if (response.getStatus() == 200 && entity != null) {
                result.put(STRINGS[37], true);
                result.put(STRINGS[59], entity.toString());
            } else {
                result.put(STRINGS[37], false);
                result.put(STRINGS[166], entity != null ? entity.toString() : STRINGS[73]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[24] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
        }
        return result;
    }

    /**
     * Records a user action on one message; only two action values are accepted.
     */
    private JsonNode updateAction(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String messageId = getRequiredString(args, STRINGS[146]);
            String action = getRequiredString(args, STRINGS[170]);
            // Any other action returns a failure at once, without calling the service.
            if (!action.equals(STRINGS[129]) && !action.equals(STRINGS[30])) {
                result.put(STRINGS[37], false);
                result.put(STRINGS[166], STRINGS[145]);
                return result;
            }

            // The ChatBotAction carries just the message id and the validated action.
            ChatBotAction chatBotAction = new ChatBotAction();
            chatBotAction.setMessage_id(messageId);
            chatBotAction.setAction(action);

            Response response = chatBotService.updateAction(chatBotAction);
            Object entity = response.getEntity();

            result.put(STRINGS[156], messageId);
            result.put(STRINGS[69], action);
            // Success depends only on the status; the message returned is the action followed by a
            // fixed suffix.
            if (response.getStatus() == 200) {
                result.put(STRINGS[37], true);
                result.put(STRINGS[87], action + STRINGS[154]);
            } else {
                result.put(STRINGS[37], false);
                result.put(STRINGS[166], entity != null ? entity.toString() : STRINGS[139]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[110] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
        }
        return result;
    }

    // Wrappers reachable through the chatbot query router
    private JsonNode createChatBotRequest(JsonNode args) throws Exception {
        // Thin delegate so the query router and the action router share one implementation.
        return createChatBot(args);
    }

    private JsonNode deleteChatBotRequest(JsonNode args) throws Exception {
        return deleteChatBot(args);
    }

    /**
     * Reads chatbot definitions straight from ConfigFile with no service call, so success is
     * reported even when the config map is null (an empty list with a count of 0).
     */
    private JsonNode listChatBotConfigs(JsonNode args) {
        ObjectNode result = createResult();
        try {
            getBoolean(args, STRINGS[112], false);

            // Get all chatbots from config
            java.util.Map<String, Properties> chatbots = ConfigFile.getChatBots();
            ArrayNode chatbotsArray = createArray();

            // Each entry contributes its name and up to three optional properties; keys missing
            // from Properties are omitted rather than written as null.
            if (chatbots != null) {
                for (Map.Entry<String, Properties> entry : chatbots.entrySet()) {
                    ObjectNode chatbot = mapper.createObjectNode();
                    chatbot.put(STRINGS[142], entry.getKey());
                    Properties props = entry.getValue();
                    if (props != null) {
                        if (props.containsKey(STRINGS[83])) {
                            chatbot.put(STRINGS[83],
                                    props.getProperty(STRINGS[83]));
                        }
						if (props.containsKey(STRINGS[19])) {
                            chatbot.put(STRINGS[19], props.getProperty(STRINGS[19]));
                        }
                        if (props.containsKey(STRINGS[41])) {
                            chatbot.put(STRINGS[101], props.getProperty(STRINGS[101]));
                        }
                    }
                    chatbotsArray.add(chatbot);
                }
            }

            // The list and its size are written together so the count always matches the array.
            result.set(STRINGS[86], chatbotsArray);
            result.put(STRINGS[134], chatbotsArray.size());
            result.put(STRINGS[37], true);
        } catch (Exception e) {
            logger.error(STRINGS[118] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
            result.set(STRINGS[86], createArray());
            result.put(STRINGS[134], 0);
        }
        return result;
    }

    /**
     * Requires both a chatbot name and a conversation id; the search service returns messages
     * grouped by conversation key.
     */
    private JsonNode listConversations(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String chatbotName = getRequiredString(args, STRINGS[128]);
            String conversationId = getRequiredString(args, STRINGS[122]);
            // Defaults: size 50, and the sort order comes from a fixed table entry.
            int size = getInt(args, STRINGS[163], 50);
            String sort = getString(args, STRINGS[48], STRINGS[61]);

            // Create conversation message request
            ConversationMessage conversationMessage = new ConversationMessage();
            conversationMessage.setChatbotname(chatbotName);
            conversationMessage.setConversation_id(conversationId);
            conversationMessage.setSize(size);
            conversationMessage.setSort(sort);

            // Search for conversations
            Map<String, List<Conversation>> conversationsData = chatBotSearchService.searchConversationsByConversationId(conversationMessage);

            result.put(STRINGS[100], chatbotName);
            result.put(STRINGS[88], conversationId);

            // Convert to JSON array
            ArrayNode conversationsArray = createArray();
            // Counts messages across all groups, while the map size counts groups; for example,
            // groups of 3 and 2 messages give 2 groups and 5 messages.
            int totalConversationCount = 0;
            for (Map.Entry<String, List<Conversation>> entry : conversationsData.entrySet()) {
                ObjectNode conversationNode = mapper.createObjectNode();
                // Each group's key becomes its conversation id in the output, and the group's
                // messages sit in a nested array.
                conversationNode.put(STRINGS[122], entry.getKey());

                ArrayNode messagesArray = createArray();
                for (Conversation conv : entry.getValue()) {
                    ObjectNode msgNode = mapper.createObjectNode();
                    msgNode.put(STRINGS[146], conv.getMessage_id());
                    msgNode.put(STRINGS[157], conv.getRole());
                    msgNode.put(STRINGS[87], conv.getMessage());
                    msgNode.put(STRINGS[35], conv.getCreated());
                    msgNode.put(STRINGS[96], conv.getUser_vote());
                    // The revised message and FAQ id are added only when non-null, so they are
                    // absent rather than null in the output.
                    if (conv.getRevised_message() != null) {
						msgNode.put(STRINGS[167], conv.getRevised_message());
                    }
                    if (conv.getSmart_faq_uid() != null) {
                        msgNode.put(STRINGS[160], conv.getSmart_faq_uid());
                    }
                    messagesArray.add(msgNode);
                    totalConversationCount++;
                }
                conversationNode.set(STRINGS[27], messagesArray);
                conversationsArray.add(conversationNode);
            }

            result.set(STRINGS[153], conversationsArray);
            // Both counts are reported: the number of conversation groups and the total number of
            // messages.
            result.put(STRINGS[137], conversationsData.size());
            result.put(STRINGS[70], totalConversationCount);
            result.put(STRINGS[37], true);

        } catch (Exception e) {
            logger.error(STRINGS[77] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
            result.set(STRINGS[12], createArray());
        }
        return result;
    }

    /**
     * Full-text message search for one chatbot; results come back as a flat list with no grouping.
     */
    private JsonNode searchMessages(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String chatbotName = getRequiredString(args, STRINGS[104]);
            String query = getRequiredString(args, STRINGS[44]);
            int size = getInt(args, STRINGS[46], 50);
            // userVote defaults to 0 and is always sent; size defaults to 50.
            int userVote = getInt(args, STRINGS[105], 0);
            Long startDate = args.has(STRINGS[103]) && !args.get(STRINGS[67]).isNull() ? args.get(STRINGS[67]).asLong() : null;
            Long endDate = args.has(STRINGS[89]) && !args.get(STRINGS[121]).isNull() ? args.get(STRINGS[121]).asLong() : null;

            // Create message search request
            ConversationMessage conversationMessage = new ConversationMessage();
            conversationMessage.setChatbotname(chatbotName);
            conversationMessage.setQuery(query);
            conversationMessage.setSize(size);
            conversationMessage.setUser_vote(userVote);
            // Date bounds are applied only when read above; otherwise the request keeps its own
            // defaults.
            if (startDate != null) {
                conversationMessage.setStart_date(startDate);
            }
            if (endDate != null) {
                conversationMessage.setEnd_date(endDate);
            }

            // Search for messages
            List<Conversation> messages = chatBotSearchService.searchMessages(conversationMessage);

            result.put(STRINGS[38], chatbotName);
            result.put(STRINGS[9], query);

            // Convert to JSON array
            ArrayNode messagesArray = createArray();
            // Each hit carries its conversation id and chatbot name, because the results are not
            // grouped the way listConversations groups them.
            for (Conversation conv : messages) {
                ObjectNode msgNode = mapper.createObjectNode();
                msgNode.put(STRINGS[0], conv.getMessage_id());
                msgNode.put(STRINGS[155], conv.getConversation_id());
                msgNode.put(STRINGS[80], conv.getChatbotname());
                msgNode.put(STRINGS[143], conv.getRole());
                msgNode.put(STRINGS[87], conv.getMessage());
                msgNode.put(STRINGS[58], conv.getCreated());
                msgNode.put(STRINGS[96], conv.getUser_vote());
                // The revised message is included only when present.
                if (conv.getRevised_message() != null) {
					msgNode.put(STRINGS[18], conv.getRevised_message());
                }
                messagesArray.add(msgNode);
            }

            result.set(STRINGS[81], messagesArray);
            result.put(STRINGS[40], messagesArray.size());
            result.put(STRINGS[37], true);

        } catch (Exception e) {
            logger.error(STRINGS[133] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
            result.set(STRINGS[27], createArray());
        }
        return result;
    }

    /**
     * Reads one chatbot's settings from ConfigFile and reports its collections as an array of
     * objects.
     */
    private JsonNode getChatBotSettings(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String chatbotName = getRequiredString(args, STRINGS[128]);

            // Get chatbot settings
            java.util.Properties chatbot = ConfigFile.getChatBotSettings(chatbotName);

            // A null settings object means the chatbot is unknown; the failure message then ends
            // with the requested name.
            if (chatbot != null) {
                result.put(STRINGS[100], chatbotName);

                // Convert collection names to array
                ArrayNode collectionsArray = createArray();
                // A missing property defaults to "" and the empty check skips the loop, giving an
                // empty array with a count of 0.
                String collections = chatbot.getProperty(STRINGS[83], "");
                if (!collections.isEmpty()) {
                    // Each piece is trimmed before it is stored, so surrounding whitespace does
                    // not reach the output.
                    for (String collectionName : collections.split("")) {
                        ObjectNode collectionNode = mapper.createObjectNode();
                        collectionNode.put(STRINGS[47], collectionName.trim());
                        collectionsArray.add(collectionNode);
                    }
                }

                result.set(STRINGS[14], collectionsArray);
                result.put(STRINGS[134], collectionsArray.size());
                result.put(STRINGS[37], true);
            } else {
                // No collections array is set on this branch, unlike the exception branch below.
                result.put(STRINGS[37], false);
                result.put(STRINGS[166], STRINGS[162] + chatbotName);
            }

        } catch (Exception e) {
            logger.error(STRINGS[123] + e.getMessage(), e);
            result.put(STRINGS[37], false);
            result.put(STRINGS[166], e.getMessage());
            result.set(STRINGS[14], createArray());
        }
        return result;
    }

}
