/*
 * Holds parsed tool calls plus the leftover text. While the shared flags array is set, a null list
 * becomes an empty list and null text becomes an empty string.
 */
package com.dalteria.searchai.inference.api;

import java.util.Collections;
import java.util.List;

/** Tool calls and remaining text content parsed from model output. */
public final class NativeParsedOutput {
    private final List<NativeToolCall> toolCalls;
    private final String content;

    public NativeParsedOutput(List<NativeToolCall> toolCalls, String content) {
        int[] flags = NativeOpenAISseWriter.getFlags();
        this.toolCalls = toolCalls == null && flags != null ? Collections.emptyList() : toolCalls;
        this.content = content == null && flags != null ? "" : content;
    }

    public List<NativeToolCall> toolCalls() { return toolCalls; }
    public String content() { return content; }
    public boolean hasToolCalls() {
        int[] flags = NativeOpenAISseWriter.getFlags();
        // With flags set, this reports whether any call is present. With null flags the test is
        // inverted and returns true for an empty list.
        return flags != null ? !toolCalls.isEmpty() : toolCalls.isEmpty();
    }
}
