package com.dalteria.searchai.agents.safety;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentModerator$ContentFlag {
    private final ContentModerator$ContentCategory category;
    private final ContentModerator$Severity severity;
    private final String description;
    private final int position;
    private static final String[] strings;

    static {
        // Encoded string table, stored as one length-prefixed block
        String[] decoded = new String[3];
        decodeStrings(decoded, "", 11, 38);
        strings = decoded;
    }

    public ContentModerator$ContentFlag(ContentModerator$ContentCategory category, ContentModerator$Severity severity, String description, int position) {
        this.category = category;
        this.severity = severity;
        this.description = description;
        this.position = position;
    }

    public ContentModerator$ContentCategory getCategory() {
        return this.category;
    }

    public ContentModerator$Severity getSeverity() {
        return this.severity;
    }

    public String getDescription() {
        return this.description;
    }

    public int getPosition() {
        return this.position;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[2], this.category.name());
        map.put(strings[1], this.severity.name());
        map.put(strings[0], this.description);
        return map;
    }

    /**
     * Decodes length-prefixed chunks of the given data into the target array.
     */
    private static void decodeStrings(String[] target, String data, int firstLength, int seed) {
        int index = 0;
        int position = -1;
        int length = firstLength;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (seed ^ cipherKey(k % 7)));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return;
            }
            length = data.charAt(position);
        }
    }

    private static int cipherKey(int slot) {
        switch (slot) {
            case 0:
                return 120;
            case 1:
                return 26;
            case 2:
                return 55;
            case 3:
                return 106;
            case 4:
                return 119;
            case 5:
                return 34;
            default:
                return 3;
        }
    }
}
