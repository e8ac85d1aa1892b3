/*
 * Builds the tool-use section of a system prompt from OpenAI tool definitions and the tool_choice
 * value. systemBlock writes each definition as one JSON line inside a tools tag and appends the
 * fixed instructions for answering with tool_call JSON. It then adds a sentence forcing a named
 * function, or at least one call, when the choice asks for it. Serialisation goes through one
 * shared Jackson mapper, and a definition it cannot serialise aborts the whole block.
 */
package com.dalteria.searchai.inference.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * Renders OpenAI tool definitions into the system-prompt block that tells a local model how to call them: one
 * JSON schema per line inside {@code <tools>}, calls answered as {@code <tool_call>} JSON objects (the form
 * {@link NativeToolCallParser} reads back).
 */
public final class NativeToolPromptRenderer {
    private static final ObjectMapper mapper = new ObjectMapper();

    private NativeToolPromptRenderer() {
    }

    /**
     * The tool block for a system message, or {@code null} when there are no tools or {@code toolChoice} is
     * {@code "none"}. A {@code "required"} choice or a named function narrows the instruction.
     */
    public static String systemBlock(List<Map<String, Object>> tools, Object toolChoice) {
        // A null choice or "auto" still produces the block without a forcing sentence; only
        // "none", or a null or empty tool list, suppresses it.
        if (tools == null || tools.isEmpty() || "none".equals(toolChoice)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("# Tools\n\nYou may call one or more functions to assist with the user query.\n\n"
                + "You are provided with function signatures within <tools></tools> XML tags:\n<tools>\n");
        for (Map<String, Object> tool : tools) {
            // writeValueAsString emits compact JSON, so each tool stays on its own line as the
            // instructions describe.
            sb.append(toJson(tool)).append('\n');
        }
        sb.append("</tools>\n\nFor each function call, return a json object with function name and arguments within "
                + "<tool_call></tool_call> XML tags:\n<tool_call>\n{\"name\": <function-name>, \"arguments\": <args-json-object>}\n</tool_call>");
        String forced = forcedFunction(toolChoice);
        // A named function choice is checked first, so it takes precedence over "required".
        if (forced != null) {
            sb.append("\n\nYou must call the function \"").append(forced).append("\".");
        } else if ("required".equals(toolChoice)) {
            sb.append("\n\nYou must call at least one function.");
        }
        return sb.toString();
    }

    /** The function name of a {@code {"type":"function","function":{"name":...}}} choice, or null. */
    private static String forcedFunction(Object toolChoice) {
        // For example, a choice whose function object has the name "search" yields "search". The
        // type field is not checked, and string choices yield null.
        if (toolChoice instanceof Map<?, ?> choice && choice.get("function") instanceof Map<?, ?> function
                && function.get("name") != null) {
            return function.get("name").toString();
        }
        return null;
    }

    private static String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Jackson's checked failure becomes an unchecked IllegalArgumentException, so
            // systemBlock declares no checked exception.
            throw new IllegalArgumentException("Tool definition is not serialisable: " + e.getMessage(), e);
        }
    }
}
