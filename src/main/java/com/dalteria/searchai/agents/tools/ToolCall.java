/*
 * Pairs a tool name with its argument map, never leaving the map null.
 */
package com.dalteria.searchai.agents.tools;

import java.util.Collections;
import java.util.Map;

class ToolCall {
    final String mcpMethod;
    final Map<String, Object> defaultArgs;

    ToolCall(String toolName, Map<String, Object> arguments) {
        this.mcpMethod = toolName;
        // A null map becomes an empty immutable map.
        this.defaultArgs = arguments != null ? arguments : Collections.emptyMap();
    }

    /**
     * Convenience constructor for a single-key string argument map.
     */
    ToolCall(String toolName, String singleArgKey, String singleArgValue) {
        this.mcpMethod = toolName;
        // Map.of rejects null values, so a non-null key with a null value throws
        // NullPointerException; a null key yields no arguments.
        this.defaultArgs = singleArgKey != null
            ? Map.of(singleArgKey, singleArgValue)
            : Collections.emptyMap();
    }
}
