package com.dalteria.searchai.agents.a2a;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Message in agent communication
 */
public class A2ATask$Message implements Serializable {
    private static final long serialVersionUID = 1L;

    private String role;
    private List<A2ATask$ContentPart> parts;
    private Map<String, Object> metadata;

    public A2ATask$Message() {
        this.parts = new ArrayList<>();
        this.metadata = new HashMap<>();
    }

    public A2ATask$Message(String role, String text) {
        this();
        this.role = role;
        this.parts.add(new A2ATask$ContentPart(strings[4], text));
    }

    public static A2ATask$Message user(String text) {
        return new A2ATask$Message(strings[3], text);
    }

    public static A2ATask$Message agent(String text) {
        return new A2ATask$Message(strings[2], text);
    }

    public String getText() {
        return parts.stream()
            .filter(p -> strings[1].equals(p.getType()))
            .map(A2ATask$ContentPart::getContent)
            .findFirst()
            .orElse(null);
    }

    public void addTextPart(String text) {
        this.parts.add(new A2ATask$ContentPart(strings[1], text));
    }

    public void addDataPart(String mimeType, String data) {
        A2ATask$ContentPart part = new A2ATask$ContentPart(strings[0], data);
        part.setMimeType(mimeType);
        this.parts.add(part);
    }

    // Getters and setters
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public List<A2ATask$ContentPart> getParts() { return parts; }
    public void setParts(List<A2ATask$ContentPart> parts) { this.parts = parts; }
    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }

    public Map<String, Object> toMap() {
        Map<String, Object> map1 = new LinkedHashMap<>();

        map1.put(strings[5], role);
        map1.put(strings[6], parts.stream()
            .map(A2ATask$ContentPart::toMap)
            .toList());
        if (!metadata.isEmpty()) map1.put(strings[7], metadata);
        return map1;
    }

    private static final String[] strings;

    // Decodes the encoded string table (two chunks, each with its own key)
    static {
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int length = data.length();
        char partLength = '\u0004';
        int index = -1;
        outer:
        while (true) {
            int key = 112;
            index++;
            String part = data.substring(index, index + partLength);
            int phase = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 14;
                            break;
                        case 1:
                            mask = 57;
                            break;
                        case 2:
                            mask = 93;
                            break;
                        case 3:
                            mask = 106;
                            break;
                        case 4:
                            mask = 81;
                            break;
                        case 5:
                            mask = 15;
                            break;
                        default:
                            mask = 39;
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
                        partLength = '\u0005';
                        index = -1;
                        break;
                }
                key = 27;
                index++;
                part = data.substring(index, index + partLength);
                phase = 0;
            }
        }
    }
}
