/*
 * Grow-only code, scale and sum buffers, all sized from one element count.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

final class SizedByteBuffers {
        final Arena arena = Arena.ofAuto();
        MemorySegment codeBuffer;
        MemorySegment scaleBuffer;
        MemorySegment sumBuffer;
        byte[] codeBytes;
        int capacity = 0;
        float[] sumValues;

        void reserve(int n) {
            // Growth discards old contents; n = 512 yields 3 scale floats (12 bytes), one more
            // than the 2 full blocks, and 512 sum floats.
            if (capacity >= n) return;
            capacity = n;
            codeBuffer = arena.allocate(n);
            scaleBuffer = arena.allocate((long) (n / 256 + 1) * 4);
            sumBuffer = arena.allocate((long) n * 4);
            codeBytes = new byte[n];
            sumValues = new float[n / 256 + 1];
        }
    }
