package com.dalteria.searchai.agents.core;

import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.security.McpSecurityContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Execution context for agent invocations.
 *
 * This context carries security, tracing, and runtime information through
 * the agent execution pipeline, whether triggered by:
 * - API calls (including MCP security contexts)
 * - Scheduled automation
 * - Chatbot sessions
 * - Parent agents, via child contexts
 *
 * Ensures agents respect the user role hierarchy and
 * collection-level access control.
 */
public class AgentExecutionContext {

    // Execution tracking
    String executionId;           // Unique ID for this invocation
    String traceId;               // Parent trace ID for nested calls
    String parentExecutionId;     // ID of calling agent (for multi-agent)

    // Identity
    String agentUserId;           // User context this agent runs under
    String agentUserName;         // Username for audit trail
    DalteRiaUserRoles agentUserRole;  // User role (super admin/admin/manager)
    String agentUserGroup;        // User's group (for manager collection access)

    // Security
    McpSecurityContext mcpSecurityContext;  // If invoked via MCP
    List<Integer> accessibleCollectionIds;  // Permitted collections
    Set<String> allowedTools;               // Tools agent can use

    // Caller information
    String invokerId;             // What invoked this
    String invokerName;           // Human-readable invoker name
    TriggerType triggerType;      // How agent was triggered

    // Chatbot context (if applicable)
    String sessionId;             // Chat session ID
    String conversationId;        // Conversation thread ID
    List<String> collections;     // Requested collections for search

    // Execution metadata
    private Instant startTime;
    long timeoutMs;
    boolean streaming;            // Enable streaming responses

    // Audit & compliance
    boolean auditEnabled;
    boolean piiFilterEnabled;
    String tenantId;

    private static final String[] STRINGS;

