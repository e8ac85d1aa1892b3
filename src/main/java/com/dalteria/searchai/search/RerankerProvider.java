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
     * @throws RerankerException if reranking fails
     */
    List<Double> rerank(String query, List<String> documents) throws RerankerException;

    /**
     * Rerank and return documents with their indices and scores.
     *
     * @param query     The search query
     * @param documents The documents to rerank
     * @param topK      Number of top results to return
     * @return List of reranked results with scores
     * @throws RerankerException if reranking fails
     */
    List<RankedResult> rerankTopN(String query, List<String> documents, int topK)
            throws RerankerException;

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

    /**
     * Exception thrown when reranking fails.
     */
    class RerankerException extends Exception {

        public RerankerException(String message) {
            super(message);
        }

        public RerankerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Result from reranking a single document.
     */
    class RankedResult {

        private final int index;
        private final double score;
        private final String text;
        private static final String[] lookupStrings;

        static {
            // Decodes the text pieces used by toString
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char pieceLength = '\u0013';
            int position = -1;
            while (true) {
                position++;
                char[] chars = packed.substring(position, position + pieceLength).toCharArray();
                for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 91;
                            break;
                        case 1:
                            mask = 24;
                            break;
                        case 2:
                            mask = 89;
                            break;
                        case 3:
                            mask = 79;
                            break;
                        case 4:
                            mask = 87;
                            break;
                        case 5:
                            mask = 103;
                            break;
                        default:
                            mask = 10;
                            break;
                    }
                    chars[charIndex] = (char) (chars[charIndex] ^ (33 ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += pieceLength) < packedLength) {
                    pieceLength = packed.charAt(position);
                    continue;
                }
                break;
            }
            lookupStrings = decoded;
        }

        public RankedResult(int index, double score, String text) {
            this.index = index;
            this.score = score;
            this.text = text;
        }

        public int getIndex() {
            return index;
        }

        public double getScore() {
            return score;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return lookupStrings[0]
                    + index + lookupStrings[1]
                    + score + "";
        }
    }
}
