/*
 * Grow-only native buffers: each capacity rises only when a larger request arrives, and raising it
 * allocates fresh segments without copying the old contents.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

final class ReserveBuffers {
        final Arena arena = Arena.ofAuto();
        MemorySegment outputBuffer;
        MemorySegment tokenBuffer, scaleBuffer, sumBuffer;
        int tokenCapacity;
        int outputCapacity;
        void reserve(int tokenCapacity, int outputCapacity) {
            if (tokenCapacity > this.tokenCapacity) {
                tokenBuffer = arena.allocate(tokenCapacity);
                // For 1024 token bytes this gives 4 scale floats (16 bytes) and 32 sum floats (128
                // bytes).
                scaleBuffer = arena.allocate((long) (tokenCapacity / 256) * 4);
                sumBuffer = arena.allocate((long) (tokenCapacity / 32) * 4);
                this.tokenCapacity = tokenCapacity;
            }
            if (outputCapacity > this.outputCapacity) {
                outputBuffer = arena.allocate((long) outputCapacity * 4);
                this.outputCapacity = outputCapacity;
            }
        }
    }
