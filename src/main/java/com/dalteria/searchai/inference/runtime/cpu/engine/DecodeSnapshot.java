package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.Objects;

/**
 * Point-in-time copy of a {@link DecodeState}: the first {@code length} KV rows plus cloned
 * per-layer positions and state arrays, so later writes to the live state do not reach it.
 */
final class DecodeSnapshot {

    final int length;
    final KvCache kvCache;
    final float[][] keys, values;
    final int[] positions;

    DecodeSnapshot(MoeGgufRunner runner, DecodeState state, int length) {
        Objects.requireNonNull(runner);
        this.length = length;
        this.kvCache = state.kvCache.copyFirst(length);
        this.positions = state.positions.clone();
        this.keys = new float[runner.layerCount][];
        this.values = new float[runner.layerCount][];
        for (int layer = 0; layer < runner.layerCount; layer++) {
            if (runner.attentionLayer[layer]) continue;
            this.keys[layer] = state.keys[layer].clone();
            this.values[layer] = state.values[layer].clone();
        }
    }
}
