/*
 * Provides int8 block arithmetic for matrix-vector products. quantizeBlocks turns floats into
 * signed bytes with a max-abs scale per 256-value block, and packWeight applies it row by row into
 * arena-owned segments. gemvRows multiplies such a packed weight by an activation quantised the
 * same way. The K-quant entry points instead dequantise each GGUF weight row to floats and dot it
 * block by block against the int8 activation. Floats in segments are little-endian and read
 * unaligned.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.model.gguf.GGMLType;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;

/**
 * Int8 block kernels: weights and activations are quantised to signed bytes in blocks of {@link #BLOCK} values
 * with one float scale per block, and matrix-vector products accumulate in integers per block. This is the
 * portable Java implementation (no native library is bundled); the kernels over GGUF Q4_K/Q6_K weights serve
 * {@link QuantMatmul#matvecQ8Par} when its native path is switched on.
 */
public final class NativeI8mm {
    /** Values per quantisation block. */
    public static final int BLOCK = 256;
    /**
     * Every kernel below is plain Java, so these flags are constant.
     */
    public static final boolean AVAILABLE = true;
    public static final boolean LM_AVAILABLE = true;
    public static final boolean MOE_AVAILABLE = true;

    private static final ValueLayout.OfFloat FLOAT_LE = ValueLayout.JAVA_FLOAT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

    private NativeI8mm() {
    }

    /** A [N x K] weight quantised row-wise into K/{@link #BLOCK} int8 blocks per row, with their scales. */
    public record PackedWeight(MemorySegment qi8, MemorySegment scales, int N, int K) {}

    /** Quantises {@code x[offset, offset+k)} into {@code quant[0,k)} with one scale per block in {@code scales}. */
    public static void quantizeBlocks(float[] x, long offset, int k, byte[] quant, float[] scales) {
        int base = Math.toIntExact(offset);
        // Only whole blocks are processed: k / BLOCK of them, with any remainder left untouched.
        for (int b = 0; b < k / BLOCK; b++) {
            float max = 0f;
            for (int i = 0; i < BLOCK; i++) {
                max = Math.max(max, Math.abs(x[base + b * BLOCK + i]));
            }
            // max|x| / 127 maps the largest magnitude to ±127. A max of 2.54 gives scale 0.02, so
            // 1.0 quantises to 50. An all-zero block gets scale 0 and zero bytes.
            float scale = max / 127f;
            float inv = scale > 0 ? 1f / scale : 0f;
            scales[b] = scale;
            for (int i = 0; i < BLOCK; i++) {
                quant[b * BLOCK + i] = (byte) Math.round(x[base + b * BLOCK + i] * inv);
            }
        }
    }

    /** Quantises a row-major [rows x cols] weight into off-heap segments owned by {@code arena}. */
    public static PackedWeight packWeight(float[] w, int rows, int cols, Arena arena) {
        if (cols % BLOCK != 0) {
            throw new IllegalArgumentException("Column count " + cols + " is not a multiple of " + BLOCK);
        }
        int blocks = cols / BLOCK;
        // Layout: rows * cols bytes row-major, plus rows * blocks float scales, with row r's
        // scales starting at r * blocks.
        MemorySegment q = arena.allocate((long) rows * cols);
        MemorySegment s = arena.allocate((long) rows * blocks * Float.BYTES, Float.BYTES);
        byte[] rowQ = new byte[cols];
        float[] rowS = new float[blocks];
        for (int r = 0; r < rows; r++) {
            quantizeBlocks(w, (long) r * cols, cols, rowQ, rowS);
            MemorySegment.copy(rowQ, 0, q, ValueLayout.JAVA_BYTE, (long) r * cols, cols);
            MemorySegment.copy(rowS, 0, s, FLOAT_LE, (long) r * blocks * Float.BYTES, blocks);
        }
        return new PackedWeight(q, s, rows, cols);
    }

    /** {@code out[n] = W[n] . x} for rows {@code [n0, n1)}, with x given as int8 blocks and scales. */
    public static void gemvRows(MemorySegment xq, MemorySegment xs, PackedWeight w, MemorySegment out, int n0, int n1) {
        int k = w.K();
        int blocks = k / BLOCK;
        for (int n = n0; n < n1; n++) {
            long rowQ = (long) n * k;
            float sum = 0f;
            for (int b = 0; b < blocks; b++) {
                int dot = 0;
                for (int i = 0; i < BLOCK; i++) {
                    // Byte products add up in an int. 256 products of at most 128 * 128 come to
                    // about 4.2 million, well within range.
                    dot += w.qi8().get(ValueLayout.JAVA_BYTE, rowQ + b * BLOCK + i) * xq.get(ValueLayout.JAVA_BYTE, (long) b * BLOCK + i);
                }
                // Each block's integer dot is scaled back to a real value by both the weight and
                // the activation block scales.
                sum += dot * w.scales().get(FLOAT_LE, ((long) n * blocks + b) * Float.BYTES) * xs.get(FLOAT_LE, (long) b * Float.BYTES);
            }
            out.set(FLOAT_LE, (long) n * Float.BYTES, sum);
        }
    }

    /** Q4_K weight rows {@code [lo, hi)} times an int8-block activation; {@code sums} is not needed here. */
    public static void moeGemvQ4k(MemorySegment weights, MemorySegment xq, MemorySegment xs, MemorySegment sums,
                                  MemorySegment out, int in, int lo, int hi) {
        kQuantRows(GGMLType.Q4_K, weights, xq, xs, out, in, lo, hi);
    }

    /** Q6_K weight rows {@code [lo, hi)} times an int8-block activation. */
    public static void moeGemvQ6k(MemorySegment weights, MemorySegment xq, MemorySegment xs, MemorySegment out,
                                  int in, int lo, int hi) {
        kQuantRows(GGMLType.Q6_K, weights, xq, xs, out, in, lo, hi);
    }

    private static void kQuantRows(GGMLType type, MemorySegment weights, MemorySegment xq, MemorySegment xs,
                                   MemorySegment out, int in, int lo, int hi) {
        long rowBytes = (long) (in / type.getBlockSize()) * type.getTypeSize();
        float[] row = new float[in];
        for (int r = lo; r < hi; r++) {
            // Row r starts r * rowBytes from the start of weights. out is indexed by the same r,
            // so separate [lo, hi) ranges write separate slots.
            QuantMatmul.dequantRow(weights, type, r * rowBytes, in, row);
            float sum = 0f;
            for (int b = 0; b < in / BLOCK; b++) {
                float partial = 0f;
                for (int i = 0; i < BLOCK; i++) {
                    // Float weights times int8 activations, rescaled only by the activation scale,
                    // because the dequantised row already holds real values.
                    partial += row[b * BLOCK + i] * xq.get(ValueLayout.JAVA_BYTE, (long) b * BLOCK + i);
                }
                sum += partial * xs.get(FLOAT_LE, (long) b * Float.BYTES);
            }
            out.set(FLOAT_LE, (long) r * Float.BYTES, sum);
        }
    }
}
