package com.dalteria.searchai.inference;

import java.util.Map;

/**
 * Generation result from {@link SearchAINativeInferenceRuntime#generate(NativeInferenceRequest)}.
 *
 * @param text generated text content
 * @param finishReason why generation stopped
 * @param promptTokens tokens consumed by the input prompt
 * @param completionTokens tokens produced in the output
 * @param backend backend identifier
 * @param model actual model name used for this generation
 * @param latencyMs total wall-clock latency in milliseconds
 * @param prefillMs prefill phase latency (prompt processing), 0 by default
 * @param decodeMs decode phase latency (token generation), 0 by default
 * @param diagnostics arbitrary key-value diagnostics for debugging
 *
 * @see SearchAINativeInferenceRuntime
 * @see NativeInferenceRequest
 */
public final class NativeInferenceResult {

    private final String text;
    private final String finishReason;
    private final int promptTokens;
    private final int completionTokens;
    private final String backend;
    private final String model;
    private final long latencyMs;
    private final long prefillMs;
    private final long decodeMs;
    private final Map<String, Object> diagnostics;

    NativeInferenceResult(NativeInferenceResult$Builder builder) {
        this.text = builder.text;
        this.finishReason = builder.finishReason;
        this.promptTokens = builder.promptTokens;
        this.completionTokens = builder.completionTokens;
        this.backend = builder.backend;
        this.model = builder.model;
        this.latencyMs = builder.latencyMs;
        this.prefillMs = builder.prefillMs;
        this.decodeMs = builder.decodeMs;
        this.diagnostics = builder.diagnostics;
    }

    /** @return generated text content */
    public String text() { return text; }

    /** @return why generation stopped */
    public String finishReason() { return finishReason; }

    /** @return tokens consumed by input */
    public int promptTokens() { return promptTokens; }

    /** @return tokens produced in output */
    public int completionTokens() { return completionTokens; }

    /** @return total tokens (prompt + completion) */
    public int totalTokens() { return promptTokens + completionTokens; }

    /** @return backend identifier that generated this result */
    public String backend() { return backend; }

    /** @return actual model name used */
    public String model() { return model; }

    /** @return total wall-clock latency in milliseconds */
    public long latencyMs() { return latencyMs; }

    /** @return prefill phase latency in milliseconds */
    public long prefillMs() { return prefillMs; }

    /** @return decode phase latency in milliseconds */
    public long decodeMs() { return decodeMs; }

    /**
     * Diagnostics key-value pairs for debugging and observability.
     */
    public Map<String, Object> diagnostics() { return diagnostics; }

    /** Factory for fluent construction. */
    public static NativeInferenceResult$Builder builder() { return new NativeInferenceResult$Builder(); }
}
