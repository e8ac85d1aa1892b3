package com.dalteria.searchai.agents.a2a;

/** State of a task sent to another agent (agent-to-agent protocol). */
public enum A2ATask$Status {
    PENDING, RUNNING, COMPLETED, FAILED, CANCELLED, TIMEOUT
}