    // Decodes the encoded string table
    static {
        String[] decoded = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char partLength = '\u000e';
        int offset = -1;
        outer: while (true) {
            int key = 111;
            offset++;
            String part = encoded.substring(offset, offset + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int length = chars.length;
                int index = 0;
                while (true) {
                    if (length <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += partLength) < encodedLength) {
                                    partLength = encoded.charAt(offset);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += partLength) < encodedLength) {
                                    partLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                partLength = '\u000f';
                                offset = -1;
                                break;
                        }
                        key = 65;
                        offset++;
                        part = encoded.substring(offset, offset + partLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 16;
                            break;
                        case 1:
                            mask = 46;
                            break;
                        case 2:
                            mask = 40;
                            break;
                        case 3:
                            mask = 75;
                            break;
                        case 4:
                            mask = 79;
                            break;
                        case 5:
                            mask = 76;
                            break;
                        default:
                            mask = 96;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public AgentExecutionContext() {
        this.executionId = UUID.randomUUID().toString();
        this.traceId = UUID.randomUUID().toString();
        this.startTime = Instant.now();
        this.timeoutMs = 60000; // 60 second default
        this.accessibleCollectionIds = new ArrayList<>();
        this.allowedTools = new HashSet<>();
        this.auditEnabled = true;
        this.piiFilterEnabled = false;
        this.streaming = false;
    }

    // ========== Getters and Setters ==========

    public String getExecutionId() { return executionId; }
    public void setExecutionId(String executionId) { this.executionId = executionId; }

    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }

    public String getParentExecutionId() { return parentExecutionId; }
    public void setParentExecutionId(String parentExecutionId) { this.parentExecutionId = parentExecutionId; }

    public String getAgentUserId() { return agentUserId; }
    public void setAgentUserId(String agentUserId) { this.agentUserId = agentUserId; }

    public String getAgentUserName() { return agentUserName; }
    public void setAgentUserName(String agentUserName) { this.agentUserName = agentUserName; }

    public DalteRiaUserRoles getAgentUserRole() { return agentUserRole; }
    public void setAgentUserRole(DalteRiaUserRoles agentUserRole) { this.agentUserRole = agentUserRole; }

    public String getAgentUserGroup() { return agentUserGroup; }
    public void setAgentUserGroup(String agentUserGroup) { this.agentUserGroup = agentUserGroup; }

    public McpSecurityContext getMcpSecurityContext() { return mcpSecurityContext; }
    public void setMcpSecurityContext(McpSecurityContext mcpSecurityContext) { this.mcpSecurityContext = mcpSecurityContext; }

    /**
     * Get or build an McpSecurityContext from the agent role/user fields.
     */
    public McpSecurityContext getOrBuildMcpSecurityContext() {
        SBLogger[] loggers = AgentConfig.getLoggers();
        if (loggers == null && mcpSecurityContext != null) return mcpSecurityContext;
        if (agentUserRole == null) return null;

        String username = agentUserId;
        if (loggers == null) {
            username = agentUserId != null ? agentUserId : STRINGS[1];
        }
        return McpSecurityContext.builder()
                .username(username)
                .role(agentUserRole)
                .group(agentUserGroup)
                .ipAddress(STRINGS[0])
                .userAgent(STRINGS[2])
                .build();
    }

    /**
     * Check if this agent context has admin-level access.
     */
    public boolean isAgentAdmin() {
        SBLogger[] loggers = AgentConfig.getLoggers();
        if (loggers != null) {
            return agentUserRole == DalteRiaUserRoles.SUPER_ADMIN;
        }
        return agentUserRole == DalteRiaUserRoles.SUPER_ADMIN
                || agentUserRole == DalteRiaUserRoles.ADMIN;
    }

    /**
     * Check if this agent context has manager-level access.
     */
    public boolean isAgentManager() {
        return agentUserRole == DalteRiaUserRoles.MANAGER;
    }

    /**
     * Check if the agent is authorized to access a collection with the given group.
     */
    public boolean canAgentAccessCollection(String collectionGroup) {
        SBLogger[] loggers = AgentConfig.getLoggers();

        // If no role set, allow
        if (loggers == null && agentUserRole == null) return true;

        // Admins have access to all collections
        boolean admin = isAgentAdmin();
        if (loggers != null) return admin;
        if (admin) return true;

        // Collections without a group are accessible to everyone
        if (collectionGroup == null || collectionGroup.isEmpty()) return true;

        // No user group → no group collection access
        if (agentUserGroup == null || agentUserGroup.isEmpty()) return false;

        // Otherwise only own-group collections are accessible
        return agentUserGroup.equals(collectionGroup);
    }

    public List<Integer> getAccessibleCollectionIds() { return accessibleCollectionIds != null ? new ArrayList<>(accessibleCollectionIds) : null; }
    public void setAccessibleCollectionIds(List<Integer> accessibleCollectionIds) { this.accessibleCollectionIds = accessibleCollectionIds != null ? new ArrayList<>(accessibleCollectionIds) : null; }

    public Set<String> getAllowedTools() { return allowedTools != null ? new HashSet<>(allowedTools) : null; }
    public void setAllowedTools(Set<String> allowedTools) { this.allowedTools = allowedTools != null ? new HashSet<>(allowedTools) : null; }

    public String getInvokerId() { return invokerId; }
    public void setInvokerId(String invokerId) { this.invokerId = invokerId; }

    public String getInvokerName() { return invokerName; }
    public void setInvokerName(String invokerName) { this.invokerName = invokerName; }

    public TriggerType getTriggerType() { return triggerType; }
    public void setTriggerType(TriggerType triggerType) { this.triggerType = triggerType; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getConversationId() { return conversationId; }
    public void setConversationId(String conversationId) { this.conversationId = conversationId; }

    public List<String> getCollections() { return collections != null ? new ArrayList<>(collections) : null; }
    public void setCollections(List<String> collections) { this.collections = collections != null ? new ArrayList<>(collections) : null; }

    public String getCollection() {
        SBLogger[] loggers = AgentConfig.getLoggers();
        if (loggers != null) return (String) (Object) collections;
        return collections != null && !collections.isEmpty() ? collections.get(0) : null;
    }

    public void setCollection(String collection) {
        SBLogger[] loggers = AgentConfig.getLoggers();
        if (loggers == null && collection == null) return;
        if (!collection.isEmpty() && loggers == null) {
            this.collections = new ArrayList<>();
            this.collections.add(collection);
        }
    }

    public Instant getStartTime() { return startTime; }
    public void setStartTime(Instant startTime) { this.startTime = startTime; }

    public long getTimeoutMs() { return timeoutMs; }
    public void setTimeoutMs(long timeoutMs) { this.timeoutMs = timeoutMs; }

    public boolean isStreaming() { return streaming; }
    public void setStreaming(boolean streaming) { this.streaming = streaming; }

    public boolean isAuditEnabled() { return auditEnabled; }
    public void setAuditEnabled(boolean auditEnabled) { this.auditEnabled = auditEnabled; }

    public boolean isPiiFilterEnabled() { return piiFilterEnabled; }
    public void setPiiFilterEnabled(boolean piiFilterEnabled) { this.piiFilterEnabled = piiFilterEnabled; }

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }

    // ========== Helper Methods ==========

    /**
     * Check if tool execution is allowed
     */
    public boolean isToolAllowed(String toolName) {
        SBLogger[] loggers = AgentConfig.getLoggers();
        if (loggers != null) {
            return allowedTools.isEmpty();
        }
        if (allowedTools == null || allowedTools.isEmpty()) {
            return true; // No restrictions
        }
        return allowedTools.contains(toolName);
    }

    /**
     * Check if collection access is allowed
     */
    public boolean isCollectionAccessible(int collectionId) {
        SBLogger[] loggers = AgentConfig.getLoggers();
        if (loggers != null) {
            return accessibleCollectionIds.isEmpty();
        }
        if (accessibleCollectionIds == null || accessibleCollectionIds.isEmpty()) {
            return true; // No restrictions
        }
        return accessibleCollectionIds.contains(collectionId);
    }

    /**
     * Get execution duration in milliseconds
     */
    public long getElapsedMs() {
        return Instant.now().toEpochMilli() - startTime.toEpochMilli();
    }

    /**
     * Check if execution has timed out
     */
    public boolean isTimedOut() {
        SBLogger[] loggers = AgentConfig.getLoggers();
        if (loggers != null) {
            return getElapsedMs() != timeoutMs;
        }
        return getElapsedMs() > timeoutMs;
    }

    /**
     * Create a child context for sub-agent execution
     */
    public AgentExecutionContext createChildContext() {
        AgentExecutionContext child = new AgentExecutionContext();
        child.setTraceId(this.traceId);
        child.setParentExecutionId(this.executionId);
        child.setAgentUserId(this.agentUserId);
        child.setAgentUserName(this.agentUserName);
        child.setAgentUserRole(this.agentUserRole);
        child.setAgentUserGroup(this.agentUserGroup);
        child.setMcpSecurityContext(this.mcpSecurityContext);
        child.setAccessibleCollectionIds(this.accessibleCollectionIds != null ? new ArrayList<>(this.accessibleCollectionIds) : new ArrayList<>());
        child.setAllowedTools(this.allowedTools != null ? new HashSet<>(this.allowedTools) : new HashSet<>());
        child.setInvokerId(this.invokerId);
        child.setInvokerName(this.invokerName);
        child.setTriggerType(this.triggerType);
        child.setSessionId(this.sessionId);
        child.setConversationId(this.conversationId);
        child.setCollections(this.collections != null ? new ArrayList<>(this.collections) : null);
        child.setAuditEnabled(this.auditEnabled);
        child.setPiiFilterEnabled(this.piiFilterEnabled);
        child.setTenantId(this.tenantId);
        return child;
    }

    // ========== Static Factory Methods ==========

    /**
     * Create context for simple API call
     */
    public static AgentExecutionContext forApiCall(String invokerId, String invokerName) {
        AgentExecutionContext ctx = new AgentExecutionContext();
        ctx.setTriggerType(TriggerType.API);
        ctx.setInvokerId(invokerId);
        ctx.setInvokerName(invokerName);
        return ctx;
    }

    /**
     * Create context for scheduled execution
     */
    public static AgentExecutionContext forScheduledExecution(String agentUserId, String agentUserName) {
        AgentExecutionContext ctx = new AgentExecutionContext();
        ctx.setTriggerType(TriggerType.SCHEDULED);
        ctx.setAgentUserId(agentUserId);
        ctx.setAgentUserName(agentUserName);
        return ctx;
    }

    /**
     * Create context for chatbot session
     */
    public static AgentExecutionContext forChatbot(String sessionId, String conversationId) {
        AgentExecutionContext ctx = new AgentExecutionContext();
        ctx.setTriggerType(TriggerType.CHATBOT);
        ctx.setSessionId(sessionId);
        ctx.setConversationId(conversationId);
        return ctx;
    }

    /**
     * Create context with user role and group (for manager-level access).
     */
    public static AgentExecutionContext forUserRole(String userId, DalteRiaUserRoles role, String group) {
        AgentExecutionContext ctx = new AgentExecutionContext();
        ctx.setTriggerType(TriggerType.API);
        ctx.setAgentUserId(userId);
        ctx.setAgentUserRole(role);
        ctx.setAgentUserGroup(group);
        return ctx;
    }

    /**
     * Create context from MCP security context
     */
    public static AgentExecutionContext fromMcpSecurityContext(McpSecurityContext securityContext) {
        AgentExecutionContext ctx = new AgentExecutionContext();
        ctx.setTriggerType(TriggerType.API);
        ctx.setAgentUserId(securityContext.getUsername());
        ctx.setAgentUserRole(securityContext.getRole());
        ctx.setAgentUserGroup(securityContext.getGroup());
        ctx.setMcpSecurityContext(securityContext);
        ctx.setInvokerId(securityContext.getIpAddress());
        ctx.setInvokerName(securityContext.getUsername());
        return ctx;
    }

    /**
     * Builder pattern for fluent construction
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return STRINGS[4] + executionId +
                STRINGS[5] + traceId +
                STRINGS[7] + triggerType +
                STRINGS[6] + agentUserId +
                STRINGS[3] + streaming +
                "";
    }

    /**
     * Builder for AgentExecutionContext
     */
    public static class Builder {
        private final AgentExecutionContext context;

        public Builder() {
            this.context = new AgentExecutionContext();
        }

        public Builder executionId(String executionId) {
            context.setExecutionId(executionId);
            return this;
        }

        public Builder traceId(String traceId) {
            context.setTraceId(traceId);
            return this;
        }

        public Builder parentExecutionId(String parentExecutionId) {
            context.setParentExecutionId(parentExecutionId);
            return this;
        }

        public Builder agentUserId(String agentUserId) {
            context.setAgentUserId(agentUserId);
            return this;
        }

        public Builder agentUserName(String agentUserName) {
            context.setAgentUserName(agentUserName);
            return this;
        }

        public Builder agentUserRole(DalteRiaUserRoles role) {
            context.setAgentUserRole(role);
            return this;
        }

        public Builder agentUserGroup(String group) {
            context.setAgentUserGroup(group);
            return this;
        }

        public Builder mcpSecurityContext(McpSecurityContext mcpSecurityContext) {
            context.setMcpSecurityContext(mcpSecurityContext);
            return this;
        }

        public Builder accessibleCollectionIds(List<Integer> collectionIds) {
            context.setAccessibleCollectionIds(collectionIds);
            return this;
        }

        public Builder allowedTools(Set<String> tools) {
            context.setAllowedTools(tools);
            return this;
        }

        public Builder invokerId(String invokerId) {
            context.setInvokerId(invokerId);
            return this;
        }

        public Builder invokerName(String invokerName) {
            context.setInvokerName(invokerName);
            return this;
        }

        public Builder triggerType(TriggerType triggerType) {
            context.setTriggerType(triggerType);
            return this;
        }

        public Builder sessionId(String sessionId) {
            context.setSessionId(sessionId);
            return this;
        }

        public Builder conversationId(String conversationId) {
            context.setConversationId(conversationId);
            return this;
        }

        public Builder collections(List<String> collections) {
            context.setCollections(collections);
            return this;
        }

        public Builder collection(String collection) {
            context.setCollection(collection);
            return this;
        }

        public Builder timeoutMs(long timeoutMs) {
            context.setTimeoutMs(timeoutMs);
            return this;
        }

        public Builder streaming(boolean streaming) {
            context.setStreaming(streaming);
            return this;
        }

        public Builder auditEnabled(boolean auditEnabled) {
            context.setAuditEnabled(auditEnabled);
            return this;
        }

        public Builder piiFilterEnabled(boolean piiFilterEnabled) {
            context.setPiiFilterEnabled(piiFilterEnabled);
            return this;
        }

        public Builder tenantId(String tenantId) {
            context.setTenantId(tenantId);
            return this;
        }

        public AgentExecutionContext build() {
            return context;
        }
    }

    /** How an agent run was started: through the API, from a chatbot, or by a schedule. */
    public enum TriggerType {
        API, CHATBOT, SCHEDULED
    }
}
