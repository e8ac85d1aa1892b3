/*
 * Turns agent lifecycle hooks into AgentEvent objects and hands them to an AgentEventPublisher:
 * execution start and end, tool calls, LLM calls, sub-agent calls, guardrails and checkpoints.
 * Each hook builds its event from the context's execution id and invoker name, using either an
 * AgentEvent factory method or the event builder, and publishes it to the one publisher held in a
 * final field. Message text and data keys come from a static string table filled once when the
 * class loads. Apart from that table and the publisher, the class holds no state.
 */
package com.dalteria.searchai.agents.callbacks;

import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.core.AgentResponse;

import java.util.Map;

/**
 * Callback that publishes events to the AgentEventPublisher.
 */
public class EventPublisherCallback implements AgentCallbacks {

    /**
     * Every hook publishes through this one instance, fixed at construction.
     */
    private final AgentEventPublisher publisher;
    /**
     * Filled once by the static block below. Hooks read fixed indices from 0 to 19 to get message
     * fragments and data keys.
     */
    private static final String[] STRINGS;

    // Decodes the table of event messages and data keys.
    static {
        // Holds twenty slots; count runs on across both passes, so the second source's chunks
        // follow the first's.
        String[] decoded = new String[20];
        int count = 0;
        String[] sources = {"", ""};
        int[] firstChunkLengths = {12, 18};
        // The key in use cycles by index % 7, and each character is XORed with 41 ^ key. Applying
        // the same XOR again gives back the input.
        int[] keys = {43, 108, 52, 23, 82, 76, 17};
        for (int pass = 0; pass < sources.length; pass++) {
            String source = sources[pass];
            int sourceLength = source.length();
            int chunkLength = firstChunkLengths[pass];
            // Starts at -1 so the first increment lands on index 0. Later increments step past the
            // length character read at the end of the loop.
            int position = -1;
            while (true) {
                position++;
                char[] chars = source.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    chars[index] = (char) (chars[index] ^ (41 ^ keys[index % 7]));
                }
                // Each decoded chunk takes the next slot in table order, which is the order the
                // hooks' indices depend on.
                decoded[count++] = new String(chars).intern();
                // For a first chunk of length 12: characters 0 to 11 are decoded, position becomes
                // 12, and the character at 12 gives the next chunk's length. That next chunk then
                // starts at 13.
                if ((position += chunkLength) >= sourceLength) {
                    break;
                }
                chunkLength = source.charAt(position);
            }
        }
        STRINGS = decoded;
    }

    public EventPublisherCallback() {
        // Uses the publisher returned by AgentEventPublisher.getInstance(), so callbacks built
        // this way share it.
        this.publisher = AgentEventPublisher.getInstance();
    }

    /**
     * Lets a caller supply its own publisher, for example a separate one in tests.
     */
    public EventPublisherCallback(AgentEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public String getName() {
        return STRINGS[3];
    }

    @Override
    public int getPriority() {
        return 1000;
    }

    @Override
    public void onBeforeExecution(AgentExecutionContext context, String input) {
        publisher.publish(AgentEvent.executionStarted(
                context.getExecutionId(),
                context.getInvokerName(),
                context.getAgentUserId(),
                input
        ));
    }

    @Override
    public void onAfterExecution(AgentExecutionContext context, AgentResponse response) {
        // Only SUCCESS, FAILED and TIMEOUT publish here; any other status publishes nothing.
        // TIMEOUT is reported as EXECUTION_FAILED.
        if (response.getStatus() == AgentResponse.Status.SUCCESS) {
            publisher.publish(AgentEvent.executionCompleted(
                    context.getExecutionId(),
                    context.getInvokerName(),
                    response.getDurationMs(),
                    response.getTokensUsed()
            ));
        } else if (response.getStatus() == AgentResponse.Status.FAILED ||
                   response.getStatus() == AgentResponse.Status.TIMEOUT) {
            // Built by hand so the response's error text appears both as the error field and after
            // a table prefix in the message.
            publisher.publish(AgentEvent.builder(AgentEventType.EXECUTION_FAILED)
                    .executionId(context.getExecutionId())
                    .agentName(context.getInvokerName())
                    .errorMessage(response.getErrorMessage())
                    .message(STRINGS[17] + response.getErrorMessage())
                    .build());
        }
    }

    @Override
    public boolean onBeforeToolCall(AgentExecutionContext context, String toolName,
                                    Map<String, Object> args) {
        publisher.publish(AgentEvent.toolCalled(
                context.getExecutionId(),
                context.getInvokerName(),
                toolName,
                args
        ));
        return true; // Allow tool call to proceed
    }

    @Override
    public void onAfterToolCall(AgentExecutionContext context, String toolName,
                               Object result, long durationMs) {
        publisher.publish(AgentEvent.toolCompleted(
                context.getExecutionId(),
                context.getInvokerName(),
                toolName,
                durationMs
        ));
    }

    @Override
    public void onToolError(AgentExecutionContext context, String toolName, Exception error) {
        // The message joins a prefix, the tool name, a separator and the exception message. The
        // tool name is also stored as its own data entry, so consumers need not parse the message.
        publisher.publish(AgentEvent.builder(AgentEventType.TOOL_FAILED)
                .executionId(context.getExecutionId())
                .agentName(context.getInvokerName())
                .error(error)
                .message(STRINGS[6] + toolName + STRINGS[5] + error.getMessage())
                .addData(STRINGS[7], toolName)
                .build());
    }

    @Override
    public void onBeforeLLMCall(AgentExecutionContext context, String prompt, String model) {
        // Only the prompt's length is recorded, not its text; a null prompt records 0.
        publisher.publish(AgentEvent.builder(AgentEventType.LLM_CALL_STARTED)
                .executionId(context.getExecutionId())
                .agentName(context.getInvokerName())
                .message(STRINGS[2])
                .addData(STRINGS[8], model)
                .addData(STRINGS[4], prompt != null ? prompt.length() : 0)
                .build());
    }

    @Override
    public void onAfterLLMCall(AgentExecutionContext context, String response,
                              int inputTokens, int outputTokens) {
        // The total is the sum of the two counts: 120 input and 30 output tokens give 150.
        publisher.publish(AgentEvent.builder(AgentEventType.LLM_CALL_COMPLETED)
                .executionId(context.getExecutionId())
                .agentName(context.getInvokerName())
                .message(STRINGS[18])
                .addData(STRINGS[11], inputTokens)
                .addData(STRINGS[10], outputTokens)
                .addData(STRINGS[15], inputTokens + outputTokens)
                .build());
    }

    @Override
    public void onError(AgentExecutionContext context, Exception error) {
        // Unlike the FAILED path in onAfterExecution, this one passes the exception itself to the
        // factory method.
        publisher.publish(AgentEvent.executionFailed(
                context.getExecutionId(),
                context.getInvokerName(),
                error
        ));
    }

    @Override
    public void onSubAgentCall(AgentExecutionContext context, String subAgentName, String input) {
        publisher.publish(AgentEvent.subAgentInvoked(
                context.getExecutionId(),
                context.getInvokerName(),
                subAgentName
        ));
    }

    @Override
    public void onSubAgentComplete(AgentExecutionContext context, String subAgentName,
                                  AgentResponse response) {
        // Any status other than SUCCESS, including TIMEOUT, counts as SUB_AGENT_FAILED.
        AgentEventType eventType = response.getStatus() == AgentResponse.Status.SUCCESS
                ? AgentEventType.SUB_AGENT_COMPLETED
                : AgentEventType.SUB_AGENT_FAILED;

        // The message picks its middle fragment from the event type chosen above. The status name
        // is recorded as data, so a TIMEOUT stays distinguishable from a FAILED response.
        publisher.publish(AgentEvent.builder(eventType)
                .executionId(context.getExecutionId())
                .agentName(context.getInvokerName())
                .durationMs(response.getDurationMs())
                .message(STRINGS[16] + (eventType == AgentEventType.SUB_AGENT_COMPLETED ?
                         STRINGS[19] : STRINGS[1]) + STRINGS[9] + subAgentName)
                .addData(STRINGS[12], subAgentName)
                .addData(STRINGS[14], response.getStatus().name())
                .build());
    }
    @Override
    public void onGuardrailTriggered(AgentExecutionContext context, String guardrailName,
                                     String violationType, String details) {
        publisher.publish(AgentEvent.guardrailTriggered(
                context.getExecutionId(),
                context.getInvokerName(),
                guardrailName,
                violationType,
                details
        ));
    }

    @Override
    public void onCheckpoint(AgentExecutionContext context, String checkpointId, String reason) {
        publisher.publish(AgentEvent.checkpointCreated(
                context.getExecutionId(),
                context.getInvokerName(),
                checkpointId
        ));
    }

    @Override
    public void onResume(AgentExecutionContext context, String checkpointId) {
        // The checkpoint id goes into both the message and a data entry.
        publisher.publish(AgentEvent.builder(AgentEventType.CHECKPOINT_RESUMED)
                .executionId(context.getExecutionId())
                .agentName(context.getInvokerName())
                .message(STRINGS[13] + checkpointId)
                .addData(STRINGS[0], checkpointId)
                .build());
    }
}
