package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.featuredresult.FeaturedResultDAO;
import com.dalteria.mcp.McpTool;
import com.dalteria.searchai.chatbot.chatactions.Action;
import com.dalteria.searchai.chatbot.chatactions.ChatActionsDAO;

import java.util.HashMap;
import java.util.List;

/**
 * MCP tool handler for chat action operations.
 */
public class ChatActionsHandler extends BaseToolHandler {

    public ChatActionsHandler() {
        super(ChatActionsHandler.strings[134]);
        registerTools();
    }

    private void registerTools() {
        ObjectNode searchSchema = McpTool.createSchema();
        McpTool.addIntegerProperty(searchSchema, ChatActionsHandler.strings[106],
                ChatActionsHandler.strings[38]);
        McpTool.addStringProperty(searchSchema, ChatActionsHandler.strings[65],
                ChatActionsHandler.strings[4]);
        McpTool.addStringProperty(searchSchema, ChatActionsHandler.strings[47],
                ChatActionsHandler.strings[119]);
        registerTool(ChatActionsHandler.strings[42], ChatActionsHandler.strings[120],
                searchSchema);

        ObjectNode getSchema = McpTool.createSchema(ChatActionsHandler.strings[22]);
        McpTool.addStringProperty(getSchema, ChatActionsHandler.strings[41],
                ChatActionsHandler.strings[14]);
        registerTool(ChatActionsHandler.strings[40], ChatActionsHandler.strings[12],
                getSchema);

        ObjectNode upsertSchema = McpTool.createSchema(ChatActionsHandler.strings[35],
                                                       ChatActionsHandler.strings[89],
                                                       ChatActionsHandler.strings[90], ChatActionsHandler.strings[50], ChatActionsHandler.strings[20]);
        McpTool.addStringProperty(upsertSchema, ChatActionsHandler.strings[35],
                ChatActionsHandler.strings[74]);
        McpTool.addStringProperty(upsertSchema, ChatActionsHandler.strings[89],
                ChatActionsHandler.strings[92]);
        McpTool.addStringProperty(upsertSchema, ChatActionsHandler.strings[90],
                ChatActionsHandler.strings[110]);
        McpTool.addStringProperty(upsertSchema, ChatActionsHandler.strings[50],
                ChatActionsHandler.strings[105]);
        McpTool.addStringProperty(upsertSchema, ChatActionsHandler.strings[20],
                ChatActionsHandler.strings[85]);
        McpTool.addStringProperty(upsertSchema, ChatActionsHandler.strings[88],
                ChatActionsHandler.strings[132]);
        McpTool.addStringProperty(upsertSchema, ChatActionsHandler.strings[78],
                ChatActionsHandler.strings[121]);
        McpTool.addStringProperty(upsertSchema, ChatActionsHandler.strings[91],
                ChatActionsHandler.strings[80]);
        McpTool.addIntegerProperty(upsertSchema, ChatActionsHandler.strings[53],
                ChatActionsHandler.strings[39]);
        McpTool.addBooleanProperty(upsertSchema, ChatActionsHandler.strings[107],
                ChatActionsHandler.strings[17]);
        registerTool(ChatActionsHandler.strings[93], ChatActionsHandler.strings[9],
                upsertSchema);

        ObjectNode updateSchema = McpTool.createSchema(ChatActionsHandler.strings[41]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[41],
                ChatActionsHandler.strings[13]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[35],
                ChatActionsHandler.strings[115]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[89],
                ChatActionsHandler.strings[58]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[90],
                ChatActionsHandler.strings[61]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[50],
                ChatActionsHandler.strings[133]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[20],
                ChatActionsHandler.strings[18]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[88],
                ChatActionsHandler.strings[128]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[78],
                ChatActionsHandler.strings[129]);
        McpTool.addStringProperty(updateSchema, ChatActionsHandler.strings[91],
                ChatActionsHandler.strings[116]);
        McpTool.addIntegerProperty(updateSchema, ChatActionsHandler.strings[53],
                ChatActionsHandler.strings[98]);
        McpTool.addBooleanProperty(updateSchema, ChatActionsHandler.strings[107],
                ChatActionsHandler.strings[95]);
        registerTool(ChatActionsHandler.strings[113], ChatActionsHandler.strings[112],
                updateSchema);

        ObjectNode deleteSchema = McpTool.createSchema(ChatActionsHandler.strings[41]);
        McpTool.addStringProperty(deleteSchema, ChatActionsHandler.strings[41],
                ChatActionsHandler.strings[131]);
        registerTool(ChatActionsHandler.strings[45], ChatActionsHandler.strings[25],
                deleteSchema);

        ObjectNode toggleSchema = McpTool.createSchema(ChatActionsHandler.strings[41],
                ChatActionsHandler.strings[107]);
        McpTool.addStringProperty(toggleSchema, ChatActionsHandler.strings[41],
                ChatActionsHandler.strings[130]);
        McpTool.addBooleanProperty(toggleSchema, ChatActionsHandler.strings[107],
                ChatActionsHandler.strings[117]);
        registerTool(ChatActionsHandler.strings[63], ChatActionsHandler.strings[97],
                toggleSchema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (toolName.equals(ChatActionsHandler.strings[52])) {
            return getChatAction(arguments);
        } else if (toolName.equals(ChatActionsHandler.strings[31])) {
            return upsertChatAction2(arguments);
        } else if (toolName.equals(ChatActionsHandler.strings[77])) {
            return updateChatAction(arguments);
        } else if (toolName.equals(ChatActionsHandler.strings[100])) {
            return deleteChatAction2(arguments);
        } else if (toolName.equals(ChatActionsHandler.strings[51])) {
            return searchChatActions(arguments);
        } else if (toolName.equals(ChatActionsHandler.strings[60])) {
            return toggleChatAction(arguments);
        } else {
            return errorResult(
                    ChatActionsHandler.strings[6]
                            + toolName);
        }
    }

    // --------------------------------------------------------
    // List chat actions with an optional keyword search
    // --------------------------------------------------------

    private JsonNode searchChatActions(JsonNode arguments) {
        ObjectNode result = createResult();

        try {
            int resultSize = getInt(arguments, strings[94], 1);
            String searchKeyword = getString(arguments, strings[59], null);
            String filterChatbotId = getString(arguments, strings[67], null);

            ChatActionsDAO dao = ChatActionsDAO.getInstance();

            String[] keywords = null;
            if (searchKeyword != null && !searchKeyword.isEmpty()) {
                keywords = searchKeyword.contains("")
                        ? searchKeyword.trim().split("")
                        : new String[]{searchKeyword.trim()};
            }
            List<HashMap> actionList = dao.getChatActionsList(
                    resultSize, 50,
                    strings[53], strings[5],
                    filterChatbotId,
                    new String[]{strings[35], strings[20]},
                    keywords);

            ArrayNode actionsArray = createArray();
            for (HashMap action : actionList) {
                ObjectNode item = mapper.createObjectNode();
                item.put(strings[41],
                        (String) action.get(strings[41]));
                item.put(strings[35],
                        (String) action.get(strings[35]));
                item.put(strings[89],
                        (String) action.get(strings[89]));
                item.put(strings[86],
                        (String) action.get(strings[86]));
                item.put(strings[50],
                        (String) action.get(strings[50]));
                item.put(strings[20],
                        (String) action.get(strings[20]));
                item.put(strings[126],
                        (String) action.get(strings[126]));
                item.put(strings[123],
                        (String) action.get(strings[123]));
                item.put(strings[62],
                        (String) action.get(strings[62]));
                item.put(strings[53],
                        (String) action.get(strings[53]));
                actionsArray.add(item);
            }

            result.set(strings[127], actionsArray);
            result.put(strings[46], actionsArray.size());
            result.put(strings[94], resultSize);
            result.put(strings[118], true);

        } catch (Exception e) {
            logger.error(strings[81] + e.getMessage(), e);
            result.put(strings[118], false);
            result.put(strings[10], e.getMessage());
            result.set(strings[125], createArray());
        }

        return result;
    }

    // --------------------------------------------------------
    // Get a single chat action
    // --------------------------------------------------------

    private JsonNode getChatAction(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String name = getRequiredString(arguments, strings[41]);
            ChatActionsDAO dao = ChatActionsDAO.getInstance();
            HashMap actionMap = dao.getChatAction(name);

            if (actionMap == null || actionMap.isEmpty()) {
                result.put(strings[118], false);
                result.put(strings[10], strings[71]
                        + name);
                return result;
            }

            result.put(strings[41],
                    (String) actionMap.get(strings[41]));
            result.put(strings[35],
                    (String) actionMap.get(strings[35]));
            result.put(strings[89],
                    (String) actionMap.get(strings[89]));
            result.put(strings[23],
                    (String) actionMap.get(strings[86]));
            result.put(strings[50],
                    (String) actionMap.get(strings[50]));
            result.put(strings[20],
                    (String) actionMap.get(strings[20]));
            result.put(strings[56],
                    (String) actionMap.get(strings[33]));
            result.put(strings[114],
                    (String) actionMap.get(strings[28]));
            result.put(strings[57],
                    (String) actionMap.get(strings[126]));
            result.put(strings[44],
                    (String) actionMap.get(strings[123]));
            result.put(strings[91],
                    (String) actionMap.get(strings[91]));
            result.put(strings[122],
                    (String) actionMap.get(strings[62]));
            result.put(strings[53],
                    (String) actionMap.get(strings[53]));
            result.put(strings[135],
                    (String) actionMap.get(strings[104]));
            result.put(strings[48],
                    (String) actionMap.get(strings[124]));
            result.put(strings[118], true);

        } catch (Exception e) {
            logger.error(strings[76] + e.getMessage(), e);
            result.put(strings[118], false);
            result.put(strings[10], e.getMessage());
        }

        return result;
    }

