/*
 * Names the compute backend chosen for the native runtime and converts between configuration text
 * and the lower-case form sent in payloads.
 */
package com.dalteria.searchai.inference;

import java.util.Locale;

/** Compute backend of the native inference runtime, as configured and as reported on the wire. */
public enum NativeInferenceBackend {
    /** Use CUDA when a usable GPU is present, otherwise the CPU. */
    AUTO,
    CPU,
    CUDA,
    /** No backend is available. */
    NONE;

    /** Parses a configured backend name case-insensitively; blank or unknown names mean {@link #AUTO}. */
    public static NativeInferenceBackend fromConfig(String value) {
        if (value == null || value.isBlank()) {
            return AUTO;
        }
        // Matching uses the trimmed upper-case name, so " cuda " gives CUDA.
        String v = value.trim().toUpperCase(Locale.ROOT);
        for (NativeInferenceBackend backend : values()) {
            if (backend.name().equals(v)) {
                return backend;
            }
        }
        // "GPU" is accepted as an alias for CUDA; any other unknown name, such as "tpu", falls
        // back to AUTO instead of failing.
        return "GPU".equals(v) ? CUDA : AUTO;
    }

    /** The lower-case name used in health and response payloads. */
    public String wire() {
        return name().toLowerCase(Locale.ROOT);
    }
}
