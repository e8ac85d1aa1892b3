package com.dalteria.searchai.search;

/**
 * Exception thrown when reranking fails.
 */
public class RerankerProvider$RerankerException extends Exception {

    public RerankerProvider$RerankerException(String message) {
        super(message);
    }

    public RerankerProvider$RerankerException(String message, Throwable cause) {
        super(message, cause);
    }
}
