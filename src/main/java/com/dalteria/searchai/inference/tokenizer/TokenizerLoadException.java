/*
 * Unchecked exception for tokenizer load failures, with an optional cause.
 */
package com.dalteria.searchai.inference.tokenizer;

/** Thrown when a tokenizer cannot be read or downloaded. */
public class TokenizerLoadException extends RuntimeException {
    /**
     * Fixed serial version id for this Serializable exception.
     */
    private static final long serialVersionUID = 1L;

    public TokenizerLoadException(String message) {
        super(message);
    }

    public TokenizerLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
