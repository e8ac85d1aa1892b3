package com.dalteria.searchai.agents.tools;

import java.util.Collections;
import java.util.Map;

class ToolCall {
    final String toolName;
    final Map<String, Object> arguments;

    ToolCall(String toolName, Map<String, Object> arguments) {
        this.toolName = toolName;
        this.arguments = arguments != null ? arguments : Collections.emptyMap();
    }

    /**
     * Convenience constructor for a single-key string argument map.
     */
    ToolCall(String toolName, String singleArgKey, String singleArgValue) {
        this.toolName = toolName;
        this.arguments = singleArgKey != null
            ? Map.of(singleArgKey, singleArgValue)
            : Collections.emptyMap();
    }
}
