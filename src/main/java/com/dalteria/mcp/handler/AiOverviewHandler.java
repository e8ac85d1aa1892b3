package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.mcp.McpTool;
import com.dalteria.searchai.search.AIOverviewRequest;
import com.dalteria.searchai.search.AIOverviewResponse;
import com.dalteria.searchai.search.AIOverviewService;

import java.util.List;

/**
 * MCP tool handler for AI Overview generation.
 */
public class AiOverviewHandler extends BaseToolHandler {

    public AiOverviewHandler() {
        super(STRINGS[35]);
        defineSchema();
    }

    private void defineSchema() {
        ObjectNode schema = McpTool.createSchema(STRINGS[14]);
        McpTool.addStringProperty(schema, STRINGS[34],
                STRINGS[24]);
        McpTool.addArrayProperty(schema, STRINGS[23],
                STRINGS[29], STRINGS[0]);
        McpTool.addStringProperty(schema, STRINGS[7],
                STRINGS[31]);
        McpTool.addIntegerProperty(schema, STRINGS[13],
                STRINGS[5]);
        McpTool.addIntegerProperty(schema, STRINGS[40],
                STRINGS[38]);
        McpTool.addNumberProperty(schema, STRINGS[2],
                STRINGS[12]);
        McpTool.addBooleanProperty(schema, STRINGS[44],
                STRINGS[19]);
        McpTool.addBooleanProperty(schema, STRINGS[18],
                STRINGS[16]);
        McpTool.addBooleanProperty(schema, STRINGS[41],
                STRINGS[39]);
        McpTool.addBooleanProperty(schema, STRINGS[26],
                STRINGS[36]);
        McpTool.addBooleanProperty(schema, STRINGS[9],
                STRINGS[27]);
        McpTool.addStringProperty(schema, STRINGS[37],
                STRINGS[25]);
        registerTool(
                STRINGS[22],
                STRINGS[32],
                schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (STRINGS[1].equals(toolName)) {
            return generateOverview(arguments);
        }

        return errorResult(STRINGS[33] + toolName);
    }

    private JsonNode generateOverview(JsonNode args) {
        try {
            String query = getRequiredString(args, STRINGS[34]);

            AIOverviewRequest request = new AIOverviewRequest();
            request.setQuery(query);

            // Collections
            List<String> cnames = getStringList(args, STRINGS[8]);
            if (cnames != null && !cnames.isEmpty()) {
                request.setCname(cnames);
            }

            // Search type
            String searchType = getString(args, STRINGS[6], STRINGS[4]);
            request.setSearchType(searchType);

            // Passages
            int passages = getInt(args, STRINGS[17], 0);
            if (passages > 0) {
                request.setPassages(passages);
            }

            // Max words
            int maxWords = getInt(args, STRINGS[15], 0);
            if (maxWords > 0) {
                request.setMaxWords(maxWords);
            }

            // Vector weight
            if (args.has(STRINGS[10]) && !args.get(STRINGS[10]).isNull()) {
                request.setVectorWeight(args.get(STRINGS[10]).asDouble());
            }

            // Output options
            request.setIncludeCitations(getBoolean(args, STRINGS[42], true));
            request.setIncludeChunks(getBoolean(args, STRINGS[21], false));
            request.setIncludeKgContext(getBoolean(args, STRINGS[28], false));
            request.setIncludeNextSteps(getBoolean(args, STRINGS[3], false));
            request.setUseThinking(getBoolean(args, STRINGS[11], false));

            // Prompt task
            String promptTask = getString(args, STRINGS[43], null);
            if (promptTask != null && !promptTask.isBlank()) {
                request.setPromptTask(promptTask);
            }

            // Call service directly
            AIOverviewService service = new AIOverviewService();
            AIOverviewResponse response = service.generateOverviewForMcp(request);

            return mapper.valueToTree(response);
        } catch (IllegalArgumentException e) {
            return errorResult(e.getMessage());
        } catch (IllegalStateException e) {
            return errorResult(e.getMessage());
        } catch (Exception e) {
            logger.error(STRINGS[30] + e.getMessage(), e);
            return errorResult(STRINGS[20] + e.getMessage());
        }
    }

    private static final String[] STRINGS;

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    static {
        String[] table = new String[45];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 109;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 109;
                        break;
                    case 5:
                        mask = 64;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u000b';
            position = -1;
            key = 22;
            secondBlock = true;
        }
        STRINGS = table;
    }

}
