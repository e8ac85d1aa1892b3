/*
 * An immutable tool call with an id, a name and an argument map, which argumentsJson turns into
 * the JSON string used on the wire. If serialization fails, it returns a fallback string decoded
 * at class load instead. While the shared flags are set, a null argument map is replaced by an
 * empty one.
 */
package com.dalteria.searchai.inference.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

public final class NativeToolCall {
    private final String callId;
    private final String toolName;
    private final Map<String, Object> argumentsMap;

    private static final ObjectMapper mapper;
    private static final String fallbackArgumentsJson;

    // Decodes the fallback string returned when serialization fails.
    static {
        // Each character is XORed with a fixed key combined with a mask that cycles every seven
        // positions.
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 16;
                    break;
                case 4:
                    mask = 58;
                    break;
                case 5:
                    mask = 24;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[j] = (char) (chars[j] ^ (84 ^ mask));
        }
        fallbackArgumentsJson = new String(chars).intern();
        mapper = new ObjectMapper();
    }

    public NativeToolCall(String callId, String toolName, Map<String, Object> argumentsMap) {
        int[] flags = NativeOpenAISseWriter.getFlags();
        this.callId = callId;
        this.toolName = toolName;
        this.argumentsMap = argumentsMap == null && flags != null ? Collections.emptyMap() : argumentsMap;
    }

    public String id() { return callId; }
    public String name() { return toolName; }
    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, Object> arguments() { return argumentsMap; }

    /** Re-serialize {@code argumentsMap} as the JSON string OpenAI carries on the wire. */
    public String argumentsJson() {
        // Any exception from Jackson, such as one raised by a value it cannot serialize, yields
        // the fixed fallback instead of propagating.
        try {
            return mapper.writeValueAsString(argumentsMap);
        } catch (Exception e) {
            return fallbackArgumentsJson;
        }
    }
}