    // --------------------------------------------------------
    // Create or replace a chat action
    // --------------------------------------------------------

    private JsonNode upsertChatAction2(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String name = getRequiredString(arguments, strings[34]);
            String chatBots = getRequiredString(arguments, strings[36]);
            String actionType = getRequiredString(arguments, strings[8]);
            String resource = getRequiredString(arguments, strings[37]);
            String keyword = getRequiredString(arguments, strings[69]);
            String matchType = getString(arguments, strings[108], strings[11]);
            String buttonDisplay = getString(arguments, strings[0], name);
            String description = getString(arguments, strings[109], "");
            int priority = getInt(arguments, strings[66], 3);
            boolean enabled = getBoolean(arguments, strings[7], true);

            // Validate action type
            String actionTypeUpper = actionType.toUpperCase();
            if (!actionTypeUpper.equals(strings[87])
                    && !actionTypeUpper.equals(strings[75])
                    && !actionTypeUpper.equals(strings[2])
                    && !actionTypeUpper.equals(strings[73])) {
                result.put(strings[43], false);
                result.put(strings[19],
                        strings[32]);
                return result;
            }

            // Validate match type
            matchType = matchType.toUpperCase();
            if (!matchType.equals(strings[3])
                    && !matchType.equals(strings[24])
                    && !matchType.equals(strings[55])) {
                matchType = strings[24];
            }

            Action action = new Action();
            action.setName(name);
            action.setChatBots(chatBots);
            action.setActionType(actionTypeUpper.toLowerCase());
            action.setResource(resource);
            action.setButtonDisplay(buttonDisplay);
            action.setDescription(description);
            action.setPriority(FeaturedResultDAO.getPriorityChar(priority));
            action.setStatus(enabled ? strings[54] : strings[83]);
            action.setMatchType(matchType.toLowerCase());

            // Set keywords based on match type
            if (matchType.equals(strings[68])) {
                action.setKeywordPhrase(keyword);
                action.setKeywords("");
                action.setKeywordExact("");
            } else if (matchType.equals(strings[26])) {
                action.setKeywordExact(keyword);
                action.setKeywords("");
                action.setKeywordPhrase("");
            } else {
                action.setKeywords(keyword);
                action.setKeywordPhrase("");
                action.setKeywordExact("");
            }

            // No date range
            action.setUseDates(false);
            action.setStartDate(0L);
            action.setExpiryDate(0L);
            action.setExpiryCount(-1);
            action.setDisplayCount(0);

            ChatActionsDAO dao = ChatActionsDAO.getInstance();
            boolean success = dao.upsertChatAction(action);

            if (success) {
                result.put(strings[118], true);
                result.put(strings[70],
                        strings[16]);
                result.put(strings[35], name);
            } else {
                result.put(strings[118], false);
                result.put(strings[10],
                        strings[111]);
            }

        } catch (Exception e) {
            logger.error(strings[84] + e.getMessage(), e);
            result.put(strings[118], false);
            result.put(strings[10], e.getMessage());
        }

