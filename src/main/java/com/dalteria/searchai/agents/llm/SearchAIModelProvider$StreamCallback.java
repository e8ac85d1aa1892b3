package com.dalteria.searchai.agents.llm;

/**
 * Callback interface for streaming responses.
 */
public interface SearchAIModelProvider$StreamCallback {

    /**
     * Called when a token is received.
     */
    void onToken(String token);

    /**
     * Called when streaming is complete.
     */
    void onComplete(String fullContent, int inputTokens, int outputTokens);

    /**
     * Called when an error occurs.
     */
    void onError(Exception error);

}
