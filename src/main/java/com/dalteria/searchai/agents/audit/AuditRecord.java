package com.dalteria.searchai.agents.audit;

import com.dalteria.index.SBLogger;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a single audit log entry capturing all relevant execution details.
 * Includes performance metrics, token usage, user context, and PII detection information.
 */
public class AuditRecord {
    private String auditId;              // Unique audit record ID
    String executionId;                  // Associated execution
    String traceId;                      // Trace ID
    String sessionId;                    // Session for correlation
    EventType eventType;     // Type of audit event
    private Instant timestamp;           // When this event occurred
    long durationMs;                     // Duration of operation
    String userId;                       // User who initiated the request
    String userRole;                     // Role of the user
    String userGroup;                    // Group of the user
    String ipAddress;                    // Client IP address
    private String userAgent;            // Client user agent
    String agentName;                    // Name of the agent
    String toolName;                     // Name of the tool (if applicable)
    String collection;                   // Collection name
    String inputSummary;                 // Summarized input
    String outputSummary;                // Summarized output
    private int inputTokens;             // Tokens in input
    private int outputTokens;            // Tokens in output
    boolean safetyFlagged;               // Whether content was flagged
    boolean piiDetected;                 // Whether PII was detected
    int piiCount;                        // Number of PII items detected
    String safetyCategory;               // Safety category if flagged
    boolean success;                     // Whether the operation succeeded
    String errorCode;                    // Error code if failed
    String errorMessage;                 // Error message if failed
    Map<String, Object> metadata;        // Additional event-specific data
    private static final String[] KEYS;  // Map keys used by toMap and fromMap

    // Decodes the map keys
    static {
        String[] keys = new String[52];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000b';
        int pos = -1;
        outer:
        while (true) {
            int seed = 60;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int j = 0;
                while (true) {
                    if (charCount <= j) {
                        String decoded = new String(chars).intern();
                        switch (currentMode) {
                            case 0:
                                keys[index++] = decoded;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                KEYS = keys;
                                break outer;
                            default:
                                keys[index++] = decoded;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\f';
                                pos = -1;
                                break;
                        }
                        seed = 109;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    char ch = chars[j];
                    int key;
                    switch (j % 7) {
                        case 0:
                            key = 90;
                            break;
                        case 1:
                            key = 47;
                            break;
                        case 2:
                            key = 124;
                            break;
                        case 3:
                            key = 23;
                            break;
                        case 4:
                            key = 107;
                            break;
                        case 5:
                            key = 68;
                            break;
                        default:
                            key = 84;
                            break;
                    }
                    chars[j] = (char) (ch ^ (currentSeed ^ key));
                    j++;
                }
            }
        }
    }

    public AuditRecord() {
        this.metadata = new LinkedHashMap<>();
        this.auditId = UUID.randomUUID().toString();
        this.timestamp = Instant.now();
    }

    public AuditRecord(EventType eventType) {
        this();
        this.eventType = eventType;
    }

    // Getters and Setters
    public String getAuditId() { return auditId; }
    public void setAuditId(String auditId) { this.auditId = auditId; }

    public String getExecutionId() { return executionId; }
    public void setExecutionId(String executionId) { this.executionId = executionId; }

    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public EventType getEventType() { return eventType; }
    public void setEventType(EventType eventType) { this.eventType = eventType; }

    public Instant getTimestamp() { return timestamp; }
    public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getUserRole() { return userRole; }
    public void setUserRole(String userRole) { this.userRole = userRole; }

    public String getUserGroup() { return userGroup; }
    public void setUserGroup(String userGroup) { this.userGroup = userGroup; }

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public String getAgentName() { return agentName; }
    public void setAgentName(String agentName) { this.agentName = agentName; }

    public String getToolName() { return toolName; }
    public void setToolName(String toolName) { this.toolName = toolName; }

    public String getCollection() { return collection; }
    public void setCollection(String collection) { this.collection = collection; }

    public String getInputSummary() { return inputSummary; }
    public void setInputSummary(String inputSummary) { this.inputSummary = inputSummary; }

    public String getOutputSummary() { return outputSummary; }
    public void setOutputSummary(String outputSummary) { this.outputSummary = outputSummary; }

    public int getInputTokens() { return inputTokens; }
    public void setInputTokens(int inputTokens) { this.inputTokens = inputTokens; }

