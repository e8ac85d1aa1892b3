/*
 * Lazily sized scratch for quantized products: native segments and matching heap arrays, all drawn
 * from one automatic arena.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

final class QuantBuffers {
        final Arena arena = Arena.ofAuto();
        MemorySegment weightBuffer;
        MemorySegment scaleBuffer;
        MemorySegment sumBuffer;
        MemorySegment inBuffer;
        MemorySegment outBuffer;
        MemorySegment rowBuffer;
        MemorySegment tileBuffer;
        MemorySegment idxBuffer;
        float[] scales, sums, inputs, outputs, rows;
        int[] codes, idx;
        byte[] tile, inputTile;
        boolean allocated;
        // allocates once; later calls keep the first sizes
        void size(int k, int n, int batch) {
            if (allocated) return;
            // Block counts truncate: k = 4096 gives 16 blocks, so 64 scale bytes and 16*8*4 = 512
            // sum bytes, while k = 300 gives 1 block and the last 44 elements get no block entry.
            int blocks = k / 256, blocks1 = n / 256;
            // One byte per weight element, unlike the float buffers below, which take 4 bytes per
            // value.
            weightBuffer = arena.allocate(k);
            scaleBuffer = arena.allocate((long) blocks * 4);
            sumBuffer = arena.allocate((long) blocks * 8 * 4);
            // Input and output segments both hold batch * n floats.
            inBuffer = arena.allocate((long) batch * n * 4);
            outBuffer = arena.allocate((long) batch * n * 4);
            rowBuffer = arena.allocate((long) batch * k * 4);
            tileBuffer = arena.allocate((long) batch * n);
            idxBuffer = arena.allocate((long) batch * blocks1 * 4);
            tile = new byte[k];
            scales = new float[blocks];
            codes = new int[blocks * 8];
            inputTile = new byte[n];
            sums = new float[blocks1];
            idx = new int[blocks1 * 8];
            inputs = new float[batch * n];
            outputs = new float[batch * n];
            rows = new float[batch * k];
            allocated = true;
        }
    }
