package com.dalteria.searchai.inference.runtime.cpu.engine;

/** Storage format of {@link KvCache} rows: half floats, or 8-/4-bit min/scale groups. */
public enum KvCache$Kind {
    FP16, Q8, Q4
}
