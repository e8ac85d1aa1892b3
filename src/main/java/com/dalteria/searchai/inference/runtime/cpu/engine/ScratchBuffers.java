/*
 * Fields only: paired native segments and heap arrays with byte sizes, left null or zero until
 * other code fills them; the arena's segments live while the holder stays reachable.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/** Scratch native segments and heap arrays, allocated from an automatic arena. */
final class ScratchBuffers {
        final Arena arena = Arena.ofAuto();
        MemorySegment scaleBuffer;
        MemorySegment sumBuffer;
        MemorySegment rowBuffer;
        MemorySegment tmpBuffer;
        float[] scaleValues;
        float[] sumValues;
        byte[] rowCodes;
        byte[] tmpCodes;
        float[] rowValues;
        float[] tmpValues;
        long scaleBytes;
        long sumBytes;
        long rowBytes;
        long tmpBytes;
    }
