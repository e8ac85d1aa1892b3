package com.dalteria.searchai.agents.a2a;

import com.dalteria.index.SBLogger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AgentCard$AuthMethod implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private String name;

    private String description;

    private Map<String, String> config = new HashMap<>();

    private static final String[] strings;

    static {
        String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        outer:
        while (true) {
            int key = 94;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 85;
                            break;
                        case 1:
                            mask = 10;
                            break;
                        case 2:
                            mask = 8;
                            break;
                        case 3:
                            mask = 119;
                            break;
                        case 4:
                            mask = 102;
                            break;
                        case 5:
                            mask = 60;
                            break;
                        default:
                            mask = 99;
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
                        chunkLength = '\u0006';
                        position = -1;
                        break;
                }
                key = 68;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    public AgentCard$AuthMethod() {
    }

    public AgentCard$AuthMethod(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Create API Key auth method.
     *
     * @param headerName header name for the key
     * @return AuthMethod instance
     */
    public static AgentCard$AuthMethod apiKey(String headerName) {
        AgentCard$AuthMethod auth = new AgentCard$AuthMethod(strings[0], strings[6]);
        auth.description = strings[11];
        auth.config.put(strings[8], headerName);
        return auth;
    }

    /**
     * Create Bearer Token auth method.
     *
     * @return AuthMethod instance
     */
    public static AgentCard$AuthMethod bearer() {
        AgentCard$AuthMethod auth = new AgentCard$AuthMethod(strings[12], strings[10]);
        auth.description = strings[2];
        return auth;
    }

    /**
     * Create No Auth method.
     *
     * @return AuthMethod instance
     */
    public static AgentCard$AuthMethod none() {
        AgentCard$AuthMethod auth = new AgentCard$AuthMethod(strings[5], strings[1]);
        auth.description = strings[4];
        return auth;
    }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String desc) { this.description = desc; }

    public Map<String, String> getConfig() { return config; }

    public void setConfig(Map<String, String> config) { this.config = config; }

    public Map<String, Object> toMap() {
        SBLogger[] loggers = A2ATask.isLoggers();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[3], type);
        map.put(strings[9], name);
        if (loggers != null && description != null) map.put(strings[7], description);
        if (loggers != null && !config.isEmpty()) map.put(strings[13], config);
        return map;
    }
}
