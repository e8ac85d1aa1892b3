/*
 * Splits an index range in halves through fork/join until each piece is at most chunk long, then
 * runs the body on each piece.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.concurrent.RecursiveAction;

/** Fork/join task that runs a {@link ParFor.Range} over {@code [lo, hi)}, halving until a chunk is small enough. */
final class RangeTask extends RecursiveAction {
    private static final long serialVersionUID = 1L;
    /**
     * transient keeps the body out of serialization, which RecursiveAction supports.
     */
    private final transient ParFor.Range body;
    private final int lo;
    private final int hi;
    private final int chunk;

    RangeTask(ParFor.Range body, int lo, int hi, int chunk) {
        this.body = body;
        this.lo = lo;
        this.hi = hi;
        // Clamped to at least 1 so that splitting always ends.
        this.chunk = Math.max(1, chunk);
    }

    @Override
    protected void compute() {
        if (hi - lo <= chunk) {
            body.run(lo, hi);
            return;
        }
        // Example lo=0, hi=10, chunk=3: splits into [0,5) and [5,10), then into [0,2), [2,5),
        // [5,7) and [7,10).
        int mid = lo + (hi - lo) / 2;
        invokeAll(new RangeTask(body, lo, mid, chunk), new RangeTask(body, mid, hi, chunk));
    }
}
