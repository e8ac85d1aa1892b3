/*
 * Holds one platform answer as an immutable value: every field is set once by a constructor and
 * only read afterwards.
 */
package com.dalteria.searchai.chatbot;

/**
 * Answer of an LLM platform: the text, the HTTP status, the raw provider body and, for reasoning
 * models, the reasoning text and its token count.
 */
public class LLMResponse {

    private final String content;
    private final int statusCode;
    private final String rawResponse;
    private final String reasoningContent;
    private final int reasoningTokens;

    public LLMResponse(String content, int statusCode, String rawResponse) {
        // Plain answers get a null reasoning text and zero reasoning tokens, so a null
        // reasoningContent means the platform reported none.
        this(content, statusCode, rawResponse, null, 0);
    }

    public LLMResponse(String content, int statusCode, String rawResponse, String reasoningContent, int reasoningTokens) {
        this.content = content;
        this.statusCode = statusCode;
        this.rawResponse = rawResponse;
        this.reasoningContent = reasoningContent;
        this.reasoningTokens = reasoningTokens;
    }

    public String getContent() { return content; }
    public int getStatusCode() { return statusCode; }
    public String getRawResponse() { return rawResponse; }
    public String getReasoningContent() { return reasoningContent; }
    public int getReasoningTokens() { return reasoningTokens; }
}
