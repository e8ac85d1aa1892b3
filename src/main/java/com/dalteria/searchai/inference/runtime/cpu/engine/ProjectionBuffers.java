/*
 * Plain holder of native segments, heap arrays and byte sizes, with no logic of its own; segments
 * come from an automatic arena, so they are freed only after the holder becomes unreachable.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

final class ProjectionBuffers {
        final Arena arena = Arena.ofAuto();
        MemorySegment weightBuffer;
        MemorySegment scaleBuffer;
        MemorySegment sumBuffer;
        MemorySegment inBuffer;
        MemorySegment outBuffer;
        MemorySegment rowBuffer;
        MemorySegment tileBuffer;
        MemorySegment idxBuffer;
        float[] weights;
        float[] scales;
        float[] sums;
        float[] inputs;
        float[] outputs;
        long weightBytes;
        long scaleBytes;
        long sumBytes;
        long inBytes;
        long outBytes;
        long tileBytes;
    }
