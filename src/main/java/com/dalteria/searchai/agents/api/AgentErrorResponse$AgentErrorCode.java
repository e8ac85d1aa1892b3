package com.dalteria.searchai.agents.api;

/** Errors of the agent API, with their HTTP status and message. */
public enum AgentErrorResponse$AgentErrorCode {
    INVALID_REQUEST(400, "The request is not valid"),
    MISSING_QUERY(400, "The request has no query"),
    AUTH_FAILED(401, "Authentication failed"),
    PERMISSION_DENIED(403, "The user may not run this agent"),
    COLLECTION_ACCESS_DENIED(403, "The user may not search these collections"),
    AGENT_NOT_FOUND(404, "No such agent"),
    AGENT_DISABLED(409, "The agent is disabled"),
    AGENT_TIMEOUT(504, "The agent did not answer in time"),
    EXECUTION_FAILED(500, "The agent failed"),
    ORCHESTRATION_FAILED(500, "The orchestration of the agents failed"),
    INTERNAL_ERROR(500, "Internal error");

    private final int httpStatus;
    private final String message;

    AgentErrorResponse$AgentErrorCode(int httpStatus, String message) {
        this.httpStatus = httpStatus;
        this.message = message;
    }

    /** Code of the error in the answers, such as "AGENT_NOT_FOUND". */
    public String getCode() {
        return "AGENT_" + name().replaceFirst("^AGENT_", "");
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getMessage() {
        return message;
    }
}
