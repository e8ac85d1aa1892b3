package com.dalteria.searchai.agents.a2a;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Message Content Part
 */
public class A2ATask$ContentPart implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private String content;
    private String mimeType;
    private Map<String, Object> attributes;

    public A2ATask$ContentPart() {
        this.attributes = new HashMap<>();
    }

    public A2ATask$ContentPart(String type, String content) {
        this();
        this.type = type;
        this.content = content;
    }

    // Getters and setters
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    public Map<String, Object> toMap() {
        Map<String, Object> map1 = new LinkedHashMap<>();

        map1.put(strings[0], type);
        map1.put(strings[2], content);
        if (mimeType != null) map1.put(strings[3], mimeType);
        if (!attributes.isEmpty()) map1.put(strings[1], attributes);
        return map1;
    }

    private static final String[] strings;

    // Decodes the encoded string table (two chunks, each with its own key)
    static {
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int length = data.length();
        char partLength = '\u0004';
        int index = -1;
        outer:
        while (true) {
            int key = 68;
            index++;
            String part = data.substring(index, index + partLength);
            int phase = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 63;
                            break;
                        case 1:
                            mask = 120;
                            break;
                        case 2:
                            mask = 100;
                            break;
                        case 3:
                            mask = 92;
                            break;
                        case 4:
                            mask = 95;
                            break;
                        case 5:
                            mask = 73;
                            break;
                        default:
                            mask = 84;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (phase) {
                    case 0:
                        decoded[count++] = value;
                        if ((index += partLength) < length) {
                            partLength = data.charAt(index);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((index += partLength) < length) {
                            partLength = data.charAt(index);
                            continue outer;
                        }
                        data = "";
                        length = data.length();
                        partLength = '\u0007';
                        index = -1;
                        break;
                }
                key = 126;
                index++;
                part = data.substring(index, index + partLength);
                phase = 0;
            }
        }
    }
}
