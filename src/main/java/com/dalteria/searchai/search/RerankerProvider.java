package com.dalteria.searchai.search;

import java.util.List;

/**
 * Interface for reranker providers.
 */
public interface RerankerProvider {

    /**
     * Rerank a list of documents against a query.
     *
     * @param query     The search query
     * @param documents The documents to rerank
     * @return List of relevance scores for the documents
     * @throws RerankerProvider$RerankerException if reranking fails
     */
    List<Double> rerank(String query, List<String> documents) throws RerankerProvider$RerankerException;

    /**
     * Rerank and return documents with their indices and scores.
     *
     * @param query     The search query
     * @param documents The documents to rerank
     * @param topK      Number of top results to return
     * @return List of reranked results with scores
     * @throws RerankerProvider$RerankerException if reranking fails
     */
    List<RerankerProvider$RankedResult> rerankTopN(String query, List<String> documents, int topK)
            throws RerankerProvider$RerankerException;

    /**
     * Check if the provider is available and ready.
     *
     * @return true if the provider can process requests
     */
    boolean isAvailable();

    /**
     * Get the provider name.
     *
     * @return Provider identifier
     */
    String getName();

    /**
     * Get the model name being used.
     *
     * @return Model name or identifier
     */
    String getModel();

    /**
     * Get the maximum input length the reranker supports.
     *
     * @return Maximum input length
     */
    int getMaxLength();

    /**
     * Release resources held by the provider.
     */
    void shutdown();
}
