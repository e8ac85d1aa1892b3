/*
 * Contract for turning text into float vectors, one text or a batch, with the model's dimension,
 * name and model reported alongside. Callers can check isAvailable before embedding and call
 * shutdown when done; failures reach them as the nested checked EmbeddingException.
 */
package com.dalteria.searchai.search;

import java.util.List;

/**
 * Interface for embedding providers.
 */
public interface EmbeddingProvider {

    /** Embeds one text. */
    float[] embed(String text) throws EmbeddingException;

    /** Embeds several texts in one call, in order. */
    List<float[]> embedBatch(List<String> texts) throws EmbeddingException;

    /** Vector dimension of the model. */
    int getDimension();

    /** Provider identifier. */
    String getName();

    /** Model name or path. */
    String getModel();

    /** True when the provider can process requests. */
    boolean isAvailable();

    /** Releases resources held by the provider. */
    void shutdown();

    /** Failure of an embedding call. */
    class EmbeddingException extends Exception {
        public EmbeddingException(String message) {
            super(message);
        }

        /**
         * Keeps the underlying failure as the cause so callers can log or unwrap it.
         */
        public EmbeddingException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
