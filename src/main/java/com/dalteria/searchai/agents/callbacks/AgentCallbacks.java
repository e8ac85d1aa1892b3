/*
 * Defines the hooks that the callback registry invokes around an agent run. Every hook has an
 * empty default, so an implementation overrides only the events it needs. The registry also reads
 * getPriority, getName and isEnabled to decide the order of calls, label its log lines and skip
 * disabled callbacks.
 */
package com.dalteria.searchai.agents.callbacks;

import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.core.AgentResponse;

import java.util.Map;

public interface AgentCallbacks {

    default void onBeforeExecution(AgentExecutionContext ctx, String input) {}

    default void onAfterExecution(AgentExecutionContext ctx, AgentResponse response) {}

    /**
     * Returning false asks the registry to stop the tool call. The default allows it.
     */
    default boolean onBeforeToolCall(AgentExecutionContext ctx, String toolName, Map<String, Object> args) {
        return true;
    }

    default void onAfterToolCall(AgentExecutionContext ctx, String toolName, Object result, long durationMs) {}

    default void onToolError(AgentExecutionContext ctx, String toolName, Exception error) {}

    default void onBeforeLLMCall(AgentExecutionContext ctx, String prompt, String model) {}

    default void onAfterLLMCall(AgentExecutionContext ctx, String response, int inputTokens, int outputTokens) {}

    default void onError(AgentExecutionContext ctx, Exception error) {}

    default void onSubAgentCall(AgentExecutionContext ctx, String subAgentName, String input) {}

    default void onSubAgentComplete(AgentExecutionContext ctx, String subAgentName, AgentResponse response) {}

    default void onGuardrailTriggered(AgentExecutionContext ctx, String guardrailName,
                                      String violationType, String details) {}

    default void onCheckpoint(AgentExecutionContext ctx, String checkpointId, String reason) {}

    default void onResume(AgentExecutionContext ctx, String checkpointId) {}

    /**
     * The registry runs lower numbers first, so a value below 100 runs ahead of the callbacks that
     * keep this default.
     */
    default int getPriority() {
        return 100;
    }

    /**
     * Used as the label in the registry's error and veto log lines. Two instances of one class
     * give the same label.
     */
    default String getName() {
        return getClass().getSimpleName();
    }

    /**
     * The registry checks this only when it rebuilds its sorted list, so changes are not seen by
     * events fired before the next rebuild.
     */
    default boolean isEnabled() {
        return true;
    }
}
