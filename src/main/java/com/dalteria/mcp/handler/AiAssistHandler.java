/*
 * Exposes AI Assist as a single tool: the constructor registers one schema, and execute sends
 * calls to executeAction, which picks one of six operations by the action argument. Two operations
 * prepend text to user input and send it to the shared LLMService singleton, using the text model
 * from SearchAIManager. Four read or change the stored prompts through LLMPromptManager and
 * ConfigFile. Every key, label and message comes from the static string table, which must be
 * filled before the constructor runs. Each operation catches its own exceptions and reports them
 * as a false flag plus the exception message.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.ConfigFile;
import com.dalteria.mcp.McpTool;
import com.dalteria.searchai.chatbot.LLMPromptManager;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Handler for AI Assist tools: prompt-based answers, text generation
 * and management of the AI Assist prompts.
 */
public class AiAssistHandler extends BaseToolHandler {

    /**
     * The five prompt names that listPrompts always queries and then joins into one result field;
     * all five come from the table.
     */
    private static final String[] promptKeys;
    private static final String[] strings;

    // Decodes the string table: two encoded blocks of length-prefixed chunks, each with its own key.
    static {
        // The table has 90 slots, and count is the next free one, so the blocks together must
        // yield at most 90 chunks.
        String[] decoded = new String[90];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 8;
        // pos starts at -1 because the loop increments it before each read; the first chunk then
        // spans positions 0 to 7, its length character sits at 8 and the next chunk begins at 9.
        int pos = -1;
        int key = 54;
        boolean secondBlock = false;
        while (true) {
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles with the character's position in the chunk modulo 7, so
                // positions 0 and 7 share a mask; it is combined with the block key, which differs
                // between the two blocks.
                switch (k % 7) {
                    case 0:
                        mask = 125;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 55;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning makes every equal table entry the same String instance.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // After a chunk, the character at pos holds the next chunk's length; when no
            // characters remain, the current block is finished.
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // The second pass reuses the loop with its own data, initial chunk length and key;
            // after it ends, the loop exits.
            secondBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = 9;
            pos = -1;
            key = 16;
        }
        strings = decoded;
        // Built only after the table is assigned, since it indexes into it.
        promptKeys = new String[]{strings[84], strings[45], strings[68], strings[78], strings[10]};
    }

    public AiAssistHandler() {
        // Relies on the static block having run, because both the name passed to the base class
        // and the schema entries come from the table.
        super(strings[21]);
        defineTool();
    }

    private void defineTool() {
        // Only the first property is required; all the others, including the object property that
        // setPrompts reads, are optional in the schema.
        ObjectNode schema = McpTool.createSchema(new String[]{strings[35]});
        McpTool.addStringProperty(schema, strings[35], strings[43]);
        McpTool.addStringProperty(schema, strings[85], strings[2]);
        McpTool.addStringProperty(schema, strings[16], strings[63]);
        McpTool.addStringProperty(schema, strings[64], strings[37]);
        McpTool.addStringProperty(schema, strings[32], strings[52]);
        McpTool.addStringProperty(schema, strings[15], strings[38]);
        McpTool.addObjectProperty(schema, strings[89], strings[81]);
        McpTool.addStringProperty(schema, strings[65], strings[60]);

        registerTool(strings[34], strings[22], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (toolName.equals(strings[19])) {
            return executeAction(arguments);
        }
        // Any other tool name returns an error result that includes the given name, rather than
        // throwing.
        return errorResult(strings[11] + toolName);
    }

    private JsonNode executeAction(JsonNode args) throws Exception {
        // Reading the action is outside any try, so a failure here reaches the caller of execute
        // rather than becoming an error result.
        String action = getRequiredString(args, strings[3]);

        if (action.equals(strings[39])) {
            return generateAnswer(args);
        } else if (action.equals(strings[20])) {
            return listPrompts(args);
        } else if (action.equals(strings[42])) {
            return generateText(args);
        } else if (action.equals(strings[9])) {
            return setPrompts(args);
        } else if (action.equals(strings[33])) {
            return revertPrompt(args);
        } else if (action.equals(strings[30])) {
            return clearPrompts(args);
        } else {
            return errorResult(strings[25] + action);
        }
    }

    private JsonNode generateAnswer(JsonNode args) {
        ObjectNode result = createResult();
        try {
            // The type is lowercased before both the stored lookup and the built-in fallback, so
            // both match lowercase names only.
            String promptType = getRequiredString(args, strings[88]).toLowerCase();
            String question = getRequiredString(args, strings[82]);

            String aiAssistPrompt = SearchAIManager.getSearchAIAssistPrompt(promptType);
            // A stored prompt that is null or only whitespace is treated as missing, and the
            // built-in default is used instead.
            if (aiAssistPrompt == null || aiAssistPrompt.trim().isEmpty()) {
                aiAssistPrompt = getDefaultPrompt(promptType);
            }
            // Only types unknown to getDefaultPrompt reach this branch; the error names the type
            // twice.
            if (aiAssistPrompt == null) {
                result.put(strings[28], false);
                result.put(strings[40], strings[7] + promptType + strings[26] + promptType);
                return result;
            }

            LLMService llmService = LLMService.getInstance();
            String chatModel = SearchAIManager.getSearchAIAssistTextModel();

            Map<String, Object> model = new HashMap<>();
            model.put(strings[74], chatModel);
            // The request text is the prompt, then a fixed separator, then the question, in that
            // order.
            model.put(strings[12], aiAssistPrompt + strings[83] + question);

            logger.info(strings[71] + promptType);
            String aiResponse = llmService.generate(model, false).getContent();

            result.put(strings[28], true);
            result.put(strings[35], promptType);
            // A null response becomes an empty string, and other responses are trimmed.
            result.put(strings[62], aiResponse != null ? aiResponse.trim() : "");
        } catch (Exception e) {
            logger.error(strings[29] + e.getMessage(), e);
            result.put(strings[28], false);
            result.put(strings[40], e.getMessage());
        }
        return result;
    }

    private JsonNode listPrompts(JsonNode args) {
        ObjectNode result = createResult();
        try {
            LLMPromptManager promptManager = LLMPromptManager.getInstance();
            ObjectNode prompts = mapper.createObjectNode();

            for (String key : promptKeys) {
                // Each of the five keys is looked up with defaults and stored under a fixed prefix
                // plus the key; a null prompt is stored as an empty string.
                String prompt = promptManager.getSearchAIAssistPromptWithDefaults(key);
                prompts.put(strings[4] + key, prompt != null ? prompt : "");
            }

            Properties overrides = ConfigFile.getSearchAIAssistPrompts();
            for (String key : overrides.stringPropertyNames()) {
                // An override is added under its own name unless an entry with exactly that name
                // is already present.
                if (!prompts.has(key)) {
                    prompts.put(key, overrides.getProperty(key));
                }
            }

            result.put(strings[28], true);
            result.set(strings[13], prompts);
            result.put(strings[58], String.join(strings[59], promptKeys));
        } catch (Exception e) {
            logger.error(strings[67] + e.getMessage(), e);
            result.put(strings[28], false);
            result.put(strings[40], e.getMessage());
        }
        return result;
    }

    private JsonNode generateText(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String prompt = getRequiredString(args, strings[32]);
            String context = getString(args, strings[23], "");

            LLMService llmService = LLMService.getInstance();
            String chatModel = SearchAIManager.getSearchAIAssistTextModel();

            String finalPrompt = prompt;
            // Context is used only when it is non-blank; for example, a context of two spaces
            // leaves finalPrompt equal to the bare prompt.
            if (context != null && !context.trim().isEmpty()) {
                finalPrompt = strings[18] + context + strings[61] + prompt;
            }

            Map<String, Object> model = new HashMap<>();
            model.put(strings[56], chatModel);
            model.put(strings[47], finalPrompt);

            logger.info(strings[57]);
            String aiResponse = llmService.generate(model, false).getContent();

            result.put(strings[28], true);
            // The result echoes the caller's prompt, not the context-wrapped text that was sent.
            result.put(strings[32], prompt);
            result.put(strings[0], aiResponse != null ? aiResponse.trim() : "");
        } catch (Exception e) {
            logger.error(strings[48] + e.getMessage(), e);
            result.put(strings[28], false);
            result.put(strings[40], e.getMessage());
        }
        return result;
    }

    private JsonNode setPrompts(JsonNode args) {
        ObjectNode result = createResult();
        try {
            JsonNode prompts = args.get(strings[89]);
            // A missing or non-object prompts argument gives an error result without writing
            // anything.
            if (prompts == null || !prompts.isObject()) {
                result.put(strings[28], false);
                result.put(strings[40], strings[66]);
                return result;
            }

            int count = 0;
            ArrayNode updated = createArray();
            Iterator<String> keys = prompts.fieldNames();
            while (keys.hasNext()) {
                String key = keys.next();
                // asText turns non-text values into their text form; blank values are skipped and
                // not counted. For example, {a:"x", b:" "} writes only a, so count is 1 and
                // updated is [a].
                String value = prompts.get(key).asText();
                if (value != null && !value.trim().isEmpty()) {
                    ConfigFile.setSearchAIAssistPrompt(key, value);
                    updated.add(key);
                    count++;
                }
            }

            result.put(strings[28], true);
            result.put(strings[79], count);
            result.set(strings[1], updated);
            result.put(strings[32], strings[73]);
        } catch (Exception e) {
            logger.error(strings[72] + e.getMessage(), e);
            result.put(strings[28], false);
            result.put(strings[40], e.getMessage());
        }
        return result;
    }

    private JsonNode revertPrompt(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String promptKey = getRequiredString(args, strings[8]);
            // The key is required, and the revert itself is delegated to ConfigFile; the result
            // always reports the key as reverted when no exception occurs.
            ConfigFile.revertSearchAIAssistPrompt(promptKey);

            result.put(strings[28], true);
            result.put(strings[51], promptKey);
            result.put(strings[77], true);
            result.put(strings[32], strings[76] + promptKey + strings[31]);
        } catch (Exception e) {
            logger.error(strings[70] + e.getMessage(), e);
            result.put(strings[28], false);
            result.put(strings[40], e.getMessage());
        }
        return result;
    }

    private JsonNode clearPrompts(JsonNode args) {
        ObjectNode result = createResult();
        try {
            // All stored overrides are cleared in one call; this result uses different keys for
            // its flag and error message than the other operations.
            ConfigFile.clearSearchAIAssistPrompts();
            result.put(strings[54], true);
            result.put(strings[27], true);
            result.put(strings[36], strings[49]);
        } catch (Exception e) {
            logger.error(strings[55] + e.getMessage(), e);
            result.put(strings[28], false);
            result.put(strings[53], e.getMessage());
        }
        return result;
    }

    /**
     * Maps seven prompt types to built-in prompt text; any other type yields null, which
     * generateAnswer reports as an error.
     */
    private String getDefaultPrompt(String promptType) {
        if (promptType.equals(strings[86])) {
            return strings[41];
        } else if (promptType.equals(strings[24])) {
            return strings[69];
        } else if (promptType.equals(strings[17])) {
            return strings[14];
        } else if (promptType.equals(strings[46])) {
            return strings[44];
        } else if (promptType.equals(strings[87])) {
            return strings[80];
        } else if (promptType.equals(strings[6])) {
            return strings[50];
        } else if (promptType.equals(strings[5])) {
            return strings[75];
        } else {
            return null;
        }
    }
}
