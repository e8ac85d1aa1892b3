/*
 * Serves as an abstract layer over OpenAIProvider that adds no behaviour of its own: it only
 * passes the connection settings up, so its subclasses share every OpenAI request path.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.OkHttpClient;

/**
 * Base of self-hosted servers that speak the OpenAI chat API with image input (vLLM, SGLang):
 * requests, streaming and image messages are handled by {@link OpenAIProvider}; subclasses name the platform.
 */
public abstract class OpenAICompatibleMultimodalProvider extends OpenAIProvider {

    protected OpenAICompatibleMultimodalProvider(String baseUrl, String apiKey, OkHttpClient httpClient, ObjectMapper objectMapper) {
        super(baseUrl, apiKey, httpClient, objectMapper);
    }
}
