/*
 * Holds reusable float buffers for decoding a single position: fixed vectors sized from the
 * runner's dimensions when constructed, plus score and feed-forward buffers that grow on demand
 * and are reused across calls.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

/** Scratch vectors for decoding one position of a {@link MoeGgufRunner} model. */
final class DecodeWorkspace {
    final float[] xb, xb2, q, k, v, att, row;
    private float[] scores = new float[256];
    private final float[][] hidden = new float[2][0];

    DecodeWorkspace(MoeGgufRunner runner) {
        int kvDim = runner.kvHeadCount * runner.headDim;
        xb = new float[runner.embeddingDim];
        xb2 = new float[runner.embeddingDim];
        q = new float[runner.headCount * runner.headDim];
        att = new float[runner.headCount * runner.headDim];
        k = new float[kvDim];
        v = new float[kvDim];
        row = new float[runner.headDim];
    }

    /** Attention scores for {@code n} positions. */
    float[] scores(int n) {
        if (scores.length < n) {
            // Grows to at least double the old length, so a rising n (e.g. 256 then 300 gives 512)
            // reallocates rarely; the returned array may be longer than n.
            scores = new float[Math.max(n, scores.length * 2)];
        }
        return scores;
    }

    /** Feed-forward buffer {@code which} (0 or 1) of at least {@code n} values. */
    float[] hidden(int n, int which) {
        if (hidden[which].length < n) {
            hidden[which] = new float[n];
        }
        return hidden[which];
    }
}
