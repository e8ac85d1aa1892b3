/*
 * Immutable description of a kernel to compile or load, validated when constructed.
 */
package com.dalteria.searchai.inference.core.runtime;

import java.util.Map;
import java.util.Objects;

/**
 * A kernel to compile or load: source text or a binary, its language, entry point and compiler options.
 */
public record KernelProgram(Kind kind, String language, Object payload, String entryPoint, Map<String, String> options) {

    public enum Kind {
        SOURCE, BINARY
    }

    public KernelProgram {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(language, "language");
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(entryPoint, "entryPoint");
        // Map.copyOf makes the options immutable. It throws NullPointerException for a null map or
        // for null keys or values.
        options = Map.copyOf(options);
        // The payload type must match the kind: SOURCE needs a String and BINARY needs a byte[]. A
        // byte[] given as SOURCE fails here.
        if (kind == Kind.SOURCE ? !(payload instanceof String) : !(payload instanceof byte[])) {
            throw new IllegalArgumentException(kind + " program with payload " + payload.getClass().getSimpleName());
        }
    }

    /**
     * Source programs built here carry no compiler options.
     */
    public static KernelProgram source(String language, String source, String entryPoint) {
        return new KernelProgram(Kind.SOURCE, language, source, entryPoint, Map.of());
    }
}
