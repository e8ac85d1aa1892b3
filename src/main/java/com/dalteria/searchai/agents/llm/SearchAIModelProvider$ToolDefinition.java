package com.dalteria.searchai.agents.llm;

import java.util.Map;

/**
 * Plain data class representing a tool definition.
 */
public class SearchAIModelProvider$ToolDefinition {

    private String name;

    private String description;

    private Map<String, Object> inputSchema;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Map<String, Object> getInputSchema() {
        return inputSchema;
    }

    public void setInputSchema(final Map<String, Object> inputSchema) {
        this.inputSchema = inputSchema;
    }

    public static SearchAIModelProvider$ToolDefinition of(final String name, final String description, final Map<String, Object> inputSchema) {
        final SearchAIModelProvider$ToolDefinition td = new SearchAIModelProvider$ToolDefinition();
        td.setName(name);
        td.setDescription(description);
        td.setInputSchema(inputSchema);
        return td;
    }
}
