package com.dalteria.searchai.inference.runtime.batch;

/** Top-k token ids and their values for one row. */
public final class BatchBackend$TopK {
    public final int[] ids;
    public final float[] vals;
    public final int s;
    public BatchBackend$TopK(int[] ids, float[] vals, int s) {
        this.ids = ids;
        this.vals = vals;
        this.s = s;
    }
}