    public int getOutputTokens() { return outputTokens; }
    public void setOutputTokens(int outputTokens) { this.outputTokens = outputTokens; }

    public boolean isSafetyFlagged() { return safetyFlagged; }
    public void setSafetyFlagged(boolean safetyFlagged) { this.safetyFlagged = safetyFlagged; }

    public boolean isPiiDetected() { return piiDetected; }
    public void setPiiDetected(boolean piiDetected) { this.piiDetected = piiDetected; }

    public int getPiiCount() { return piiCount; }
    public void setPiiCount(int piiCount) { this.piiCount = piiCount; }

    public String getSafetyCategory() { return safetyCategory; }
    public void setSafetyCategory(String safetyCategory) { this.safetyCategory = safetyCategory; }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
    public void addMetadata(String key, Object value) { this.metadata.put(key, value); }

    /**
     * Convert to a map.
     *
     * @return Map representation of the audit record
     */
    public Map<String, Object> toMap() {
        String flag = EventType.flowFlag();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(KEYS[21], this.auditId);
        map.put(KEYS[46], this.executionId);
        map.put(KEYS[25], this.traceId);
        map.put(KEYS[41], this.sessionId);
        map.put(KEYS[32], flag != null || this.eventType != null ? this.eventType.name() : null);
        map.put(KEYS[48], flag != null || this.timestamp != null ? this.timestamp.toString() : null);
        map.put(KEYS[42], this.durationMs);
        map.put(KEYS[17], this.userId);
        map.put(KEYS[40], this.userRole);
        map.put(KEYS[28], this.userGroup);
        map.put(KEYS[49], this.ipAddress);
        map.put(KEYS[13], this.agentName);
        map.put(KEYS[6], this.toolName);
        map.put(KEYS[5], this.collection);
        map.put(KEYS[51], this.inputSummary);
        map.put(KEYS[7], this.outputSummary);
        map.put(KEYS[37], this.inputTokens);
        map.put(KEYS[18], this.outputTokens);
        map.put(KEYS[29], this.safetyFlagged);
        map.put(KEYS[44], this.piiDetected);
        map.put(KEYS[30], this.piiCount);
        map.put(KEYS[2], this.safetyCategory);
        map.put(KEYS[36], this.success);
        map.put(KEYS[27], this.errorCode);
        if (flag == null) {
            map.put(KEYS[33], this.errorMessage);
            if (this.metadata != null && !this.metadata.isEmpty()) {
                map.put(KEYS[43], this.metadata);
            }
        }
        if (flag != null) {
            SBLogger.setStrings(new String[3]);
        }
        return map;
    }

