package com.dalteria.searchai.agents.callbacks;

import java.io.Serializable;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Event dispatched during agent execution.
 *
 * <p>Events represent discrete occurrences during agent execution, such as:</p>
 * <ul>
 *   <li>Tool calls and completions</li>
 *   <li>Triggered guardrails</li>
 *   <li>Checkpoints</li>
 *   <li>Sub-agent delegation</li>
 *   <li>Exceeded thresholds</li>
 *   <li>Execution lifecycle (start, complete, fail)</li>
 * </ul>
 *
 * <p>Usage:</p>
 * <pre>
 * // Using builder
 * AgentEvent event = AgentEvent.builder()
 *     .type(AgentEventType.TOOL_CALLED)
 *     .executionId("exec-123")
 *     .agentName("myAgent")
 *     .message("Tool called: search")
 *     .addData("toolName", "search")
 *     .build();
 *
 * // Using factory methods
 * AgentEvent event = AgentEvent.executionStarted("exec-123", "myAgent", "user1", "What is Java?");
 * </pre>
 *
 * @see AgentEventType
 */
public class AgentEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Unique event ID */
    private final String eventId;

    /** Event type */
    private final AgentEventType type;

    /** Event timestamp */
    private final Instant timestamp;

    /** Execution ID this event belongs to */
    private final String executionId;

    /** Agent name that generated this event */
    private final String agentName;

    /** User ID associated with the execution */
    private final String userId;

    /** Session ID associated with the execution */
    private final String sessionId;

    /** Human-readable message */
    private final String message;

    /** Event severity */
    private final AgentEventType.Severity severity;

    /** Additional data payload */
    private final Map<String, Object> data;

    /** Source component that generated the event */
    private final String source;

    /** Duration in milliseconds (for timing events) */
    private final Long durationMs;

    /** Error message if applicable */
    private final String errorMessage;

    /** Error class name if applicable */
    private final String errorClass;

    /** Encoded string table, decoded once at class load. */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[57];
        int count = 0;
        String[] blocks = {"", ""};
        int[] firstLengths = {'\u0002', '\t'};
        int[] blockKeys = {124, 117};
        int[] mask = {24, 23, 60, 12, 42, 90, 81};
        for (int block = 0; block < blocks.length; block++) {
            String encoded = blocks[block];
            int position = 0;
            int length = firstLengths[block];
            while (true) {
                char[] chars = encoded.substring(position, position + length).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    chars[index] = (char) (chars[index] ^ (blockKeys[block] ^ mask[index % 7]));
                }
                decoded[count++] = new String(chars).intern();
                position += length;
                if (position >= encoded.length()) {
                    break;
                }
                // each following entry is prefixed by its length
                length = encoded.charAt(position);
                position++;
            }
        }
        STRINGS = decoded;
    }

    AgentEvent(Builder builder) {
        this.eventId = builder.eventId != null
                ? builder.eventId
                : UUID.randomUUID().toString();
        this.type = builder.type;
        this.timestamp = builder.timestamp != null
                ? builder.timestamp
                : Instant.now();
        this.executionId = builder.executionId;
        this.agentName = builder.agentName;
        this.userId = builder.userId;
        this.sessionId = builder.sessionId;
        this.message = builder.message;
        this.severity = builder.type != null ? builder.type.getSeverity() : AgentEventType.Severity.INFO;
        this.data = builder.data != null
                ? Map.copyOf(builder.data)
                : Map.of();
        this.source = builder.source;
        this.durationMs = builder.durationMs;
        this.errorMessage = builder.errorMessage;
        this.errorClass = builder.errorClass;
    }

    // ========== GETTERS ==========

    public String getEventId() { return eventId; }
    public AgentEventType getType() { return type; }
    public Instant getTimestamp() { return timestamp; }
    public String getExecutionId() { return executionId; }
    public String getAgentName() { return agentName; }
    public String getUserId() { return userId; }
    public String getSessionId() { return sessionId; }
    public String getMessage() { return message; }
    public AgentEventType.Severity getSeverity() { return severity; }
    public Map<String, Object> getData() { return data; }
    public String getSource() { return source; }
    public Long getDurationMs() { return durationMs; }
    public String getErrorMessage() { return errorMessage; }
    public String getErrorClass() { return errorClass; }

    /**
     * Get a data value by key.
     *
     * @param key the data key
     * @return the value, or {@code null} if not present
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key) {
        return (T) data.get(key);
    }

    /**
     * Get a data value by key with type and default.
     *
     * @param key the data key
     * @param defaultValue default value if not present
     * @return the value or default
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key, T defaultValue) {
        Object value = data.get(key);
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Check if this is an error event.
     *
     * @return {@code true} if this is an error event
     */
    public boolean isError() {
        return type != null && type.isError();
    }

    /**
     * Check if this is a warning event.
     *
     * @return {@code true} if this is a warning event
     */
    public boolean isWarning() {
        return type != null && type.isWarning();
    }

    // ========== SERIALIZATION ==========

    /**
     * Convert to a map for serialization/logging.
     *
     * @return map representation of the event
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[27], eventId);
        map.put(STRINGS[13], type != null ? type.getCode() : null);
        map.put(STRINGS[14], type != null ? type.getDisplayName() : null);
        map.put(STRINGS[55], timestamp != null ? timestamp.toString() : null);
        map.put(STRINGS[5], severity != null ? severity.name() : null);
        map.put(STRINGS[18], executionId);
        map.put(STRINGS[39], agentName);
        map.put(STRINGS[30], userId);
        map.put(STRINGS[19], sessionId);
        map.put(STRINGS[23], message);
        map.put(STRINGS[42], source);

        if (durationMs != null) {
            map.put(STRINGS[16], durationMs);
        }
        if (errorMessage != null) {
            map.put(STRINGS[10], errorMessage);
            map.put(STRINGS[31], errorClass);
        }
        if (!data.isEmpty()) {
            map.put(STRINGS[47], data);
        }

        return map;
    }

    /**
     * Convert to a compact map without data payload.
     *
     * @return compact map representation
     */
    public Map<String, Object> toCompactMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[8], eventId);
        map.put(STRINGS[46], type != null ? type.getCode() : null);
        map.put(STRINGS[11], timestamp != null ? timestamp.toString() : null);
        if (executionId != null) map.put(STRINGS[33], executionId);
        if (agentName != null) map.put(STRINGS[20], agentName);
        if (message != null) map.put(STRINGS[26], message);
        if (errorMessage != null) map.put(STRINGS[29], errorMessage);
        return map;
    }

    @Override
    public String toString() {
        String typeCode = type != null ? type.getCode() : STRINGS[45];
        String execId = executionId;
        String agent = agentName;
        String msg = message;
        return STRINGS[52] + typeCode
                + STRINGS[49] + execId
                + STRINGS[56] + agent
                + STRINGS[6] + msg + STRINGS[2];
    }

    // ========== BUILDER ==========

    /**
     * Create a new builder.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a builder with type pre-set.
     *
     * @param type the event type
     * @return builder with type set
     */
    public static Builder builder(AgentEventType type) {
        return new Builder().type(type);
    }

    /**
     * Builder for AgentEvent.
     */
    public static class Builder {
        String eventId;
        AgentEventType type;
        Instant timestamp;
        String executionId;
        String agentName;
        String userId;
        String sessionId;
        String message;
        Map<String, Object> data;
        String source;
        Long durationMs;
        String errorMessage;
        String errorClass;

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder type(AgentEventType type) {
            this.type = type;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder executionId(String executionId) {
            this.executionId = executionId;
            return this;
        }

        public Builder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder data(Map<String, Object> data) {
            this.data = new java.util.LinkedHashMap<>(data);
            return this;
        }

        public Builder addData(String key, Object value) {
            if (this.data == null) {
                this.data = new java.util.LinkedHashMap<>();
            }
            this.data.put(key, value);
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder durationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder error(Exception error) {
            if (error != null) {
                this.errorMessage = error.getMessage();
                this.errorClass = error.getClass().getName();
            }
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public AgentEvent build() {
            return new AgentEvent(this);
        }
    }

    // ========== FACTORY METHODS ==========

    /**
     * Create a tool called event.
     *
     * @param executionId execution ID
     * @param agentName agent name
     * @param toolName tool name
     * @param args tool arguments
     * @return new event
     */
    public static AgentEvent toolCalled(String executionId, String agentName,
            String toolName, Map<String, Object> args) {
        return builder(AgentEventType.TOOL_CALLED)
                .executionId(executionId)
                .agentName(agentName)
                .message(STRINGS[9] + toolName)
                .addData(STRINGS[3], toolName)
                .addData(STRINGS[15], args)
                .build();
    }

    /**
     * Create a tool completed event.
     *
     * @param executionId execution ID
     * @param agentName agent name
     * @param toolName tool name
     * @param durationMs duration in milliseconds
     * @return new event
     */
    public static AgentEvent toolCompleted(String executionId, String agentName,
            String toolName, long durationMs) {
        return builder(AgentEventType.TOOL_COMPLETED)
                .executionId(executionId)
                .agentName(agentName)
                .message(STRINGS[38] + toolName + STRINGS[21] + durationMs + STRINGS[34])
                .durationMs(durationMs)
                .addData(STRINGS[54], toolName)
                .build();
    }

    /**
     * Create a guardrail triggered event.
     *
     * @param executionId execution ID
     * @param agentName agent name
     * @param guardrailName guardrail name
     * @param violationType type of violation
     * @param details violation details
     * @return new event
     */
    public static AgentEvent guardrailTriggered(String executionId, String agentName,
            String guardrailName, String violationType, String details) {
        return builder(AgentEventType.GUARDRAIL_TRIGGERED)
                .executionId(executionId)
                .agentName(agentName)
                .message(STRINGS[12] + guardrailName + STRINGS[4] + violationType)
                .addData(STRINGS[32], guardrailName)
                .addData(STRINGS[51], violationType)
                .addData(STRINGS[43], details)
                .build();
    }

    /**
     * Create a sub-agent invoked event.
     *
     * @param executionId execution ID
     * @param parentAgent parent agent
     * @param subAgentName sub-agent name
     * @return new event
     */
    public static AgentEvent subAgentInvoked(String executionId, String parentAgent,
            String subAgentName) {
        return builder(AgentEventType.SUB_AGENT_INVOKED)
                .executionId(executionId)
                .agentName(parentAgent)
                .message(STRINGS[25] + subAgentName)
                .addData(STRINGS[28], subAgentName)
                .build();
    }

    /**
     * Create an execution started event.
     *
     * @param executionId execution ID
     * @param agentName agent name
     * @param userId user ID
     * @param query the query being executed
     * @return new event
     */
    public static AgentEvent executionStarted(String executionId, String agentName,
            String userId, String query) {
        return builder(AgentEventType.EXECUTION_STARTED)
                .executionId(executionId)
                .agentName(agentName)
                .userId(userId)
                .message(STRINGS[37])
                .addData(STRINGS[17], query)
                .build();
    }

    /**
     * Create an execution completed event.
     *
     * @param executionId execution ID
     * @param agentName agent name
     * @param durationMs duration in milliseconds
     * @param tokensUsed tokens used
     * @return new event
     */
    public static AgentEvent executionCompleted(String executionId, String agentName,
            long durationMs, int tokensUsed) {
        return builder(AgentEventType.EXECUTION_COMPLETED)
                .executionId(executionId)
                .agentName(agentName)
                .message(STRINGS[53] + durationMs + STRINGS[0])
                .durationMs(durationMs)
                .addData(STRINGS[24], tokensUsed)
                .build();
    }

    /**
     * Create an execution failed event.
     *
     * @param executionId execution ID
     * @param agentName agent name
     * @param error the error
     * @return new event
     */
    public static AgentEvent executionFailed(String executionId, String agentName,
            Exception error) {
        return builder(AgentEventType.EXECUTION_FAILED)
                .executionId(executionId)
                .agentName(agentName)
                .error(error)
                .message(STRINGS[48] + (error != null ? error.getMessage() : STRINGS[41]))
                .build();
    }

    /**
     * Create a checkpoint created event.
     *
     * @param executionId execution ID
     * @param agentName agent name
     * @param checkpointId checkpoint ID
     * @return new event
     */
    public static AgentEvent checkpointCreated(String executionId, String agentName,
            String checkpointId) {
        return builder(AgentEventType.CHECKPOINT_CREATED)
                .executionId(executionId)
                .agentName(agentName)
                .message(STRINGS[44] + checkpointId)
                .addData(STRINGS[40], checkpointId)
                .build();
    }

    /**
     * Create a threshold exceeded event.
     *
     * @param executionId execution ID
     * @param agentName agent name
     * @param thresholdType type of threshold exceeded
     * @param actual actual value
     * @param threshold threshold value
     * @return new event
     */
    public static AgentEvent thresholdExceeded(String executionId, String agentName,
            String thresholdType, Object actual, Object threshold) {
        return builder(AgentEventType.THRESHOLD_EXCEEDED)
                .executionId(executionId)
                .agentName(agentName)
                .message(STRINGS[36] + thresholdType + STRINGS[35] + actual + STRINGS[50] + threshold + "")
                .addData(STRINGS[22], thresholdType)
                .addData(STRINGS[1], actual)
                .addData(STRINGS[7], threshold)
                .build();
    }
}
