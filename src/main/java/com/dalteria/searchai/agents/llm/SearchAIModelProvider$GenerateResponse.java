package com.dalteria.searchai.agents.llm;

import java.util.List;

/**
 * Response object from generation.
 */
public class SearchAIModelProvider$GenerateResponse {

    private boolean success;

    private String content;

    private int inputTokens;

    private int outputTokens;

    private String errorMessage;

    private List<SearchAIModelProvider$ToolCall> toolCalls;

    public static SearchAIModelProvider$GenerateResponse error(final String message) {
        final SearchAIModelProvider$GenerateResponse response = new SearchAIModelProvider$GenerateResponse();
        response.setSuccess(false);
        response.setErrorMessage(message);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public int getInputTokens() {
        return inputTokens;
    }

    public void setInputTokens(final int inputTokens) {
        this.inputTokens = inputTokens;
    }

    public int getOutputTokens() {
        return outputTokens;
    }

    public void setOutputTokens(final int outputTokens) {
        this.outputTokens = outputTokens;
    }

    public int getTotalTokens() {
        return inputTokens + outputTokens;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<SearchAIModelProvider$ToolCall> getToolCalls() {
        return toolCalls;
    }

    public void setToolCalls(final List<SearchAIModelProvider$ToolCall> toolCalls) {
        this.toolCalls = toolCalls;
    }

    public boolean hasToolCalls() {
        return toolCalls != null
							&& !toolCalls.isEmpty();
    }

}
