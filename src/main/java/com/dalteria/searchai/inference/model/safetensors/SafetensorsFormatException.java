/*
 * Unchecked exception, with an optional cause, for a malformed safetensors header or shard index,
 * so callers need not declare it.
 */
package com.dalteria.searchai.inference.model.safetensors;

/** Thrown when a safetensors header or shard index is malformed. */
public class SafetensorsFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SafetensorsFormatException(String message) {
        super(message);
    }

    public SafetensorsFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
