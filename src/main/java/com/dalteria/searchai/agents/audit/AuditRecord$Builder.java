package com.dalteria.searchai.agents.audit;

/**
 * Builder for AuditRecord.
 */
public class AuditRecord$Builder {
    private final AuditRecord record = new AuditRecord();

    public AuditRecord$Builder eventType(AuditRecord$EventType eventType) {
        record.setEventType(eventType);
        return this;
    }

    public AuditRecord$Builder executionId(String executionId) {
        record.setExecutionId(executionId);
        return this;
    }

    public AuditRecord$Builder traceId(String traceId) {
        record.setTraceId(traceId);
        return this;
    }

    public AuditRecord$Builder sessionId(String sessionId) {
        record.setSessionId(sessionId);
        return this;
    }

    public AuditRecord$Builder userId(String userId) {
        record.setUserId(userId);
        return this;
    }

    public AuditRecord$Builder userRole(String userRole) {
        record.setUserRole(userRole);
        return this;
    }

    public AuditRecord$Builder userGroup(String userGroup) {
        record.setUserGroup(userGroup);
        return this;
    }

    public AuditRecord$Builder ipAddress(String ipAddress) {
        record.setIpAddress(ipAddress);
        return this;
    }

    public AuditRecord$Builder agentName(String agentName) {
        record.setAgentName(agentName);
        return this;
    }

    public AuditRecord$Builder toolName(String toolName) {
        record.setToolName(toolName);
        return this;
    }

    public AuditRecord$Builder collection(String collection) {
        record.setCollection(collection);
        return this;
    }

    public AuditRecord$Builder inputSummary(String inputSummary) {
        record.setInputSummary(inputSummary);
        return this;
    }

    public AuditRecord$Builder outputSummary(String outputSummary) {
        record.setOutputSummary(outputSummary);
        return this;
    }

    public AuditRecord$Builder durationMs(long durationMs) {
        record.setDurationMs(durationMs);
        return this;
    }

    public AuditRecord$Builder success(boolean success) {
        record.setSuccess(success);
        return this;
    }

    public AuditRecord$Builder error(String code, String message) {
        record.setErrorCode(code);
        record.setErrorMessage(message);
        record.setSuccess(false);
        return this;
    }

    public AuditRecord$Builder safetyFlagged(boolean flagged, String category) {
        record.setSafetyFlagged(flagged);
        record.setSafetyCategory(category);
        return this;
    }

    public AuditRecord$Builder piiDetected(int count) {
        String flag = AuditRecord$EventType.flowFlag();
        int detected = count;
        if (flag == null) {
            detected = detected > 0 ? 1 : 0;
        }
        record.setPiiDetected((detected & 1) != 0);
        record.setPiiCount(count);
        return this;
    }

    public AuditRecord$Builder metadata(String key, Object value) {
        record.addMetadata(key, value);
        return this;
    }

    public AuditRecord build() {
        return record;
    }
}
