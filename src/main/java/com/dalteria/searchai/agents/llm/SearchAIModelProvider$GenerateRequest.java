package com.dalteria.searchai.agents.llm;

import java.util.List;
import java.util.Map;

/**
 * Request object for text generation.
 */
public class SearchAIModelProvider$GenerateRequest {

    String prompt;

    String systemInstruction;

    List<Map<String, Object>> messages;

    Double temperature;

    Integer maxTokens;

    String model;

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(final String prompt) {
        this.prompt = prompt;
    }

    public String getSystemInstruction() {
        return systemInstruction;
    }

    public void setSystemInstruction(final String systemInstruction) {
        this.systemInstruction = systemInstruction;
    }

    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    public void setMessages(final List<Map<String, Object>> messages) {
        this.messages = messages;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(final Double temperature) {
        this.temperature = temperature;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(final Integer maxTokens) {
        this.maxTokens = maxTokens;
    }

    public String getModel() {
        return model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public static SearchAIModelProvider$GenerateRequest$Builder builder() {
        return new SearchAIModelProvider$GenerateRequest$Builder();
    }

}
