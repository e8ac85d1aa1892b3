/*
 * Exposes image-based product search as an MCP tool that reads tool arguments, builds a visual
 * search request and returns the service result as JSON. At construction the handler registers one
 * tool with a schema of six properties. Every name, key and message comes from a static string
 * table decoded when the class loads, so that table must be built before the constructor or
 * execute runs. execute checks the tool name and catalogue availability, reads the arguments, runs
 * a fresh VisualSearchHandler and converts its result with the shared mapper.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.visualsearch.VisualSearchHandler;
import com.dalteria.ecommerce.visualsearch.VisualSearchRequest;
import com.dalteria.mcp.McpTool;

/**
 * MCP tool handler for visual search — find similar products from an image.
 *
 * <p>Wraps {@link VisualSearchHandler} and exposes it as an MCP tool.
 * Accepts either a base64-encoded image or an image URL; one of the two must
 * be provided.</p>
 */
public class VisualSearchMcpHandler extends BaseToolHandler {

    /**
     * The static table is filled during class loading, so strings[0] is already set when it is
     * passed to the base constructor.
     */
    public VisualSearchMcpHandler() {
        super(strings[0]);
        buildSchema();
    }

    /**
     * Two property names are marked required, then five string properties and one integer property
     * are added before the tool is registered.
     */
    private void buildSchema() {
        ObjectNode schema =
                McpTool.createSchema(new String[]{strings[10], strings[13]});

        McpTool.addStringProperty(schema, strings[6], strings[3]);
        McpTool.addStringProperty(schema, strings[7], strings[8]);
        McpTool.addStringProperty(schema, strings[16], strings[18]);
        McpTool.addStringProperty(schema, strings[11], strings[24]);
        McpTool.addIntegerProperty(schema, strings[19], strings[15]);
        McpTool.addStringProperty(schema, strings[9], strings[20]);

        registerTool(strings[1], strings[23], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        // A non-zero flow state skips the availability and image checks.
        boolean goodState = BaseToolHandler.flowState() == 0;
        // The tool name must equal the table entry exactly, so case or whitespace differences
        // fail.
        boolean available = strings[17].equals(toolName);
        if (goodState) {
            if (!available) {
                return errorResult(strings[4] + toolName);
            }
            // Once the name has matched, availability becomes whether the product catalogue can be
            // used, so a matching name can still lead to the error below.
            available = ProductKGConfig.isAvailable();
        }
        if (!available) {
            return errorResult(strings[22]);
        }

        String imageBase64 = getString(arguments, strings[12], null);
        String imageUrl = getString(arguments, strings[5], null);
        // Collection and mode are required, while the image fields may be absent and default to
        // null.
        String collection = getRequiredString(arguments, strings[16]);
        String mode = getRequiredString(arguments, strings[11]);
        // Falls back to 10 results when no limit is given.
        int limit = getInt(arguments, strings[14], 10);

        String occasion;
        if (!goodState) {
            occasion = imageBase64;
        } else {
            // Rejects the call only when both image sources are null or blank; one non-blank
            // source is enough.
            if ((imageBase64 == null || imageBase64.isBlank())
                    && (imageUrl == null || imageUrl.isBlank())) {
                return errorResult(strings[2]);
            }
            occasion = getString(arguments, strings[21], null);
        }

        VisualSearchRequest request = new VisualSearchRequest();
        request.setImageBase64(imageBase64);
        request.setImageUrl(imageUrl);
        request.setCollection(collection);
        request.setMode(mode);
        request.setLimit(limit);
        request.setOccasion(occasion);

        VisualSearchHandler handler = new VisualSearchHandler();
        // A new service handler is created for each call, so no state carries over between
        // requests.
        Object svcResult = handler.processRequest(request);
        // Jackson turns the returned object into a JSON tree for the MCP response.
        return mapper.valueToTree(svcResult);
    }

    private static final String[] strings;

    static {
        // Strings are stored as length-prefixed chunks, each XOR-decoded with a key and a 7-entry mask.
        String[] decoded = new String[25];
        // count is the next free slot in decoded, which has room for 25 entries.
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0010';
        int position = -1;
        int key = 39;
        boolean lastPart = false;
        while (true) {
            // Steps past the length character so the chunk starts just after it.
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 49;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                // Each character is XORed with key ^ mask; for example j = 8 gives 8 % 7 = 1, mask
                // 66, and with key 39 the XOR value is 39 ^ 66 = 101.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Moves to the character right after the chunk, which holds the length of the next
            // chunk.
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // After the first source runs out, decoding restarts on a second source with key 55
            // and an opening chunk length of 0x20d, and stops after that source.
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u020d';
            position = -1;
            key = 55;
            lastPart = true;
        }
        // Published only after the loop finishes, so the array is complete before any constructor
        // or execute call can use it.
        strings = decoded;
    }
}