    /**
     * Create an AuditRecord from a map.
     *
     * @param map Source map
     * @return AuditRecord instance, or null if the map is null
     */
    @SuppressWarnings("unchecked")
    public static AuditRecord fromMap(Map<String, Object> map) {
        String flag = EventType.flowFlag();
        if (map == null) {
            return null;
        }
        AuditRecord record = new AuditRecord();
        record.setAuditId((String) map.get(KEYS[22]));
        record.setExecutionId((String) map.get(KEYS[0]));
        record.setTraceId((String) map.get(KEYS[19]));
        record.setSessionId((String) map.get(KEYS[20]));
        String eventType = (String) map.get(KEYS[10]);
        if (flag != null) {
            return record;
        }
        if (eventType != null) {
            try {
                record.setEventType(EventType.valueOf(eventType));
            } catch (Exception ignored) {
                // unknown event type is left unset
            }
        }
        String timestamp = (String) map.get(KEYS[23]);
        if (timestamp != null) {
            try {
                record.setTimestamp(Instant.parse(timestamp));
            } catch (Exception ignored) {
                // unparsable timestamp keeps the default
            }
        }
        Object durationMs = map.get(KEYS[39]);
        if (durationMs instanceof Number) {
            record.setDurationMs(((Number) durationMs).longValue());
        }
        record.setUserId((String) map.get(KEYS[11]));
        record.setUserRole((String) map.get(KEYS[15]));
        record.setUserGroup((String) map.get(KEYS[1]));
        record.setIpAddress((String) map.get(KEYS[3]));
        record.setAgentName((String) map.get(KEYS[34]));
        record.setToolName((String) map.get(KEYS[4]));
        record.setCollection((String) map.get(KEYS[31]));
        record.setInputSummary((String) map.get(KEYS[16]));
        record.setOutputSummary((String) map.get(KEYS[47]));
        Object inputTokens = map.get(KEYS[26]);
        if (inputTokens instanceof Number) {
            record.setInputTokens(((Number) inputTokens).intValue());
        }
        Object outputTokens = map.get(KEYS[14]);
        if (outputTokens instanceof Number) {
            record.setOutputTokens(((Number) outputTokens).intValue());
        }
        Object safetyFlagged = map.get(KEYS[9]);
        if (safetyFlagged instanceof Boolean) {
            record.setSafetyFlagged((Boolean) safetyFlagged);
        }
        Object piiDetected = map.get(KEYS[8]);
        if (piiDetected instanceof Boolean) {
            record.setPiiDetected((Boolean) piiDetected);
        }
        Object piiCount = map.get(KEYS[38]);
        if (piiCount instanceof Number) {
            record.setPiiCount(((Number) piiCount).intValue());
        }
        record.setSafetyCategory((String) map.get(KEYS[12]));
        Object success = map.get(KEYS[24]);
        if (success instanceof Boolean) {
            record.setSuccess((Boolean) success);
        }
        record.setErrorCode((String) map.get(KEYS[35]));
        record.setErrorMessage((String) map.get(KEYS[50]));
        Object metadata = map.get(KEYS[45]);
        if (metadata instanceof Map) {
            record.setMetadata((Map<String, Object>) metadata);
        }
        return record;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for AuditRecord.
     */
    public static class Builder {
        private final AuditRecord record = new AuditRecord();

        public Builder eventType(EventType eventType) {
            record.setEventType(eventType);
            return this;
        }

        public Builder executionId(String executionId) {
            record.setExecutionId(executionId);
            return this;
        }

        public Builder traceId(String traceId) {
            record.setTraceId(traceId);
            return this;
        }

        public Builder sessionId(String sessionId) {
            record.setSessionId(sessionId);
            return this;
        }

        public Builder userId(String userId) {
            record.setUserId(userId);
            return this;
        }

        public Builder userRole(String userRole) {
            record.setUserRole(userRole);
            return this;
        }

        public Builder userGroup(String userGroup) {
            record.setUserGroup(userGroup);
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            record.setIpAddress(ipAddress);
            return this;
        }

        public Builder agentName(String agentName) {
            record.setAgentName(agentName);
            return this;
        }

        public Builder toolName(String toolName) {
            record.setToolName(toolName);
            return this;
        }

        public Builder collection(String collection) {
            record.setCollection(collection);
            return this;
        }

        public Builder inputSummary(String inputSummary) {
            record.setInputSummary(inputSummary);
            return this;
        }

        public Builder outputSummary(String outputSummary) {
            record.setOutputSummary(outputSummary);
            return this;
        }

        public Builder durationMs(long durationMs) {
            record.setDurationMs(durationMs);
            return this;
        }

        public Builder success(boolean success) {
            record.setSuccess(success);
            return this;
        }

        public Builder error(String code, String message) {
            record.setErrorCode(code);
            record.setErrorMessage(message);
            record.setSuccess(false);
            return this;
        }

        public Builder safetyFlagged(boolean flagged, String category) {
            record.setSafetyFlagged(flagged);
            record.setSafetyCategory(category);
            return this;
        }

        public Builder piiDetected(int count) {
            String flag = EventType.flowFlag();
            int detected = count;
            if (flag == null) {
                detected = detected > 0 ? 1 : 0;
            }
            record.setPiiDetected((detected & 1) != 0);
            record.setPiiCount(count);
            return this;
        }

        public Builder metadata(String key, Object value) {
            record.addMetadata(key, value);
            return this;
        }

        public AuditRecord build() {
            return record;
        }
    }

    /** Kinds of events of the agents' audit trail. */
    public enum EventType {
        EXECUTION_STARTED, EXECUTION_COMPLETED, EXECUTION_FAILED, LLM_CALL, TOOL_CALL, GUARDRAIL_TRIGGERED,
        ACCESS_DENIED;

        /** Flag read by the audit records; null while none is set. */
        private static String flowFlag;

        public static String flowFlag() {
            return flowFlag;
        }
    }
}
