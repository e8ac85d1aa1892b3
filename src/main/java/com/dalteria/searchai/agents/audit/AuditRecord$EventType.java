package com.dalteria.searchai.agents.audit;

/** Kinds of events of the agents' audit trail. */
public enum AuditRecord$EventType {
    EXECUTION_STARTED, EXECUTION_COMPLETED, EXECUTION_FAILED, LLM_CALL, TOOL_CALL, GUARDRAIL_TRIGGERED,
    ACCESS_DENIED;

    /** Flag read by the audit records; null while none is set. */
    private static String flowFlag;

    public static String flowFlag() {
        return flowFlag;
    }
}
