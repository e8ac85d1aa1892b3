/*
 * Exposes the custom agents as MCP tools. Every call first needs an initialized CustomAgentStore.
 * list_agents then returns short descriptions of all agents, while the other tools look an agent
 * up by name and read, delete or toggle it. A missing store or agent yields an error result rather
 * than an exception; only an unrecognised tool name throws.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.store.CustomAgentStore;

/**
 * MCP tools over the custom AI agents: list them, read one, enable or disable one and delete one,
 * through {@link CustomAgentStore}.
 */
public class AgentHandler extends BaseToolHandler {

    public AgentHandler() {
        super(AgentHandler.class.getName());
        registerTool("list_agents", "List the custom agents", McpTool.createSchema());

        ObjectNode byName = McpTool.createSchema("name");
        McpTool.addStringProperty(byName, "name", "Agent name");
        registerTool("get_agent", "Configuration of a custom agent", byName);
        // deepCopy gives delete_agent its own schema node, so the two tools never share one JSON
        // tree.
        registerTool("delete_agent", "Delete a custom agent", byName.deepCopy());

        ObjectNode enable = McpTool.createSchema("name", "enabled");
        McpTool.addStringProperty(enable, "name", "Agent name");
        McpTool.addBooleanProperty(enable, "enabled", "true to enable, false to disable");
        registerTool("set_agent_enabled", "Enable or disable a custom agent", enable);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        CustomAgentStore store = CustomAgentStore.getInstance();
        // Checked before any tool, including list_agents.
        if (!store.isInitialized()) {
            return errorResult("The agent store is not initialized");
        }
        // list_agents takes no arguments, so it is answered before the name lookup below.
        if ("list_agents".equals(toolName)) {
            ArrayNode agents = createArray();
            for (AgentConfig config : store.getAllAgents()) {
                agents.add(describe(config, false));
            }
            ObjectNode result = createResult();
            result.set("agents", agents);
            result.put("count", agents.size());
            return result;
        }
        String name = getRequiredString(args, "name");
        // With an unknown name every tool, even an unrecognised one, returns the No agent error
        // before the switch is reached.
        AgentConfig config = store.getAgent(name);
        if (config == null) {
            return errorResult("No agent " + name);
        }
        switch (toolName) {
            case "get_agent":
                return describe(config, true);
            case "delete_agent":
                return store.deleteAgent(name) ? successResult("Agent " + name + " deleted")
                        : errorResult("Agent " + name + " not deleted");
            case "set_agent_enabled": {
                // An omitted enabled argument counts as true.
                boolean enabled = getBoolean(args, "enabled", true);
                config.setEnabled(enabled);
                // The flag is set on the fetched config, and storeAgent then writes the changed
                // config back to the store.
                store.storeAgent(config);
                return successResult("Agent " + name + (enabled ? " enabled" : " disabled"));
            }
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }

    /**
     * Builds the summary used by list_agents; details adds provider, model, instruction, tools,
     * sub-agents, collections, execution settings and authorship for get_agent.
     */
    private ObjectNode describe(AgentConfig config, boolean details) {
        ObjectNode node = createResult();
        node.put("name", config.getName());
        node.put("description", config.getDescription());
        // String.valueOf turns a null type into the text null rather than failing.
        node.put("type", String.valueOf(config.getType()));
        node.put("enabled", config.isEnabled());
        node.put("custom", config.isCustom());
        if (details) {
            node.put("provider", config.getProvider());
            node.put("model", config.getModel());
            node.put("systemInstruction", config.getSystemInstruction());
            // Lists become JSON trees through the handler's shared mapper.
            node.set("tools", mapper.valueToTree(config.getTools()));
            node.set("subAgents", mapper.valueToTree(config.getSubAgents()));
            node.set("collections", mapper.valueToTree(config.getCollections()));
            node.put("executionMode", String.valueOf(config.getExecutionMode()));
            node.put("maxIterations", config.getMaxIterations());
            node.put("createdBy", config.getCreatedBy());
            node.put("createdAt", String.valueOf(config.getCreatedAt()));
        }
        return node;
    }
}
