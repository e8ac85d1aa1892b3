package com.dalteria.searchai.inference;

import java.util.HashMap;
import java.util.Map;

/** Builder for {@link NativeInferenceResult}. */
public final class NativeInferenceResult$Builder {
    String text = "";
    String finishReason = NativeInferenceResult$Builder.DEFAULT_FINISH_REASON;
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

    public NativeInferenceResult$Builder text(String text) {
        this.text = text;
        return this;
    }

    public NativeInferenceResult$Builder finishReason(String reason) {
        this.finishReason = reason;
        return this;
    }

    public NativeInferenceResult$Builder promptTokens(int count) {
        this.promptTokens = count;
        return this;
    }

    public NativeInferenceResult$Builder completionTokens(int count) {
        this.completionTokens = count;
        return this;
    }

    public NativeInferenceResult$Builder backend(String backend) {
        this.backend = backend;
        return this;
    }

    public NativeInferenceResult$Builder model(String model) {
        this.model = model;
        return this;
    }

    public NativeInferenceResult$Builder latencyMs(long ms) {
        this.latencyMs = ms;
        return this;
    }

    public NativeInferenceResult$Builder prefillMs(long ms) {
        this.prefillMs = ms;
        return this;
    }

    public NativeInferenceResult$Builder decodeMs(long ms) {
        this.decodeMs = ms;
        return this;
    }

    public NativeInferenceResult$Builder diagnostics(Map<String, Object> diag) {
        this.diagnostics = diag != null ? diag : new java.util.HashMap<>();
        return this;
    }

    public NativeInferenceResult$Builder putDiagnostic(String key, Object value) {
        this.diagnostics.put(key, value);
        return this;
    }

    public NativeInferenceResult build() {
        return new NativeInferenceResult(this);
    }
}
