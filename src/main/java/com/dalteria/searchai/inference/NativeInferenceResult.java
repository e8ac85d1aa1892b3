package com.dalteria.searchai.inference;

import java.util.HashMap;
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

    NativeInferenceResult(Builder builder) {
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
    public static Builder builder() { return new Builder(); }

    /** Builder for {@link NativeInferenceResult}. */
    public static final class Builder {
        String text = "";
        String finishReason = Builder.DEFAULT_FINISH_REASON;
        int promptTokens = 0;
        int completionTokens = 0;
        String backend;
        String model;
        long latencyMs = 0;
        long prefillMs = 0;
        long decodeMs = 0;
        Map<String, Object> diagnostics = new java.util.HashMap<>();
        private static final String DEFAULT_FINISH_REASON;

        // Decodes the obfuscated default finish reason.
        static {
            char[] chars = "".toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 3;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 17;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (28 ^ mask));
            }
            DEFAULT_FINISH_REASON = new String(chars).intern();
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder finishReason(String reason) {
            this.finishReason = reason;
            return this;
        }

        public Builder promptTokens(int count) {
            this.promptTokens = count;
            return this;
        }

        public Builder completionTokens(int count) {
            this.completionTokens = count;
            return this;
        }

        public Builder backend(String backend) {
            this.backend = backend;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder latencyMs(long ms) {
            this.latencyMs = ms;
            return this;
        }

        public Builder prefillMs(long ms) {
            this.prefillMs = ms;
            return this;
        }

        public Builder decodeMs(long ms) {
            this.decodeMs = ms;
            return this;
        }

        public Builder diagnostics(Map<String, Object> diag) {
            this.diagnostics = diag != null ? diag : new java.util.HashMap<>();
            return this;
        }

        public Builder putDiagnostic(String key, Object value) {
            this.diagnostics.put(key, value);
            return this;
        }

        public NativeInferenceResult build() {
            return new NativeInferenceResult(this);
        }
    }
}
