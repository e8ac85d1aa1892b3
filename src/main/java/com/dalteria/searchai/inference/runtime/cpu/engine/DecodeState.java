/*
 * Live decode caches for one request: one KV cache covering all layers plus, for each layer not
 * flagged as attention, a key-state and a value-state array. restore rolls all of them back to a
 * DecodeSnapshot taken from a state of the same runner, so the arrays must keep the sizes fixed
 * here.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.Objects;

final class DecodeState {
    final MoeGgufRunner runner;
    final float[][] keys, values;   // [layer] state rows; null where runner.attentionLayer[layer]
    final int[] positions;          // [layer] positions
    final KvCache kvCache;

    DecodeState(MoeGgufRunner runner, int window) {
        Objects.requireNonNull(runner);
        this.runner = runner;
        this.kvCache = KvCache.alloc(runner.layerCount, runner.kvHeadCount * runner.headDim, window);
        this.keys = new float[runner.layerCount][];
        this.positions = new int[runner.layerCount];
        this.values = new float[runner.layerCount][];
        // Clamped to 1 so a zero head size still yields non-empty arrays; with 2 key heads, 4
        // value heads and dimension 128, a row is (2*2+4)*128 = 1024 floats.
        int stateDim = Math.max(1, runner.stateHeadDim);
        int rowWidth = (2 * runner.stateKeyHeads + runner.stateValueHeads) * stateDim;
        for (int layer = 0; layer < runner.layerCount; layer++) {
            if (runner.attentionLayer[layer]) continue;
            this.keys[layer] = new float[runner.stateRows * rowWidth];
            this.values[layer] = new float[runner.stateValueHeads * stateDim * stateDim];
        }
    }


    /** Restores the caches to {@code snapshot} (positions, KV rows, per-layer state). */
    void restore(DecodeSnapshot snapshot) {
        kvCache.copyFrom(snapshot.kvCache, snapshot.length);
        System.arraycopy(snapshot.positions, 0, positions, 0, runner.layerCount);
        for (int layer = 0; layer < runner.layerCount; layer++) {
            if (runner.attentionLayer[layer]) continue;
            // The copy length comes from the live array, so the snapshot clone must be at least as
            // long; attention layers are skipped because both arrays are null there.
            System.arraycopy(snapshot.keys[layer], 0, keys[layer], 0, keys[layer].length);
            System.arraycopy(snapshot.values[layer], 0, values[layer], 0, values[layer].length);
        }
    }
}
