package com.dalteria.searchai.agents.llm;

import java.util.List;
import java.util.Map;

public class SearchAIModelProvider$GenerateRequest$Builder {

    private final SearchAIModelProvider$GenerateRequest request = new SearchAIModelProvider$GenerateRequest();

    public SearchAIModelProvider$GenerateRequest$Builder prompt(final String prompt) {
        request.prompt = prompt;
        return this;
    }

    public SearchAIModelProvider$GenerateRequest$Builder systemInstruction(final String systemInstruction) {
        request.systemInstruction = systemInstruction;
        return this;
    }

    public SearchAIModelProvider$GenerateRequest$Builder messages(final List<Map<String, Object>> messages) {
        request.messages = messages;
        return this;
    }

    public SearchAIModelProvider$GenerateRequest$Builder temperature(final Double temperature) {
        request.temperature = temperature;
        return this;
    }

    public SearchAIModelProvider$GenerateRequest$Builder maxTokens(final Integer maxTokens) {
        request.maxTokens = maxTokens;
        return this;
    }

    public SearchAIModelProvider$GenerateRequest$Builder model(final String model) {
        request.model = model;
        return this;
    }

    public SearchAIModelProvider$GenerateRequest build() {
        return request;
    }
}
