package com.dalteria.searchai.agents.core;

/** How an agent run was started: through the API, from a chatbot, or by a schedule. */
public enum AgentExecutionContext$TriggerType {
    API, CHATBOT, SCHEDULED
}
