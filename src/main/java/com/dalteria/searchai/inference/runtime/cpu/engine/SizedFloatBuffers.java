/*
 * Two independent grow-only float buffers, each a native segment paired with a heap array of the
 * same count.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

final class SizedFloatBuffers {
        final Arena arena = Arena.ofAuto();
        MemorySegment xBuffer;
        MemorySegment yBuffer;
        long xCapacity = 0;
        long yCapacity = 0;
        float[] xValues;
        float[] yValues;

        /**
         * x and y grow separately; a side that grows gets fresh storage without its old values,
         * and its segment takes count * 4 bytes, so 1000 floats take 4000 bytes.
         */
        void reserve(long xCount, long yCount) {
            if (xCapacity < xCount) {
                xBuffer = arena.allocate(xCount * 4);
                xValues = new float[(int) xCount];
                xCapacity = xCount;
            }
            if (yCapacity < yCount) {
                yBuffer = arena.allocate(yCount * 4);
                yValues = new float[(int) yCount];
                yCapacity = yCount;
            }
        }
    }
