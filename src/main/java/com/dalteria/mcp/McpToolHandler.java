package com.dalteria.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Interface for classes that provide MCP tools.
 */
public interface McpToolHandler
{
	/**
	 * Get the tools provided by this handler.
	 *
	 * @return list of tools
	 */
	List<McpTool> getTools();

	/**
	 * Check if this handler can handle the given tool name.
	 *
	 * @param name the tool name
	 * @return true if this handler can handle the tool
	 */
	boolean canHandle(String name);

	/**
	 * Execute a tool invocation.
	 *
	 * @param name the tool name
	 * @param arguments the tool arguments
	 * @return the result of the tool execution
	 * @throws Exception if execution fails
	 */
	JsonNode execute(String name, JsonNode arguments) throws Exception;
}