        return result;
    }

    // --------------------------------------------------------
    // Partial update of an existing chat action
    // --------------------------------------------------------

    private JsonNode updateChatAction(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String name = getRequiredString(arguments, strings[41]);
            ChatActionsDAO dao = ChatActionsDAO.getInstance();

            Action action = dao.load(name);
            if (action == null) {
                result.put(strings[118], false);
                result.put(strings[10], strings[29]
                        + name);
                return result;
            }

            if (arguments.has(strings[35])
                    && !arguments.get(strings[35]).isNull()) {
                action.setName(
                        arguments.get(strings[35]).asText());
            }
            if (arguments.has(strings[89])
                    && !arguments.get(strings[89]).isNull()) {
                action.setChatBots(
                        arguments.get(strings[89]).asText());
            }
            if (arguments.has(strings[90])
                    && !arguments.get(strings[90]).isNull()) {
                action.setActionType(
                        arguments.get(strings[90]).asText().toLowerCase());
            }
            if (arguments.has(strings[50])
                    && !arguments.get(strings[50]).isNull()) {
                action.setResource(
                        arguments.get(strings[50]).asText());
            }
            if (arguments.has(strings[78])
                    && !arguments.get(strings[78]).isNull()) {
                action.setButtonDisplay(
                        arguments.get(strings[78]).asText());
            }
            if (arguments.has(strings[91])
                    && !arguments.get(strings[91]).isNull()) {
                action.setDescription(
                        arguments.get(strings[91]).asText());
            }
            if (arguments.has(strings[53])
                    && !arguments.get(strings[53]).isNull()) {
                action.setPriority(FeaturedResultDAO
                        .getPriorityChar(arguments.get(strings[53]).asInt()));
            }
            if (arguments.has(strings[107])
                    && !arguments.get(strings[107]).isNull()) {
                action.setStatus(arguments.get(strings[107]).asBoolean()
                        ? strings[102]
                        : strings[82]);
            }
            if (arguments.has(strings[88])
                    && !arguments.get(strings[88]).isNull()) {
                action.setMatchType(
                        arguments.get(strings[88]).asText().toLowerCase());
            }
            if (arguments.has(strings[20])
                    && !arguments.get(strings[20]).isNull()) {
                String keyword = arguments.get(strings[20]).asText();
                String matchType = action.getMatchType() != null
                        ? action.getMatchType().toUpperCase() : strings[24];
                if (matchType.equals(strings[68])) {
                    action.setKeywordPhrase(keyword);
                    action.setKeywords("");
                    action.setKeywordExact("");
                } else if (matchType.equals(strings[26])) {
                    action.setKeywordExact(keyword);
                    action.setKeywords("");
                    action.setKeywordPhrase("");
                } else {
                    action.setKeywords(keyword);
                    action.setKeywordPhrase("");
                    action.setKeywordExact("");
                }
            }

            boolean success = dao.upsertChatAction(action);
            if (success) {
                result.put(strings[118], true);
                result.put(strings[30],
                        strings[79]);
                result.put(strings[41], name);
            } else {
                result.put(strings[118], false);
                result.put(strings[10],
                        strings[21]);
            }

        } catch (Exception e) {
            logger.error(strings[64] + e.getMessage(), e);
            result.put(strings[118], false);
            result.put(strings[10], e.getMessage());
        }

        return result;
    }

    // --------------------------------------------------------
    // Delete a chat action
    // --------------------------------------------------------

    private JsonNode deleteChatAction2(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String name = getRequiredString(arguments, strings[41]);
            ChatActionsDAO dao = ChatActionsDAO.getInstance();
            boolean success = dao.deleteChatAction(name);

            if (success) {
                result.put(strings[118], true);
                result.put(strings[30],
                        strings[1]);
                result.put(strings[41], name);
            } else {
                result.put(strings[118], false);
                result.put(strings[10],
                        strings[72]);
            }

        } catch (Exception e) {
            logger.error(strings[103] + e.getMessage(), e);
            result.put(strings[118], false);
            result.put(strings[10], e.getMessage());
        }

        return result;
    }

    // --------------------------------------------------------
    // Enable or disable a chat action
    // --------------------------------------------------------

    private JsonNode toggleChatAction(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String name = getRequiredString(arguments, strings[41]);
            boolean enabled = getBoolean(arguments, strings[107], true);

            ChatActionsDAO dao = ChatActionsDAO.getInstance();
            Action action = dao.load(name);

            if (action == null) {
                result.put(strings[118], false);
                result.put(strings[10], strings[29]
                        + name);
                return result;
            }

            action.setStatus(enabled ? strings[102] : strings[82]);
            boolean success = dao.upsertChatAction(action);

            if (success) {
                result.put(strings[118], true);
                result.put(strings[30],
                        strings[15]
                        + (enabled ? strings[99] : strings[101])
                        + strings[49]);
                result.put(strings[41], name);
                result.put(strings[62],
                        enabled ? strings[102] : strings[82]);
            } else {
                result.put(strings[118], false);
                result.put(strings[10],
                        strings[96]);
            }

        } catch (Exception e) {
            logger.error(strings[27] + e.getMessage(), e);
            result.put(strings[118], false);
            result.put(strings[10], e.getMessage());
        }

        return result;
    }
    private static final String[] strings;
    // Decodes the string table: length-prefixed chunks, XOR-masked per position
    static {
        String[] table = new String[136];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int offset = -1;
        int seed = 98;
        boolean lastSegment = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 86;
                        break;
                    case 3:
                        mask = 78;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (seed ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastSegment) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u000f';
            offset = -1;
            seed = 86;
            lastSegment = true;
        }
        strings = table;
    }

}
