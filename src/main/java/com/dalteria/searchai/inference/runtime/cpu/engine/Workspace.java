/*
 * Holds reusable quantisation buffers sized by reserve, which grows them when needed and never
 * shrinks them. Callers reserve before each use, and buffer contents are not kept across a growth.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/** Per-thread scratch for int8 matvecs: activation quantisation arrays and off-heap input/scale/output segments. */
final class Workspace {
    byte[] quantBuf = new byte[0];
    float[] scaleBuf = new float[0];
    MemorySegment quantSeg;
    MemorySegment scaleSeg;
    MemorySegment outSeg;
    private int capacity;

    /** Ensures room for {@code n} inputs, {@code n} outputs and {@code n / 256} block scales. */
    void reserve(int n) {
        if (n <= capacity) {
            return;
        }
        // Rounds up: n = 2*BLOCK + 1 needs 3 scale blocks.
        int blocks = (n + NativeI8mm.BLOCK - 1) / NativeI8mm.BLOCK;
        quantBuf = new byte[n];
        scaleBuf = new float[blocks];
        // Each growth uses a new automatic arena, so the collector frees earlier segments once
        // they are unreachable.
        Arena arena = Arena.ofAuto();
        quantSeg = arena.allocate(n);
        scaleSeg = arena.allocate((long) blocks * Float.BYTES, Float.BYTES);
        outSeg = arena.allocate((long) n * Float.BYTES, Float.BYTES);
        capacity = n;
    }
}
