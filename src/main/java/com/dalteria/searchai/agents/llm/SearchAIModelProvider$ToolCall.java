package com.dalteria.searchai.agents.llm;

import java.util.Map;

/**
 * Represents a tool call returned by the model.
 */
public class SearchAIModelProvider$ToolCall {

    private static final int[] MASK = {54, 70, 77, 2, 49, 91, 80};

    private static final String[] STRINGS = unpackStrings();

    private String id;

    private String name;

    private Map<String, Object> arguments;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(final Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return STRINGS[1] + name
				+ STRINGS[0]
				+ id
				+ STRINGS[2];
    }

    // Decodes the string table from a length-prefixed, XOR-masked block
    private static String[] unpackStrings() {
        final String block = "";
        final String[] strings = new String[3];
        int index = 0;
        int length = 7;
        int position = 0;
        while (true) {
            final char[] chars = block.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (29 ^ MASK[i % 7]));
            }
            strings[index++] = new String(chars).intern();
            position += length;
            if (position >= block.length()) {
                return strings;
            }
            length = block.charAt(position);
            position++;
        }
    }

}
