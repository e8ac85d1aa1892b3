package com.dalteria.searchai.agents.a2a;

import com.dalteria.index.SBLogger;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AgentCard$Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String type;

    private String description;

    private boolean required;

    private Object defaultValue;

    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        outer:
        while (true) {
            int key = 70;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 63;
                            break;
                        case 1:
                            mask = 124;
                            break;
                        case 2:
                            mask = 81;
                            break;
                        case 3:
                            mask = 14;
                            break;
                        case 4:
                            mask = 97;
                            break;
                        case 5:
                            mask = 27;
                            break;
                        default:
                            mask = 78;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u000b';
                        position = -1;
                        break;
                }
                key = 32;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    public AgentCard$Parameter() {
    }

    public AgentCard$Parameter(String name, String type, String description, boolean required) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.required = required;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getDescription() { return description; }

    public void setDescription(String desc) { this.description = desc; }

    public boolean isRequired() { return required; }

    public void setRequired(boolean required) { this.required = required; }

    public Object getDefaultValue() { return defaultValue; }

    public void setDefaultValue(Object val) { this.defaultValue = val; }

    public Map<String, Object> toMap() {
        SBLogger[] loggers = A2ATask.isLoggers();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[0], name);
        map.put(strings[4], type);
        map.put(strings[3], description);
        if (loggers != null) {
            map.put(strings[2], required);
            if (defaultValue != null) map.put(strings[1], defaultValue);
        }
        return map;
    }
}
