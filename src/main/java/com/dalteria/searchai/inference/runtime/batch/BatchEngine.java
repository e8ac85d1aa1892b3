/*
 * Holds the data the batch engine works on. SampleParams carries one request's sampling and stop
 * settings. Seq tracks one running sequence: its tokens, positions and counters, its own copy of
 * the sampling settings, guided-decoding state and an output queue. A single static Random serves
 * every sequence whose rng is left at its default, and the class itself cannot be instantiated.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Continuous-batching generation over a {@link BatchBackend}: the per-request {@link SampleParams} and the
 * per-sequence {@link Seq} state, with the shared random source used when a request gives no seed.
 */
public final class BatchEngine {
    /**
     * Every Seq starts with this as its rng. java.util.Random is thread-safe, but concurrent
     * sequences then draw from one stream, so each result depends on how the other sequences
     * interleave their draws.
     */
    static final Random random = new Random();

    private BatchEngine() {
    }

    /** Per-request sampling & generation controls. */
    public static final class SampleParams {
        /**
         * Defaults are 256 tokens, temperature 0, topP 1, penalties and minP at their neutral
         * values, topK 0, and null for each unset collection.
         */
        public int maxTokens = 256;
        public double temperature = 0, topP = 1, repetitionPenalty = 1.0;
        public int topK = 0;
        public double minP = 0.0;
        public double frequencyPenalty = 0.0;
        public double presencePenalty = 0.0;
        /**
         * A boxed Long, so that null can stand for a request that gave no seed.
         */
        public Long seed = null;
        public int minTokens = 0; public boolean ignoreEos = false;
        public List<String> stops = null;
        public Set<Integer> stopTokenIds = null;
        public Map<Integer, Double> logitBias = null;
        public boolean jsonMode = false;
        public Guided.Constraint constraint = null;
    }

    /**
     * State of one sequence. Most fields are package-private; only ids and the four accessors
     * below are public.
     */
    public static final class Seq {
        public int[] ids;
        int promptTokens, cursor, outputLength;
        /**
         * Per-token occurrence counts for this sequence, created with it and never replaced.
         */
        final Map<Integer,Integer> tokenCounts = new HashMap<>();
        int startPos;
        int pos, endPos, genTokens;
        int limit, remaining, maxTokens, minTokens, stepCount; double lastLogitSum;
        double temperature, topP = 1.0, repetitionPenalty = 1.0, minP; int topK; double frequencyPenalty, presencePenalty;
        /**
         * rng starts as the engine-wide Random shared by all sequences.
         */
        Random rng = BatchEngine.random; boolean ignoreEos; List<String> stops; Set<Integer> stopTokens, stopTokenIds;
        Map<Integer,Double> logitBias; boolean jsonMode; Guided.Constraint constraint; JsonGrammar.St grammarState;
        int[] generatedIds, pendingIds;
        /**
         * Unbounded queue of text pieces. The public queue() accessor hands it to a consumer, and
         * LinkedBlockingQueue lets producer and consumer threads use it concurrently.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        final StringBuilder output = new StringBuilder();
        boolean done, finished = false, cancelled = false;
        String finishReason = Seq.defaultFinishReason;
        int batchSlot;
        Object userData;
        public BlockingQueue<String> queue(){ return queue; }
        public int promptTokens(){ return promptTokens; }
        public int genTokens(){ return genTokens; }
        public String finishReason(){ return finishReason; }
        private static final String defaultFinishReason;

        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 21;
                        break;
                    case 3:
                        key = 95;
                        break;
                    case 4:
                        key = 123;
                        break;
                    case 5:
                        key = 40;
                        break;
                    default:
                        key = 113;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (42 ^ key));
            }
            defaultFinishReason = new String(chars).intern();
        }
    }
}
