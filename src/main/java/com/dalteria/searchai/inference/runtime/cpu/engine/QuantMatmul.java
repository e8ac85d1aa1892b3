package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.model.gguf.GGMLType;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.util.Arrays;

import jdk.incubator.vector.ByteVector;
import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.IntVector;
import jdk.incubator.vector.ShortVector;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorShape;
import jdk.incubator.vector.VectorSpecies;

/**
 * Quantized matrix–vector multiply: {@code y = W · x}, where {@code W} is stored in a
 * {@link MemorySegment} in a GGUF type and {@code x} is dense fp32.
 *
 * <p>Rows are either dequantized one at a time into a per-thread fp32 buffer and dotted
 * with {@code x}, or (for {@link GGMLType#Q4_K} and {@link GGMLType#Q6_K}) multiplied
 * directly against an int8-quantized copy of {@code x}, optionally through the native
 * kernels in {@link NativeI8mm}. Dense fp32 and bf16 weight variants are provided as well.
 *
 * <p>Types without a decoder raise {@link UnsupportedOperationException}.
 */
public final class QuantMatmul {

    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String[] parts = {"", ""};
        for (int part = 0; part < 2; part++) {
            String data = parts[part];
            int key = part == 0 ? 69 : 70;
            int length = data.length();
            int chunk = '\u000b';
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + chunk).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mix = switch (i % 7) {
                        case 0 -> 73;
                        case 1 -> 82;
                        case 2 -> 49;
                        case 3 -> 28;
                        case 4 -> 76;
                        case 5 -> 30;
                        default -> 124;
                    };
                    chars[i] = (char) (chars[i] ^ (key ^ mix));
                }
                decoded[count++] = new String(chars).intern();
                if ((pos += chunk) >= length) {
                    break;
                }
                chunk = data.charAt(pos);
            }
        }
        STRINGS = decoded;
    }

    /** Little-endian, unaligned layouts for reading GGUF tensor bytes. */
    private static final ValueLayout.OfShort LE_SHORT =
            ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
    private static final ValueLayout.OfFloat LE_FLOAT =
            ValueLayout.JAVA_FLOAT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
    private static final ValueLayout.OfByte BYTE_LAYOUT = ValueLayout.JAVA_BYTE;

    /** Elements per K-quant super-block; also the block size of the int8 activation quantization. */
    private static final int QK_K = 256;

    private static final VectorSpecies<Float> floatSpecies = FloatVector.SPECIES_PREFERRED;
    private static final VectorSpecies<Integer> intSpecies =
            VectorSpecies.of(int.class, floatSpecies.vectorShape());
    private static final VectorSpecies<Short> shortSpecies =
            VectorSpecies.of(short.class, VectorShape.forBitSize(floatSpecies.length() * 16));

    /** Worker count of {@link ParFor}. */
    static final int threadCount = ParFor.workerCap;

    /** Per-thread scratch buffer for one dequantized row. */
    static final ThreadLocal<float[]> rowScratch =
            ThreadLocal.withInitial(() -> new float[16384]);

    /**
     * Whether {@link #matvecQ8Par} may use the native Q4_K/Q6_K kernels in {@link NativeI8mm}.
     * Read from system properties.
     */
    static final boolean nativeEnabled =
            Boolean.parseBoolean(System.getProperty(STRINGS[2],
                    String.valueOf(System.getProperty(STRINGS[5]) != null)));

    private static final ThreadLocal<ReserveBuffers> blockScratch = ThreadLocal.withInitial(ReserveBuffers::new);

    /** Per-thread scratch for unpacked 6-bit or 4-bit weights of one super-block. */
    static final ThreadLocal<byte[]> byteScratch =
            ThreadLocal.withInitial(() -> new byte[QK_K]);

    /** Row count at or below which the fp32 matvecs run serially; read from a system property. */
    static final int PAR_WORK_THRESHOLD = Integer.getInteger(STRINGS[1], 0);

    private static final VectorSpecies<Byte> byteSpecies = ByteVector.SPECIES_128;
    private static final VectorSpecies<Integer> intLaneSpecies = IntVector.SPECIES_128;
    private static final int byteToIntChunks = byteSpecies.length() / intLaneSpecies.length();
    private static final int[] laneOffsets = buildLaneOffsets();

    /** Per-thread copy of one raw quantized block. */
    static final ThreadLocal<byte[]> blockBuffer =
            ThreadLocal.withInitial(() -> new byte[QK_K]);

    private QuantMatmul() {}

    // ===================================================================
    // Native dispatch used by matvecQ8Par
    // ===================================================================

    private static boolean tryNativeMatvec(MemorySegment src, GGMLType type, long baseByte,
                                           int out, int in,
                                           byte[] qRow, float[] scales, int[] sums, float[] y) {
        if (!nativeEnabled) return false;
        if (!com.dalteria.searchai.inference.runtime.cpu.engine.NativeI8mm.MOE_AVAILABLE) return false;
        if (type != GGMLType.Q4_K && type != GGMLType.Q6_K) return false;

        ReserveBuffers rb = blockScratch.get();
        rb.reserve(in, out);
        MemorySegment.copy(qRow, 0,  rb.tokenBuffer,  BYTE_LAYOUT,                0L, in);
        MemorySegment.copy(scales, 0, rb.scaleBuffer, LE_FLOAT,                   0L, in / QK_K);
        MemorySegment.copy(sums,   0, rb.sumBuffer,   ValueLayout.JAVA_INT_UNALIGNED, 0L, in / 32);

        int wpbLocal = blockElems(type);
        int bpbLocal = blockBytes(type);
        long rowBytes = (long) (in / wpbLocal) * bpbLocal;
        MemorySegment weightsSeg = src.asSlice(baseByte, out * rowBytes);
        final MemorySegment weightsRef = weightsSeg;

        MemorySegment out32 = rb.outputBuffer;
        MemorySegment tb = rb.tokenBuffer;
        MemorySegment sc = rb.scaleBuffer;
        MemorySegment sm = rb.sumBuffer;
        if (type == GGMLType.Q4_K) {
            ParFor.run(out, (lo, hi) ->
                com.dalteria.searchai.inference.runtime.cpu.engine.NativeI8mm.moeGemvQ4k(
                    weightsRef, tb, sc, sm, out32, in, lo, hi));
        } else {
            // Q6_K takes no block-sum buffer
            ParFor.run(out, (lo, hi) ->
                com.dalteria.searchai.inference.runtime.cpu.engine.NativeI8mm.moeGemvQ6k(
                    weightsRef, tb, sc, out32, in, lo, hi));
        }
        MemorySegment.copy(out32, LE_FLOAT, 0L, y, 0, out);
        return true;
    }

    /** Parallel matvec. Same semantics as {@link #matvec} but fans out across {@link ParFor}. */
    public static void matvecPar(MemorySegment src, GGMLType type, long baseByte,
                                  int out, int in,
                                  float[] x, float[] y) {

        int weightsPerBlock = blockElems(type);
        int bytesPerBlock = blockBytes(type);
        long bytesPerRow = (long) (in / weightsPerBlock) * bytesPerBlock;


        ParFor.run(out, (lo, hi) -> {
            var scratch = rowScratch.get();
            for (int i = lo; i < hi; i++) {
                dequantRow(src, type, baseByte + i * bytesPerRow, in, scratch);
                y[i] = dot(x, scratch, in);
            }
        });
    }

    public static void matvecQ8Par(MemorySegment src, GGMLType type, long baseByte,
                                    int out, int in,
                                    float[] x, float[] y) {
        int weightsPerBlock = blockElems(type);
        int bytesPerBlock = blockBytes(type);
        long bytesPerRow = (long) (in / weightsPerBlock) * bytesPerBlock;
        byte[] qRow = new byte[in];
        float[] scales = new float[in / QK_K];
        int[] sums = new int[in / 32];
        
        quantizeRowQ8(x, in, qRow, scales, sums);

        if (tryNativeMatvec(src, type, baseByte, out, in, qRow, scales, sums, y)) {
            return;
        }

        if (type == GGMLType.Q4_K) {
            ParFor.run(out, (lo, hi) -> {
                int[] qScales = new int[8];
                int[] qMins = new int[8];
                for (int i = lo; i < hi; i++) {
                    y[i] = dotQ4kRow(src, baseByte + i * bytesPerRow, in, qRow, scales, sums, qScales, qMins);
                }
            });
        } else if (type == GGMLType.Q6_K) {
            ParFor.run(out, (lo, hi) -> {
                long[] weightBatches = new long[16];
                for (int i = lo; i < hi; i++) {
                    y[i] = dotQ6kRow(src, baseByte + i * bytesPerRow, in, qRow, scales, weightBatches);
                }
            });
        } else {
            ParFor.run(out, (lo, hi) -> {
                var scratch = rowScratch.get();
                for (int i = lo; i < hi; i++) {
                    dequantRow(src, type, baseByte + i * bytesPerRow, in, scratch);
                    y[i] = dot(x, scratch, in);
                }
            });
        }
    }

    public static void matvecQ8ParBatch(MemorySegment src, GGMLType type, long baseByte,
                                         int out, int in, float[][] X, int T, float[][] Y) {
        int weightsPerBlock = blockElems(type);
        int bytesPerBlock = blockBytes(type);
        long bytesPerRow = (long) (in / weightsPerBlock) * bytesPerBlock;

        byte[][] xQ = new byte[T][in];
        float[][] xS = new float[T][in / QK_K];
        int[][] xBs = new int[T][in / 32];
        for (int t = 0; t < T; t++) {
            quantizeRowQ8(X[t], in, xQ[t], xS[t], xBs[t]);
        }

        if (type == GGMLType.Q4_K) {
            ParFor.run(out, (lo, hi) -> {
                int[] rawSc = new int[8];
                int[] rawMn = new int[8];
                float[] rowSums = new float[T];
                for (int i = lo; i < hi; i++) {
                    Arrays.fill(rowSums, 0, T, 0f);
                    accumQ4kBatch(src, baseByte + i * bytesPerRow, in,
                            xQ, xS, xBs, T, rowSums, rawSc, rawMn);
                    for (int t = 0; t < T; t++) Y[t][i] = rowSums[t];
                }
            });
        } else if (type == GGMLType.Q6_K) {
            ParFor.run(out, (lo, hi) -> {
                long[] weightBatches = new long[16];
                float[] tf = new float[T];
                for (int i = lo; i < hi; i++) {
                    Arrays.fill(tf, 0, T, 0f);
                    accumQ6kBatch(src, baseByte + i * bytesPerRow, in, xQ, xS, T, tf, weightBatches);
                    for (int t = 0; t < T; t++) Y[t][i] = tf[t];
                }
            });
        } else {
            ParFor.run(out, (lo, hi) -> {
                var scratch = rowScratch.get();
                for (int i = lo; i < hi; i++) {
                    dequantRow(src, type, baseByte + i * bytesPerRow, in, scratch);
                    for (int t = 0; t < T; t++) Y[t][i] = dot(X[t], scratch, in);
                }
            });
        }
    }

    // ==================================================================
    // Dense fp32 weight matvec. Row-major [out, in] → y = W x.
    // ==================================================================

    /** Parallel fp32 matrix-vector product. Each output row is one dot product. */
    public static void matvecF32Par(float[] w, int out, int in, float[] x, float[] y) {
        if (out <= PAR_WORK_THRESHOLD) {
            for (int i = 0; i < out; i++) {
                y[i] = dotF32Row(x, w, (long) i * in, in);
            }
            return;
        }
        ParFor.run(out, (lo, hi) -> {
            for (int i = lo; i < hi; i++) {
                y[i] = dotF32Row(x, w, (long) i * in, in);
            }
        });
    }

    /**
     * Matvec for N weight matrices that all apply to the same input {@code x}. The rows
     * of all matrices form one flat index range that is split across workers.
     *
     * @param ws        N weight matrices, each row-major {@code [outs[n], in]}
     * @param outs      N output row counts
     * @param in        input dim
     * @param x         shared input {@code [in]}
     * @param ys        N output buffers, each {@code [outs[n]]}
     */
    public static void matvecF32ParMulti(float[][] ws, int[] outs, int in,
                                          float[] x, float[][] ys) {
        int n = ws.length;
        // Prefix sum of outs gives each matrix's row range in a flat index space.
        int[] offsets = new int[n + 1];
        for (int i = 0; i < n; i++) offsets[i + 1] = offsets[i] + outs[i];
        int totalRows = offsets[n];

        if (totalRows <= PAR_WORK_THRESHOLD) {
            for (int m = 0; m < n; m++) {
                for (int i = 0; i < outs[m]; i++) {
                    ys[m][i] = dotF32Row(x, ws[m], (long) i * in, in);
                }
            }
            return;
        }

        ParFor.run(totalRows, (lo, hi) -> {
            int m = 0;
            while (m < n - 1 && lo >= offsets[m + 1]) m++;
            for (int idx = lo; idx < hi; idx++) {
                while (m < n - 1 && idx >= offsets[m + 1]) m++;
                int row = idx - offsets[m];
                ys[m][row] = dotF32Row(x, ws[m], (long) row * in, in);
            }
        });
    }

    /**
     * Parallel bf16-weight matvec: {@code y = W·x} where {@code W} is stored as a
     * row-major {@code [out, in]} of IEEE-754 bfloat16 shorts (1 sign + 8 exp + 7
     * mantissa). bf16 is the top 16 bits of an fp32, so the upcast is a single
     * left-shift + bit-reinterpret.
     */
    public static void matvecBf16Par(short[] w, int out, int in, float[] x, float[] y) {
        ParFor.run(out, (lo, hi) -> {
            for (int i = lo; i < hi; i++) {
                y[i] = dotBf16Row(x, w, (long) i * in, in);
            }
        });
    }

    /** Pack an IEEE-754 fp32 into a bf16 short by dropping the low 16 bits. */
    public static short toBf16(float f) {
        int bits = Float.floatToRawIntBits(f);
        return (short) (bits >>> 16);
    }

    /** Unpack a bf16 short into an fp32; the low 16 mantissa bits become zero. */
    public static float fromBf16(short b) {
        int bits = (b & 0xFFFF) << 16;
        return Float.intBitsToFloat(bits);
    }

    /**
     * FMA-vectorized bf16-weight / fp32-activation dot product. Loads
     * {@link #floatSpecies} lanes of bf16, upconverts via
     * {@code convertShape (S2I) → lshl 16 → reinterpretAsFloats},
     * and fma's against the fp32 activations.
     */
    static float dotBf16Row(float[] x, short[] w, long off, int in) {
        int i = 0;
        int bound = floatSpecies.loopBound(in);
        FloatVector acc = FloatVector.zero(floatSpecies);
        int base = (int) off;
        for (; i < bound; i += floatSpecies.length()) {
            // Load `floatSpecies.length()` bf16 shorts as a ShortVector
            ShortVector sv = ShortVector.fromArray(shortSpecies, w, base + i);
            // Widen short → int, then shift into the upper half of the fp32 bits
            IntVector iv = (IntVector) sv.convertShape(VectorOperators.S2I, intSpecies, 0);
            IntVector shifted = iv.lanewise(VectorOperators.LSHL, 16);
            FloatVector wf = shifted.reinterpretAsFloats();
            FloatVector xv = FloatVector.fromArray(floatSpecies, x, i);
            acc = xv.fma(wf, acc);
        }
        float sum = acc.reduceLanes(VectorOperators.ADD);
        for (; i < in; i++) sum += x[i] * fromBf16(w[base + i]);
        return sum;
    }

    /**
     * FMA-vectorized fp32 dot product of {@code x} against the row of {@code w} starting
     * at {@code off}, using four independent accumulators.
     */
    static float dotF32Row(float[] x, float[] w, long off, int in) {
        int wBase = (int) off;
        int lanes = floatSpecies.length();
        int bound = floatSpecies.loopBound(in);
        int stride = lanes * 4;
        int boundStride = bound - (bound % stride);
        FloatVector a0 = FloatVector.zero(floatSpecies);
        FloatVector a1 = FloatVector.zero(floatSpecies);
        FloatVector a2 = FloatVector.zero(floatSpecies);
        FloatVector a3 = FloatVector.zero(floatSpecies);
        int i = 0;
        for (; i < boundStride; i += stride) {
            FloatVector x0 = FloatVector.fromArray(floatSpecies, x, i);
            FloatVector w0 = FloatVector.fromArray(floatSpecies, w, wBase + i);
            a0 = x0.fma(w0, a0);
            FloatVector x1 = FloatVector.fromArray(floatSpecies, x, i + lanes);
            FloatVector w1 = FloatVector.fromArray(floatSpecies, w, wBase + i + lanes);
            a1 = x1.fma(w1, a1);
            FloatVector x2 = FloatVector.fromArray(floatSpecies, x, i + 2 * lanes);
            FloatVector w2 = FloatVector.fromArray(floatSpecies, w, wBase + i + 2 * lanes);
            a2 = x2.fma(w2, a2);
            FloatVector x3 = FloatVector.fromArray(floatSpecies, x, i + 3 * lanes);
            FloatVector w3 = FloatVector.fromArray(floatSpecies, w, wBase + i + 3 * lanes);
            a3 = x3.fma(w3, a3);
        }
        a0 = a0.add(a1).add(a2).add(a3);
        for (; i < bound; i += lanes) {
            FloatVector xv = FloatVector.fromArray(floatSpecies, x, i);
            FloatVector wv = FloatVector.fromArray(floatSpecies, w, wBase + i);
            a0 = xv.fma(wv, a0);
        }
        float sum = a0.reduceLanes(VectorOperators.ADD);
        for (; i < in; i++) sum += x[i] * w[wBase + i];
        return sum;
    }

    /** Single-accumulator FMA dot product of the first {@code n} elements of {@code x} and {@code w}. */
    public static float dot(float[] x, float[] w, int n) {
        int i = 0;
        int bound = floatSpecies.loopBound(n);
        FloatVector acc = FloatVector.zero(floatSpecies);
        for (; i < bound; i += floatSpecies.length()) {
            FloatVector xv = FloatVector.fromArray(floatSpecies, x, i);
            FloatVector wv = FloatVector.fromArray(floatSpecies, w, i);
            acc = xv.fma(wv, acc);
        }
        float sum = acc.reduceLanes(VectorOperators.ADD);
        for (; i < n; i++) sum += x[i] * w[i];
        return sum;
    }

    /** Integer dot product of 32 4-bit weights (low nibbles if {@code nibbleShift == 0}, else high) with int8 activations. */
    static int dotNibbles(byte[] nibbles, int nibbleIndex, int nibbleShift, byte[] qs, int qsOff) {
        IntVector sum = IntVector.zero(intLaneSpecies);
        for (int l = 0; l < 32; l += byteSpecies.length()) {
            ByteVector bytes = ByteVector.fromArray(byteSpecies, nibbles, nibbleIndex + l);
            ByteVector quantBytes;
            if (nibbleShift == 0) quantBytes = bytes.and((byte) 0xF);
            else quantBytes = bytes.lanewise(VectorOperators.LSHR, 4L).and((byte) 0xF);
            ByteVector qBytes = ByteVector.fromArray(byteSpecies, qs, qsOff + l);
            for (int chunk = 0; chunk < byteToIntChunks; chunk++) {
                IntVector q = (IntVector) quantBytes.convertShape(VectorOperators.B2I, intLaneSpecies, chunk);
                IntVector r = (IntVector) qBytes.convertShape(VectorOperators.B2I, intLaneSpecies, chunk);
                sum = q.mul(r).add(sum);
            }
        }
        return sum.reduceLanes(VectorOperators.ADD);
    }

    /** Integer dot product of 16 signed 6-bit Q6_K weights (4 low bits + 2 high bits, minus 32) with int8 activations. */
    static int dotQ5Lanes(byte[] q5, int lowQuants, int highBits, boolean highNibble, int bitShift,
                          byte[] qs, int qsOff) {
        IntVector sum = IntVector.zero(intLaneSpecies);
        for (int l = 0; l < 16; l += byteSpecies.length()) {
            ByteVector bytes = ByteVector.fromArray(byteSpecies, q5, lowQuants + l);
            ByteVector lowBits;
            if (highNibble) lowBits = bytes.lanewise(VectorOperators.LSHR, 4L).and((byte) 0x0F);
            else lowBits = bytes.and((byte) 0x0F);
            ByteVector highBit = ByteVector.fromArray(byteSpecies, q5, highBits + l)
                    .lanewise(VectorOperators.LSHR, bitShift)
                    .and((byte) 0x03)
                    .lanewise(VectorOperators.LSHL, 4L);
            ByteVector q = lowBits.or(highBit).sub((byte) 32);
            ByteVector qBytes = ByteVector.fromArray(byteSpecies, qs, qsOff + l);
            for (int chunk = 0; chunk < byteToIntChunks; chunk++) {
                IntVector qv = (IntVector) q.convertShape(VectorOperators.B2I, intLaneSpecies, chunk);
                IntVector r = (IntVector) qBytes.convertShape(VectorOperators.B2I, intLaneSpecies, chunk);
                sum = qv.mul(r).add(sum);
            }
        }
        return sum.reduceLanes(VectorOperators.ADD);
    }

    /**
     * Quantizes {@code row} to int8 in blocks of {@link #QK_K}: one scale per block in
     * {@code d} and the sum of each 32-element group in {@code sums}.
     */
    static void quantizeRowQ8(float[] row, int in, byte[] qs, float[] d, int[] sums) {
        int nb = in / QK_K;
        for (int i = 0; i < nb; i++) {
            float max = 0f;
            for (int j = 0; j < QK_K; j++) {
                float v = Math.abs(row[i * QK_K + j]);
                if (v > max) max = v;
            }
            float scale = max / 127f;
            float invScale = scale > 0f ? 1f / scale : 0f;
            d[i] = scale;
            for (int sub = 0; sub < 8; sub++) {
                int sumv = 0;
                int base = i * QK_K + sub * 32;
                for (int j = 0; j < 32; j++) {
                    int q = Math.round(row[base + j] * invScale);
                    if (q > 127) q = 127;
                    else if (q < -127) q = -127;
                    qs[base + j] = (byte) q;
                    sumv += q;
                }
                sums[i * 8 + sub] = sumv;
            }
        }
    }

    static float dotQ4kRow(MemorySegment seg, long off, int in, byte[] qRow, float[] xd,
                           int[] xBsums, int[] qScales, int[] qMins) {
        int nb = in / QK_K;
        float sum = 0f;
        byte[] block = blockBuffer.get();
        for (int i = 0; i < nb; i++) {
            MemorySegment.copy(seg, BYTE_LAYOUT, off + i * 144L, block, 0, 144);
            float wd = readHalfBytes(block, 0);
            float wm = readHalfBytes(block, 2);
            unpackQ4kScaleBytes(block, 4, qScales, qMins);

            int xBase = i * QK_K;
            float qsum = 0f;
            for (int j = 0; j < 4; j++) {
                int qs = 16 + j * 32;
                for (int l = 0; l < 2; l++) {
                    int sub = j * 2 + l;
                    int v = dotNibbles(block, qs, l, qRow, xBase + sub * 32);
                    qsum += wd * qScales[sub] * v - wm * qMins[sub] * xBsums[i * 8 + sub];
                }
            }
            sum += xd[i] * qsum;
        }
        return sum;
    }

    /**
     * Copies the Q4_K super-blocks of one row into {@code blocks} and unpacks their
     * scales ({@code d}, {@code dmin}) and 6-bit sub-block scales and mins.
     */
    static void dotQ4kBlock(MemorySegment seg, long byteOffset, int in, byte[] blocks,
                            float[] d, float[] dmin, int[] qScales, int[] qMins) {
        int superBlocks = in / QK_K;
        MemorySegment.copy(seg, BYTE_LAYOUT, byteOffset, blocks, 0, superBlocks * 144);
        int[] rawSc = new int[8];
        int[] rawMn = new int[8];
        for (int i = 0; i < superBlocks; i++) {
            d[i] = readHalfBytes(blocks, i * 144);
            dmin[i] = readHalfBytes(blocks, i * 144 + 2);
            unpackQ4kScaleBytes(blocks, i * 144 + 4, rawSc, rawMn);
            for (int j = 0; j < 8; j++) {
                qScales[i * 8 + j] = rawSc[j];
                qMins[i * 8 + j] = rawMn[j];
            }
        }
    }

    /** Q4_K row dot product over blocks already unpacked by {@link #dotQ4kBlock}. */
    static float dotQ4kRowUnused(byte[] blocks, int in, float[] d, float[] dmin,
                                   int[] qScales, int[] qMins, byte[] qRow, float[] xd,
                                   int[] xBsums) {
        int superBlocks = in / QK_K;
        float sum = 0f;
        for (int i = 0; i < superBlocks; i++) {
            int qs = i * 144 + 16;
            int xBase = i * QK_K;
            float qsum = 0f;
            for (int j = 0; j < 4; j++) {
                int nibbles = qs + j * 32;
                for (int l = 0; l < 2; l++) {
                    int sub = j * 2 + l;
                    int v = dotNibbles(blocks, nibbles, l, qRow, xBase + sub * 32);
                    qsum += d[i] * qScales[i * 8 + sub] * v
                            - dmin[i] * qMins[i * 8 + sub] * xBsums[i * 8 + sub];
                }
            }
            sum += xd[i] * qsum;
        }
        return sum;
    }

    static float dotQ6kRow(MemorySegment seg, long off, int in, byte[] qRow, float[] xd, long[] weightBatches) {
        int nb = in / QK_K;
        float sum = 0f;
        byte[] block = blockBuffer.get();
        for (int i = 0; i < nb; i++) {
            MemorySegment.copy(seg, BYTE_LAYOUT, off + i * 210L, block, 0, 210);
            float d = readHalfBytes(block, 208);
            int xBase = i * QK_K;

            for (int nn = 0; nn < 2; nn++) {
                int pIdx = nn * 64;
                int pQhIdx = 128 + nn * 32;
                int pXbIdx = xBase + nn * 128;

                for (int l0 = 0; l0 < 2; l0++) {
                    int l = l0 * 16;
                    weightBatches[nn * 8 + l0] = dotQ5Lanes(
                            block, pIdx + l, pQhIdx + l, false, 0, qRow, pXbIdx + l);
                    weightBatches[nn * 8 + l0 + 2] = dotQ5Lanes(
                            block, pIdx + 32 + l, pQhIdx + l, false, 2, qRow, pXbIdx + 32 + l);
                    weightBatches[nn * 8 + l0 + 4] = dotQ5Lanes(
                            block, pIdx + l, pQhIdx + l, true, 4, qRow, pXbIdx + 64 + l);
                    weightBatches[nn * 8 + l0 + 6] = dotQ5Lanes(
                            block, pIdx + 32 + l, pQhIdx + l, true, 6, qRow, pXbIdx + 96 + l);
                }
            }

            float qsum = 0f;
            for (int batch = 0; batch < 16; batch++) {
                qsum += (float) block[192 + batch] * weightBatches[batch];
            }
            sum += d * xd[i] * qsum;
        }
        return sum;
    }

    static int dotInt8Lanes(byte[] a, int aOff, byte[] b, int bOff, int len) {
        IntVector sum = IntVector.zero(intLaneSpecies);
        for (int l = 0; l < len; l += byteSpecies.length()) {
            ByteVector av = ByteVector.fromArray(byteSpecies, a, aOff + l);
            ByteVector bv = ByteVector.fromArray(byteSpecies, b, bOff + l);
            for (int chunk = 0; chunk < byteToIntChunks; chunk++) {
                IntVector ai = (IntVector) av.convertShape(VectorOperators.B2I, intLaneSpecies, chunk);
                IntVector bi = (IntVector) bv.convertShape(VectorOperators.B2I, intLaneSpecies, chunk);
                sum = ai.mul(bi).add(sum);
            }
        }
        return sum.reduceLanes(VectorOperators.ADD);
    }

    static void accumQ6kBatch(MemorySegment seg, long off, int in, byte[][] qRows,
                               float[][] xdAll, int T, float[] out, long[] weightBatches) {
        int nb = in / QK_K;
        byte[] block = blockBuffer.get();
        byte[] weights = byteScratch.get();

        for (int i = 0; i < nb; i++) {
            MemorySegment.copy(seg, BYTE_LAYOUT, off + i * 210L, block, 0, 210);
            float d = readHalfBytes(block, 208);

            for (int nn = 0; nn < 2; nn++) {
                int pIdx = nn * 64;
                int pQhIdx = 128 + nn * 32;
                for (int l0 = 0; l0 < 2; l0++) {
                    int l = l0 * 16;
                    unpackQ5Nibbles(block, pIdx + l, pQhIdx + l, false, 0,
                            weights, (nn * 8 + l0) * 16);
                    unpackQ5Nibbles(block, pIdx + 32 + l, pQhIdx + l, false, 2,
                            weights, (nn * 8 + l0 + 2) * 16);
                    unpackQ5Nibbles(block, pIdx + l, pQhIdx + l, true, 4,
                            weights, (nn * 8 + l0 + 4) * 16);
                    unpackQ5Nibbles(block, pIdx + 32 + l, pQhIdx + l, true, 6,
                            weights, (nn * 8 + l0 + 6) * 16);
                }
            }

            int qCol = i * QK_K;
            for (int t = 0; t < T; t++) {
                byte[] qRow = qRows[t];
                float qsum = 0f;
                for (int b = 0; b < 16; b++) {
                    qsum += (float) block[192 + b] * dotInt8Lanes(weights, b * 16, qRow, qCol + laneOffsets[b], 16);
                }
                out[t] += d * xdAll[t][i] * qsum;
            }
        }
    }

    /** Activation offset within a super-block for each of the 16 Q6_K weight groups. */
    private static int[] buildLaneOffsets() {
        int[] offsets = new int[16];
        for (int nn = 0; nn < 2; nn++) {
            for (int l0 = 0; l0 < 2; l0++) {
                int lane = l0 * 16;
                int which = nn * 8 + l0;
                int half = nn * 128;
                offsets[which]         = half +  0 + lane;
                offsets[which + 2]     = half + 32 + lane;
                offsets[which + 4]     = half + 64 + lane;
                offsets[which + 6]     = half + 96 + lane;
            }
        }
        return offsets;
    }

    static void unpackQ5Nibbles(byte[] q5, int lowQuants, int highBits, boolean highNibble,
                                 int bitShift, byte[] out, int outOff) {
        for (int l = 0; l < 16; l++) {
            int lowBits = (q5[lowQuants + l] & 0xFF);
            if (highNibble) lowBits = lowBits >> 4;
            lowBits &= 0x0F;
            int highBit = ((q5[highBits + l] & 0xFF) >> bitShift) & 0x03;
            out[outOff + l] = (byte) ((lowBits | (highBit << 4)) - 32);
        }
    }

    static void accumQ4kBatch(MemorySegment seg, long off, int in, byte[][] qRows,
                               float[][] xdAll, int[][] xBsAll, int T, float[] out,
                               int[] rawSc, int[] rawMn) {
        int nb = in / QK_K;
        byte[] block = blockBuffer.get();
        byte[] weights = byteScratch.get();

        for (int i = 0; i < nb; i++) {
            MemorySegment.copy(seg, BYTE_LAYOUT, off + i * 144L, block, 0, 144);
            float d = readHalfBytes(block, 0);
            float m = readHalfBytes(block, 2);

            unpackQ4kScaleBytes(block, 4, rawSc, rawMn);

            for (int sub = 0; sub < 4; sub++) {
                int qs = 16 + sub * 32;
                int lowOff = (sub * 2) * 32;
                int highOff = (sub * 2 + 1) * 32;
                for (int l = 0; l < 32; l++) {
                    int byteVal = (block[qs + l] & 0xFF);
                    weights[lowOff + l] = (byte) (byteVal & 0x0F);
                    weights[highOff + l] = (byte) ((byteVal >> 4) & 0x0F);
                }
            }

            int xBase = i * QK_K;
            for (int t = 0; t < T; t++) {
                byte[] qRow = qRows[t];
                int[] xBs = xBsAll[t];
                float sum = 0f;
                for (int j = 0; j < 8; j++) {
                    int v = dotInt8Lanes(weights, j * 32, qRow, xBase + j * 32, 32);
                    sum += d * rawSc[j] * v - m * rawMn[j] * xBs[i * 8 + j];
                }
                out[t] += xdAll[t][i] * sum;
            }
        }
    }

    // ===================================================================
    // Block size / bytes tables  (also public API)
    // ===================================================================

    public static int blockElems(GGMLType type) {
        return switch (type) {
            case F32 -> 1;
            case F16, BF16 -> 1;
            case Q8_0, Q4_0 -> 32;
            case Q4_K, Q5_K, Q6_K, Q2_K, Q3_K -> 256;
            default -> throw new UnsupportedOperationException(STRINGS[0] + type);
        };
    }

    public static int blockBytes(GGMLType type) {
        return switch (type) {
            case F32 -> 4;
            case F16, BF16 -> 2;
            case Q8_0 -> 34;
            case Q4_0 -> 18;
            case Q4_K -> 144;
            case Q5_K -> 176;
            case Q6_K -> 210;
            case Q2_K -> 84;
            case Q3_K -> 110;
            default -> throw new UnsupportedOperationException(STRINGS[3] + type);
        };
    }


    /**
     * {@code y[i] = dot(W[i], x)} for {@code i in [0, out)}. {@code W} starts at byte
     * offset {@code baseByte} in {@code src} and is laid out row-major as {@code out} rows
     * each of length {@code in} (in the quantized layout for {@code type}). {@code rowBuf}
     * is a scratch array of length {@code in} reused across rows to avoid allocation.
     */
    public static void matvec(MemorySegment src, GGMLType type, long baseByte,
                              int out, int in,
                              float[] x, float[] y, float[] rowBuf) {

        int weightsPerBlock = blockElems(type);
        int bytesPerBlock = blockBytes(type);

        long bytesPerRow = (long) (in / weightsPerBlock) * bytesPerBlock;

        for (int i = 0; i < out; i++) {
            dequantRow(src, type, baseByte + i * bytesPerRow, in, rowBuf);
            y[i] = dot(x, rowBuf, in);
        }
    }

    /** Decodes the {@code in}-element weight row starting at byte {@code off} of {@code s} into {@code out[0..in)}. */
    public static void dequantRow(MemorySegment s, GGMLType t, long off, int in, float[] out) {
        switch (t) {
            case F32 -> {
                for (int i = 0; i < in; i++) out[i] = s.get(LE_FLOAT, off + (long) i * 4);
            }
            case F16 -> {
                for (int i = 0; i < in; i++) out[i] = Float.float16ToFloat(s.get(LE_SHORT, off + (long) i * 2));
            }
            case BF16 -> {
                for (int i = 0; i < in; i++)
                    out[i] = com.dalteria.searchai.inference.runtime.cpu.engine.BFloat16.toFloat(
                            s.get(LE_SHORT, off + (long) i * 2));
            }
            case Q8_0 -> {
                int nb = in / 32;
                for (int b = 0; b < nb; b++) {
                    long bOff = off + (long) b * 34;
                    float scale = readHalf(s, bOff);
                    for (int i = 0; i < 32; i++) {
                        byte q = s.get(BYTE_LAYOUT, bOff + 2 + i);
                        out[b * 32 + i] = scale * q;
                    }
                }
            }
            case Q4_0 -> {
                int nb = in / 32;
                for (int b = 0; b < nb; b++) {
                    long bOff = off + (long) b * 18;
                    float scale = readHalf(s, bOff);
                    for (int i = 0; i < 16; i++) {
                        int q = readUnsignedByte(s, bOff + 2 + i);
                        out[b * 32 + i] = scale * ((q & 0x0F) - 8);
                        out[b * 32 + i + 16] = scale * ((q >> 4) - 8);
                    }
                }
            }
            case Q4_K -> {
                int nb = in / QK_K;
                int[] qScales = new int[8];
                int[] qMins = new int[8];
                byte[] block = blockBuffer.get();
                for (int i = 0; i < nb; i++) {
                    MemorySegment.copy(s, BYTE_LAYOUT, off + (long) i * 144, block, 0, 144);
                    float d = readHalfBytes(block, 0);
                    float m = readHalfBytes(block, 2);
                    unpackQ4kScaleBytes(block, 4, qScales, qMins);
                    int qs = i * 256;
                    for (int j0 = 0; j0 < 4; j0++) {
                        int scsByte = 16 + j0 * 32;
                        for (int which = 0; which < 2; which++) {
                            int j = j0 * 2 + which;
                            float s_ = d * qScales[j];
                            float mn = m * qMins[j];
                            for (int l = 0; l < 32; l++) {
                                int byteVal = block[scsByte + l] & 0xFF;
                                int nibble = (byteVal >> (4 * which)) & 0x0F;
                                out[qs + j * 32 + l] = s_ * nibble - mn;
                            }
                        }
                    }
                }
            }
            case Q5_K -> {
                int nb = in / QK_K;
                int[] qScales = new int[8];
                int[] qMins = new int[8];
                for (int i = 0; i < nb; i++) {
                    long base = off + (long) i * 176;
                    float d = readHalf(s, base);
                    float dmin = readHalf(s, base + 2);
                    unpackQ4kScales(s, base + 4, qScales, qMins);
                    long qh = base + 16;
                    long ql = base + 48;
                    int qs = i * 256;
                    for (int j = 0; j < 8; j++) {
                        int nibbleShift = (j % 2) * 4;
                        int qlChunk = j / 2;
                        float scale = d * qScales[j];
                        float min = dmin * qMins[j];
                        for (int l = 0; l < 32; l++) {
                            int nibble = (readUnsignedByte(s, ql + qlChunk * 32 + l) >> nibbleShift) & 0x0F;
                            int highBit = (readUnsignedByte(s, qh + l) >> j) & 0x01;
                            int q = nibble | (highBit << 4);
                            out[qs + j * 32 + l] = scale * q - min;
                        }
                    }
                }
            }
            case Q6_K -> {
                int nb = in / QK_K;
                for (int i = 0; i < nb; i++) {
                    long base = off + (long) i * 210;
                    float d = readHalf(s, base + 208);
                    int qs = i * 256;
                    for (int nn = 0; nn < 2; nn++) {
                        long ql = base + nn * 64L;
                        long qh = base + 128 + nn * 32L;
                        long scales = base + 192 + nn * 8L;
                        for (int l = 0; l < 32; l++) {
                            int is = l / 16;
                            int qhVal = readUnsignedByte(s, qh + l);
                            int q1 = ((readUnsignedByte(s, ql + l) & 0x0F) | (((qhVal >> 0) & 3) << 4)) - 32;
                            int q2 = ((readUnsignedByte(s, ql + l + 32) & 0x0F) | (((qhVal >> 2) & 3) << 4)) - 32;
                            int q3 = ((readUnsignedByte(s, ql + l) >> 4) | (((qhVal >> 4) & 3) << 4)) - 32;
                            int q4 = ((readUnsignedByte(s, ql + l + 32) >> 4) | (((qhVal >> 6) & 3) << 4)) - 32;
                            int sBase = qs + nn * 128 + l;
                            out[sBase]        = d * readSignedByte(s, scales + is + 0L) * q1;
                            out[sBase + 32]   = d * readSignedByte(s, scales + is + 2L) * q2;
                            out[sBase + 64]   = d * readSignedByte(s, scales + is + 4L) * q3;
                            out[sBase + 96]   = d * readSignedByte(s, scales + is + 6L) * q4;
                        }
                    }
                }
            }
            case Q2_K -> {
                int nb = in / QK_K;
                for (int i = 0; i < nb; i++) {
                    long base = off + (long) i * 84;
                    float d = readHalf(s, base + 80);
                    float dmin = readHalf(s, base + 82);
                    int qs = i * 256;
                    for (int n = 0; n < 2; n++) {
                        for (int shift = 0; shift < 4; shift++) {
                            for (int l = 0; l < 32; l++) {
                                int elemIdx = n * 128 + shift * 32 + l;
                                int scaleByte = readUnsignedByte(s, base + (elemIdx >> 4));
                                float dl = d * (scaleByte & 0xF);
                                float ml = dmin * (scaleByte >> 4);
                                int qByte = readUnsignedByte(s, base + 16 + n * 32 + l);
                                int q = (qByte >> (shift * 2)) & 0x03;
                                out[qs + elemIdx] = dl * q - ml;
                            }
                        }
                    }
                }
            }
            case Q3_K -> {
                int nb = in / QK_K;
                for (int i = 0; i < nb; i++) {
                    long base = off + (long) i * 110;
                    float d = readHalf(s, base + 108);
                    long hmask = base;
                    long scaleBytes = base + 96;
                    int[] scales = new int[16];
                    for (int j = 0; j < 16; j++) {
                        int sa = readUnsignedByte(s, scaleBytes + j % 8) >> (4 * (j / 8));
                        int sp = readUnsignedByte(s, scaleBytes + 8 + j % 4) >> (2 * (j / 4));
                        scales[j] = ((sa & 0xF) | ((sp & 3) << 4)) - 32;
                    }
                    int qOut = i * 256;
                    for (int n = 0; n < 2; n++) {
                        int shift = 0;
                        long qChunk = base + 32 + n * 32L;
                        for (int j = 0; j < 4; j++) {
                            int m = 1 << (n * 4 + j);
                            int is = n * 8 + j * 2;
                            float dl = d * scales[is];
                            float dl1 = d * scales[is + 1];
                            for (int l = 0; l < 16; l++) {
                                int q = (readUnsignedByte(s, qChunk + l) >> shift) & 3;
                                int bias = (readUnsignedByte(s, hmask + l) & m) != 0 ? 0 : 4;
                                out[qOut + n * 128 + j * 32 + l] = dl * (q - bias);
                            }
                            for (int l = 0; l < 16; l++) {
                                int q = (readUnsignedByte(s, qChunk + l + 16) >> shift) & 3;
                                int bias = (readUnsignedByte(s, hmask + l + 16) & m) != 0 ? 0 : 4;
                                out[qOut + n * 128 + j * 32 + 16 + l] = dl1 * (q - bias);
                            }
                            shift += 2;
                        }
                    }
                }
            }
            default -> throw new UnsupportedOperationException(STRINGS[4] + t);
        }
    }

    private static void unpackQ4kScales(MemorySegment seg, long base, int[] sc, int[] mn) {
        for (int j = 0; j < 4; j++) {
            int b0 = readUnsignedByte(seg, base + j);
            int b4 = readUnsignedByte(seg, base + j + 4);
            int b8 = readUnsignedByte(seg, base + j + 8);
            sc[j] = b0 & 0x3F;
            mn[j] = b4 & 0x3F;
            sc[j + 4] = (b8 & 0x0F) | ((b0 >> 2) & 0x30);
            mn[j + 4] = (b8 >> 4) | ((b4 >> 2) & 0x30);
        }
    }

    private static float readHalf(MemorySegment s, long off) {
        return Float.float16ToFloat(s.get(LE_SHORT, off));
    }

    private static int readUnsignedByte(MemorySegment s, long off) {
        return s.get(BYTE_LAYOUT, off) & 0xFF;
    }

    private static int readSignedByte(MemorySegment s, long off) {
        return s.get(BYTE_LAYOUT, off);
    }

    private static float readHalfBytes(byte[] block, int off) {
        return Float.float16ToFloat((short) ((block[off] & 0xFF) | ((block[off + 1] & 0xFF) << 8)));
    }

    private static void unpackQ4kScaleBytes(byte[] block, int off, int[] rawSc, int[] rawMn) {
        for (int j = 0; j < 4; j++) {
            int b0 = block[off + j] & 0xFF;
            int b4 = block[off + j + 4] & 0xFF;
            int b8 = block[off + j + 8] & 0xFF;
            rawSc[j] = b0 & 0x3F;
            rawMn[j] = b4 & 0x3F;
            rawSc[j + 4] = (b8 & 0x0F) | ((b0 >> 2) & 0x30);
            rawMn[j + 4] = (b8 >> 4) | ((b4 >> 2) & 0x30);
        }
    }
}
