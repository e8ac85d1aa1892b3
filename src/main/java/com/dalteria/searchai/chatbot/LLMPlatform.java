package com.dalteria.searchai.chatbot;

import java.util.Map;

public interface LLMPlatform {
    /**
     * Generate AI response based on the prompt.
     * @param requestBody the request body
     * @param debug whether debug output is enabled
     * @return the LLM response
     */
    public LLMResponse generate(Map<String,Object> requestBody, boolean debug) throws LLMServiceException;

    /**
     * Execute chat request and return raw response
     * @param requestBody the request body as a map
     * @param debug whether debug output is enabled
     * @return raw response string
     */
    public String chat(Map<String,Object> requestBody, boolean debug) throws LLMServiceException;

    /**
     * Execute chat request and return LLMResponse with usage metadata
     * @param requestBody the request body as a map
     * @param debug whether debug output is enabled
     * @return LLMResponse containing content and metadata (token usage, etc.)
     */
    default LLMResponse chatWithUsage(Map<String,Object> requestBody, boolean debug) throws LLMServiceException {
        String response = chat(requestBody, debug);
        return new LLMResponse(response, 200, null);
    }

    /**
     * Get the name of this LLM Platform
     * @return platform name
     */
    public String getName();

    /**
     * Check if the platform supports streaming responses
     * @return true if streaming is supported
     */
    default boolean supportsStreaming() {
        return false;
    }

    /**
     * Stream chat response (for platforms that support it)
     * @param requestBody the request body as a map
     * @param callback callback for streaming tokens
     * @param debug whether debug output is enabled
     */
    default void chatStream(Map<String,Object> requestBody, StreamCallback callback, boolean debug)
            throws LLMServiceException {
        // Default implementation: fall back to non-streaming
        try {
            String response = chat(requestBody, debug);
            callback.onToken(response);
            callback.onComplete(response, 0, 0);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Check if the platform supports thinking/reasoning mode
     * @return true if thinking mode is supported
     */
    default boolean supportsThinkingMode() {
        return false;
    }

    /**
     * Chat with thinking/reasoning mode enabled
     * @param requestBody the request body as a map
     * @param thinkingConfig configuration for thinking mode
     * @param debug whether debug output is enabled
     * @return LLMResponse with reasoning content if available
     */
    default LLMResponse chatWithThinking(Map<String,Object> requestBody, ThinkingConfig thinkingConfig, boolean debug)
            throws LLMServiceException {
        // Default implementation: ignore thinking config, return normal response
        String response = chat(requestBody, debug);
        return new LLMResponse(response, 200, "");
    }

    /**
     * Generate with thinking/reasoning mode enabled
     * @param requestBody the request body
     * @param thinkingConfig configuration for thinking mode
     * @param debug whether debug output is enabled
     * @return LLMResponse with reasoning content if available
     */
    default LLMResponse generateWithThinking(Map<String,Object> requestBody, ThinkingConfig thinkingConfig, boolean debug)
            throws LLMServiceException {
        // Default implementation: ignore thinking config, call regular generate
        return generate(requestBody, debug);
    }

    /**
     * Get the list of models that support thinking/reasoning mode
     * @return array of model names/patterns that support thinking
     */
    default String[] getThinkingSupportedModels() {
        return new String[0];
    }

    /**
     * Check if a specific model supports thinking mode
     * @param modelName the model name to check
     * @return true if the model supports thinking mode
     */
    default boolean modelSupportsThinking(String modelName) {
        if (!supportsThinkingMode() || modelName == null) {
            return false;
        }
        String[] supportedModels = getThinkingSupportedModels();
        for (String supported : supportedModels) {
            if (modelName.contains(supported) || supported.contains(modelName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback interface for streaming response and reasoning tokens
     */
    interface StreamCallback {
        /**
         * Called when a response token is received
         * @param token the response token content
         */
        void onToken(String token);

        /**
         * Called when a reasoning/thinking token is received
         * @param token the reasoning token content
         */
        default void onReasoningToken(String token) {
            // Default does nothing - platforms that don't support thinking can ignore this
        }

        /**
         * Called when streaming is complete
         * @param fullContent the complete response content
         * @param inputTokens number of input tokens used
         * @param outputTokens number of output tokens used
         */
        void onComplete(String fullContent, int inputTokens, int outputTokens);

        /**
         * Called when an error occurs
         * @param error the exception that occurred
         */
        void onError(Exception error);
    }
}
