/*
 * Declares a tool handler whose tool names, property keys and result texts all come from a string
 * table that a static initializer fills once, when the class loads and before any constructor
 * runs. The constructor passes one table entry to the base class and then registers ten tools in
 * four groups. Each tool is built by creating a schema through McpTool, adding typed properties
 * keyed by table entries, and handing that schema to registerTool. execute answers every call the
 * same way, echoing back only the tool name it was given.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.mcp.McpTool;

public class A2AHandler extends BaseToolHandler {
    /**
     * Holds the 81 decoded entries, and every name and text below is read from it by index, so
     * reordering the table changes what each index used in this class refers to.
     */
    private static final String[] STRINGS;

    // Decodes the packed string table used by this handler.
    static {
        // Sized to 81 slots because indices up to 80 are read below, and count advances by one for
        // each decoded chunk.
        String[] decoded = new String[81];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first chunk. After each chunk, the character right after it gives the next
        // chunk's length, so length characters and encoded chunks alternate in the packed text.
        char chunkLength = '\u001b';
        int offset = -1;
        outer:
        while (true) {
            // The first source is decoded with key 40 and the second with key 2, and continuing
            // outer resets this to 40 for the next chunk of the first source.
            int key = 40;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            // Stage -1 marks the first source and 0 marks the second, and it picks the switch
            // branch taken once a chunk is fully decoded.
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                // More of the second source remains, so the next length is read
                                // and control falls through to load the next chunk, still with key
                                // 2.
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                // The table is assigned only after both sources are exhausted.
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                // First source exhausted: switch to the second source, with offset
                                // reset to -1 so the increment below lands on its first chunk, and
                                // a first length of '2'.
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '2';
                                offset = -1;
                                break;
                        }
                        key = 2;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    // The mask cycles through seven values by position and is combined with the
                    // key. For example, with key 40, index 9 falls on case 2, so that character is
                    // XORed with 40 ^ 67 = 107.
                    switch (index % 7) {
                        case 0:
                            mask = 87;
                            break;
                        case 1:
                            mask = 109;
                            break;
                        case 2:
                            mask = 67;
                            break;
                        case 3:
                            mask = 121;
                            break;
                        case 4:
                            mask = 80;
                            break;
                        case 5:
                            mask = 60;
                            break;
                        default:
                            mask = 92;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public A2AHandler() {
        // The base class receives table entry 8 before any tools are registered.
        super(STRINGS[8]);
        registerTools();
    }

    /**
     * Registers the basic, search, document and status groups in that order, and each group reads
     * its entries from STRINGS on its own.
     */
    private void registerTools() {
        registerBasicTools();
        registerSearchTools();
        registerDocumentTools();
        registerStatusTools();
    }

    private void registerBasicTools() {
        ObjectNode schema = McpTool.createSchema();
        String[] strings = STRINGS;
        McpTool.addStringProperty(schema, strings[13], strings[29]);
        // Registers a tool whose schema has a single string property.
        registerTool(strings[18], strings[44], schema);

        // Entry 13 is passed to createSchema and also added as a property. The key is reused with
        // different accompanying text (entry 69 here, 29 above) because each schema is a separate
        // object.
        ObjectNode secondSchema = McpTool.createSchema(strings[13]);
        McpTool.addStringProperty(secondSchema, strings[13], strings[69]);
        McpTool.addStringProperty(secondSchema, strings[45], strings[37]);
        McpTool.addBooleanProperty(secondSchema, strings[26], strings[12]);
        registerTool(strings[32], strings[36], secondSchema);
    }

    private void registerSearchTools() {
        ObjectNode schema = McpTool.createSchema();
        String[] strings = STRINGS;
        McpTool.addBooleanProperty(schema, strings[31], strings[52]);
        registerTool(strings[74], strings[3], schema);

        // Builds the largest schema: six string, two boolean and one integer property, with two
        // entries passed to createSchema.
        ObjectNode secondSchema = McpTool.createSchema(strings[77], strings[50]);
        McpTool.addStringProperty(secondSchema, strings[16], strings[21]);
        McpTool.addStringProperty(secondSchema, strings[46], strings[34]);
        McpTool.addStringProperty(secondSchema, strings[58], strings[72]);
        McpTool.addStringProperty(secondSchema, strings[13], strings[25]);
        McpTool.addStringProperty(secondSchema, strings[6], strings[79]);
        McpTool.addStringProperty(secondSchema, strings[53], strings[41]);
        McpTool.addBooleanProperty(secondSchema, strings[65], strings[35]);
        McpTool.addBooleanProperty(secondSchema, strings[10], strings[47]);
        McpTool.addIntegerProperty(secondSchema, strings[49], strings[19]);
        registerTool(strings[4], strings[64], secondSchema);

        ObjectNode thirdSchema = McpTool.createSchema(strings[16]);
        McpTool.addStringProperty(thirdSchema, strings[16], strings[11]);
        registerTool(strings[59], strings[27], thirdSchema);
    }

    private void registerDocumentTools() {
        // The two entries for createSchema are collected in an array here instead of being passed
        // as separate arguments.
        String[] requiredFields = new String[2];
        String[] strings = STRINGS;
        requiredFields[0] = strings[24];
        requiredFields[1] = strings[73];
        ObjectNode schema = McpTool.createSchema(requiredFields);
        McpTool.addStringProperty(schema, strings[7], strings[0]);
        McpTool.addStringProperty(schema, strings[39], strings[70]);
        McpTool.addStringProperty(schema, strings[61], strings[2]);
        McpTool.addIntegerProperty(schema, strings[66], strings[54]);
        McpTool.addBooleanProperty(schema, strings[60], strings[20]);
        registerTool(strings[33], strings[67], schema);

        ObjectNode secondSchema = McpTool.createSchema(strings[76]);
        McpTool.addStringProperty(secondSchema, strings[17], strings[23]);
        registerTool(strings[75], strings[5], secondSchema);

        ObjectNode thirdSchema = McpTool.createSchema(strings[17]);
        McpTool.addStringProperty(thirdSchema, strings[17], strings[71]);
        registerTool(strings[22], strings[30], thirdSchema);

        // Three entries are passed to createSchema, each is also added below as a string property,
        // and a fourth property follows.
        ObjectNode fourthSchema = McpTool.createSchema(strings[16], strings[7], strings[39]);
        McpTool.addStringProperty(fourthSchema, strings[16], strings[38]);
        McpTool.addStringProperty(fourthSchema, strings[7], strings[80]);
        McpTool.addStringProperty(fourthSchema, strings[39], strings[14]);
        McpTool.addStringProperty(fourthSchema, strings[78], strings[48]);
        registerTool(strings[68], strings[40], fourthSchema);
    }

    private void registerStatusTools() {
        ObjectNode schema = McpTool.createSchema();
        String[] strings = STRINGS;
        // Builds the only status tool, whose schema has two boolean properties.
        McpTool.addBooleanProperty(schema, strings[51], strings[57]);
        McpTool.addBooleanProperty(schema, strings[9], strings[56]);
        registerTool(strings[1], strings[55], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode input) throws Exception {
        // Neither input nor toolName is looked up, so every call gets the same fields apart from
        // the echoed tool name.
        ObjectNode result = createResult();
        String[] strings = STRINGS;
        // This boolean field is false on every call.
        result.put(strings[63], false);
        result.put(strings[28], strings[42]);
        result.put(strings[43], toolName);
        result.put(strings[15], strings[62]);
        return result;
    }
}
