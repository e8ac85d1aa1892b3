package com.dalteria.searchai.agents.a2a;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error information for failed tasks
 */
public class A2ATask$ErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private String message;
    private String type;
    private Map<String, Object> details;

    public A2ATask$ErrorInfo() {
        this.details = new HashMap<>();
    }

    public A2ATask$ErrorInfo(String code, String message) {
        this();
        this.code = code;
        this.message = message;
    }

    public static A2ATask$ErrorInfo from(Exception e) {
        A2ATask$ErrorInfo error = new A2ATask$ErrorInfo();
        error.code = strings[2];
        error.message = e.getMessage();
        error.type = e.getClass().getName();
        return error;
    }

    // Getters and setters
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Map<String, Object> getDetails() { return details; }
    public void setDetails(Map<String, Object> details) { this.details = details; }

    public Map<String, Object> toMap() {

        Map<String, Object> map1;
        map1 = new LinkedHashMap<>();

        map1.put(strings[4], code);
        map1.put(strings[3], message);
        if (type != null) map1.put(strings[1], type);
        if (!details.isEmpty()) map1.put(strings[0], details);
        return map1;
    }

    private static final String[] strings;

    // Decodes the encoded string table (two chunks, each with its own key)
    static {
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int length = data.length();
        char partLength = '\u0007';
        int index = -1;
        outer:
        while (true) {
            int key = 102;
            index++;
            String part = data.substring(index, index + partLength);
            int phase = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 2;
                            break;
                        case 1:
                            mask = 122;
                            break;
                        case 2:
                            mask = 46;
                            break;
                        case 3:
                            mask = 44;
                            break;
                        case 4:
                            mask = 65;
                            break;
                        case 5:
                            mask = 44;
                            break;
                        default:
                            mask = 58;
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
                key = 88;
                index++;
                part = data.substring(index, index + partLength);
                phase = 0;
            }
        }
    }
}
