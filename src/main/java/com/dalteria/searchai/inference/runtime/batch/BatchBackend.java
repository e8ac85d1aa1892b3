/*
 * Contract that the batch engine drives. A prompt is encoded, prefilled into a slot, and then
 * every step calls one decode variant with parallel arrays of slots, tokens and positions. The
 * variants differ only in what they return: full logits rows, one argmax token per slot, the best
 * S candidates per slot, or greedy tokens that verify a draft.
 */
package com.dalteria.searchai.inference.runtime.batch;

/**
 * A model backend for continuous batching: sequences live in slots; a prompt is prefilled into a slot and then
 * all active slots advance together one token (or a verified lookahead draft) per step.
 */
public interface BatchBackend {

    /** Vocabulary size (length of a logits row). */
    int vocab();

    /** End-of-sequence token id. */
    int eos();

    /** Number of sequence slots. */
    int maxSeqs();

    /** Maximum tokens per sequence. */
    int maxSeqLen();

    String decodeToken(int id);

    /** Token ids of a prompt, rendered through the chat template when {@code chat}. */
    int[] encode(String prompt, boolean chat);

    /** Runs the prompt into a slot; returns the logits after its last token. */
    float[] prefill(int slot, int[] ids);

    /** One decode step for each (slot, token, position); returns the logits rows concatenated. */
    float[] decode(int[] slots, int[] tokens, int[] positions);

    /** One decode step returning the greedy next token per slot after a repetition penalty over recent tokens. */
    int[] decodeArgmax(int[] slots, int[] tokens, int[] positions, int[] recentFlat, int rln, float penalty);

    /** One decode step returning the {@code S} best candidates per slot. */
    TopK decodeTopK(int[] slots, int[] tokens, int[] positions, int[] recentFlat, int rln, float penalty, int S);

    /** Verifies a draft continuation in one slot; returns the greedy token after each draft position. */
    int[] decodeLookahead(int slot, int[] draft, int basePos, int[] recentBefore, int rln, float penalty);

    /** Top-k token ids and their values for one row. */
    final class TopK {
        /**
         * The constructor keeps the arrays as passed, without copying them.
         */
        public final int[] ids;
        public final float[] vals;
        public final int s;
        public TopK(int[] ids, float[] vals, int s) {
            this.ids = ids;
            this.vals = vals;
            this.s = s;
        }
    }
}
