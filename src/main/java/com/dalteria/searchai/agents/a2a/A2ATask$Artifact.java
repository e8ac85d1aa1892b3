package com.dalteria.searchai.agents.a2a;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Artifact
 * 
 * Represents a generated artifact from task execution
 */
public class A2ATask$Artifact implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private String mimeType;
    private String content;
    private String url;
    private long size;
    private Map<String, Object> metadata;

    public A2ATask$Artifact() {
        this.id = UUID.randomUUID().toString();
        this.metadata = new HashMap<>();
    }

    public A2ATask$Artifact(String name, String type, String content) {
        this();
        this.name = name;
        this.type = type;
        this.content = content;
    }

    // Getters and setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }

    public Map<String, Object> toMap() {
        Map<String, Object> map1 = new LinkedHashMap<>();

        map1.put(strings[3], id);
        map1.put(strings[1], name);
        map1.put(strings[7], type);
        if (mimeType != null) map1.put(strings[5], mimeType);
        if (content != null) map1.put(strings[0], content);
        if (url != null) map1.put(strings[4], url);
        if (size > 0) map1.put(strings[6], size);
        if (!metadata.isEmpty()) map1.put(strings[2], metadata);
        return map1;
    }

    private static final String[] strings;

    // Decodes the encoded string table (two chunks, each with its own key)
    static {
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int length = data.length();
        char partLength = '\u0007';
        int index = -1;
        outer:
        while (true) {
            int key = 9;
            index++;
            String part = data.substring(index, index + partLength);
            int phase = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 13;
                            break;
                        case 1:
                            mask = 115;
                            break;
                        case 2:
                            mask = 4;
                            break;
                        case 3:
                            mask = 6;
                            break;
                        case 4:
                            mask = 25;
                            break;
                        case 5:
                            mask = 14;
                            break;
                        default:
                            mask = 56;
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
                        partLength = '\u0004';
                        index = -1;
                        break;
                }
                key = 87;
                index++;
                part = data.substring(index, index + partLength);
                phase = 0;
            }
        }
    }
}
