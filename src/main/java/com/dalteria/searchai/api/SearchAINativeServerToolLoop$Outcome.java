package com.dalteria.searchai.api;

public final class SearchAINativeServerToolLoop$Outcome {
    public final String content;
    public final String reasoning;
    public final String finishReason;
    public final int promptTokens;
    public final int completionTokens;
    public final String backend;
    public final int iterations;
    public final int toolCalls;

    SearchAINativeServerToolLoop$Outcome(String content, String reasoning, String finishReason,
                                         int promptTokens, int completionTokens, String backend,
                                         int iterations, int toolCalls) {
        this.content = content;
        this.reasoning = reasoning;
        this.finishReason = finishReason;
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.backend = backend;
        this.iterations = iterations;
        this.toolCalls = toolCalls;
    }
}
