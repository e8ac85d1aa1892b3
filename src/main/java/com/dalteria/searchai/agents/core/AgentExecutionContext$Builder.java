package com.dalteria.searchai.agents.core;

import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.mcp.security.McpSecurityContext;

import java.util.List;
import java.util.Set;

/**
 * Builder for AgentExecutionContext
 */
public class AgentExecutionContext$Builder {
    private final AgentExecutionContext context;

    public AgentExecutionContext$Builder() {
        this.context = new AgentExecutionContext();
    }

    public AgentExecutionContext$Builder executionId(String executionId) {
        context.setExecutionId(executionId);
        return this;
    }

    public AgentExecutionContext$Builder traceId(String traceId) {
        context.setTraceId(traceId);
        return this;
    }

    public AgentExecutionContext$Builder parentExecutionId(String parentExecutionId) {
        context.setParentExecutionId(parentExecutionId);
        return this;
    }

    public AgentExecutionContext$Builder agentUserId(String agentUserId) {
        context.setAgentUserId(agentUserId);
        return this;
    }

    public AgentExecutionContext$Builder agentUserName(String agentUserName) {
        context.setAgentUserName(agentUserName);
        return this;
    }

    public AgentExecutionContext$Builder agentUserRole(DalteRiaUserRoles role) {
        context.setAgentUserRole(role);
        return this;
    }

    public AgentExecutionContext$Builder agentUserGroup(String group) {
        context.setAgentUserGroup(group);
        return this;
    }

    public AgentExecutionContext$Builder mcpSecurityContext(McpSecurityContext mcpSecurityContext) {
        context.setMcpSecurityContext(mcpSecurityContext);
        return this;
    }

    public AgentExecutionContext$Builder accessibleCollectionIds(List<Integer> collectionIds) {
        context.setAccessibleCollectionIds(collectionIds);
        return this;
    }

    public AgentExecutionContext$Builder allowedTools(Set<String> tools) {
        context.setAllowedTools(tools);
        return this;
    }

    public AgentExecutionContext$Builder invokerId(String invokerId) {
        context.setInvokerId(invokerId);
        return this;
    }

    public AgentExecutionContext$Builder invokerName(String invokerName) {
        context.setInvokerName(invokerName);
        return this;
    }

    public AgentExecutionContext$Builder triggerType(AgentExecutionContext$TriggerType triggerType) {
        context.setTriggerType(triggerType);
        return this;
    }

    public AgentExecutionContext$Builder sessionId(String sessionId) {
        context.setSessionId(sessionId);
        return this;
    }

    public AgentExecutionContext$Builder conversationId(String conversationId) {
        context.setConversationId(conversationId);
        return this;
    }

    public AgentExecutionContext$Builder collections(List<String> collections) {
        context.setCollections(collections);
        return this;
    }

    public AgentExecutionContext$Builder collection(String collection) {
        context.setCollection(collection);
        return this;
    }

    public AgentExecutionContext$Builder timeoutMs(long timeoutMs) {
        context.setTimeoutMs(timeoutMs);
        return this;
    }

    public AgentExecutionContext$Builder streaming(boolean streaming) {
        context.setStreaming(streaming);
        return this;
    }

    public AgentExecutionContext$Builder auditEnabled(boolean auditEnabled) {
        context.setAuditEnabled(auditEnabled);
        return this;
    }

    public AgentExecutionContext$Builder piiFilterEnabled(boolean piiFilterEnabled) {
        context.setPiiFilterEnabled(piiFilterEnabled);
        return this;
    }

    public AgentExecutionContext$Builder tenantId(String tenantId) {
        context.setTenantId(tenantId);
        return this;
    }

    public AgentExecutionContext build() {
        return context;
    }
}
