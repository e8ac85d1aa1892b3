/*
 * Turns a mel spectrogram into a fixed 2048-value speaker vector, using weights read from a GGUF
 * file. `load` must run first: it maps the file, dequantizes every tensor whose name starts with
 * one prefix from the string table into a float array, and stores it in `tensors`. `embed` then
 * takes those arrays by name through `getTensor`. Its path is an input convolution, three residual
 * stages with channel gates, a convolution over the stacked stage outputs, attentive statistics
 * pooling and a final projection.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class TtsSpeaker {
    GGUF gguf;
    /**
     * The whole file mapped read-only; tensor bytes are read from `dataOffset` plus each tensor's
     * own offset.
     */
    MemorySegment weightsSegment;
    long dataOffset;
    Arena arena;
    /**
     * Full tensor name to dequantized floats, filled only by `load`; names that were never loaded
     * return null from `getTensor`.
     */
    final Map<String, float[]> tensors = new HashMap<>();
    /**
     * Set only after every matching tensor is in the map; `embed` does not check it.
     */
    public volatile boolean ready = false;
    private static final String[] STRINGS;

    // The string table is stored as length-prefixed, XOR-masked chunks.
    static {
        String[] table = new String[26];
        // The second call starts at the count this one returns, so both decoded batches fill one
        // 26-entry table that is used for tensor-name prefixes, suffixes and log text.
        int count = decodeStrings(table, 0, "", '\u0017', 37);
        decodeStrings(table, count, "", '"', 16);
        STRINGS = table;
    }

    /**
     * Reads chunks of `chunkLength` characters and XORs character k with `key ^ mask`, where mask
     * cycles through seven values by k % 7. Each result is interned into `table[count]`. The
     * character right after a chunk gives the next chunk's length. Returns the updated count.
     */
    private static int decodeStrings(String[] table, int count, String packed, char firstLength, int key) {
        int length = packed.length();
        int chunkLength = firstLength;
        // Starting at -1 lets the first `pos++` land on index 0; later, the same increment steps
        // past the length character.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 26;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = packed.charAt(pos);
        }
    }

    /**
     * Synchronized so two loads cannot interleave. A second call replaces `gguf` and the mapping
     * and overwrites map entries with the same names.
     */
    public synchronized void load(Path talkerGguf) throws Exception {
        gguf = GGUF.read(talkerGguf);
        arena = Arena.ofShared();
        try (FileChannel ch = FileChannel.open(talkerGguf, StandardOpenOption.READ)) {
            weightsSegment = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), arena);
        }
        dataOffset = gguf.getTensorDataOffset();
        for (TensorEntry te : gguf.getTensors()) {
            // Only tensors under this prefix are dequantized; the rest of the file is ignored.
            if (te.name().startsWith(STRINGS[21])) {
                tensors.put(te.name(), loadTensor(te.name()));
            }
        }
        ready = true;
        System.err.println(STRINGS[24] + tensors.size() + STRINGS[10]);
    }

    /**
     * The element count is the product of the shape, so shape {3, 4} gives 12. `toIntExact` throws
     * `ArithmeticException` if the count exceeds the int range. That is why the `(int) n` passed
     * to `dequantRow` matches the array length.
     */
    private float[] loadTensor(String name) {
        TensorEntry te = gguf.getTensor(name);
        long n = 1;
        for (long d : te.shape()) {
            n *= d;
        }
        float[] out = new float[Math.toIntExact(n)];
        QuantMatmul.dequantRow(weightsSegment, te.ggmlType(),
                dataOffset + te.offset(), (int) n, out);
        return out;
    }

    /**
     * A missing name yields null, which is handed straight to the convolution.
     */
    private float[] getTensor(String name) {
        return tensors.get(name);
    }

    // ── Inference ──────────────────────────────────────────────────────────────

    static final int MEL_BINS = 128;
    static final int HIDDEN_DIM = 512;
    static final int HIDDEN_DIM_X3 = 1536;
    static final int BOTTLENECK_DIM = 128;
    static final int DECODER_DIM = 2048;
    static final int GROUP_COUNT = 8;
    /**
     * 512 / 8 = 64 channels per group.
     */
    static final int GROUP_SIZE = HIDDEN_DIM / GROUP_COUNT;

    /**
     * Dilation for residual stages 1, 2 and 3 in that order.
     */
    static final int[] dilations = new int[] { 2, 3, 4 };

    /**
     * Embed a mel spectrogram (time, mel_bins). Returns x-vector (2048,).
     */
    public float[] embed(float[][] melTC) {
        // Each of the T input rows must hold at least `MEL_BINS` values.
        int T = melTC.length;
        // Transpose to (mel, time) for conv1dSameReflect.
        float[][] mel = new float[MEL_BINS][T];
        for (int t = 0; t < T; t++) {
            for (int m = 0; m < MEL_BINS; m++) {
                mel[m][t] = melTC[t][m];
            }
        }
        // Block 1
        float[][] b1 = residualStage(TtsOps.conv1dSameReflect(mel, getTensor(STRINGS[12]),
                getTensor(STRINGS[1]), MEL_BINS, HIDDEN_DIM, 5, 1, true), 1, dilations[0]);
        // Stages are chained: each consumes the previous stage's output.
        float[][] b2 = residualStage(b1, 2, dilations[1]);
        float[][] b3 = residualStage(b2, 3, dilations[2]);

        // The row assignments below replace the preallocated rows with references to the stage
        // outputs, giving 3 × 512 = 1536 channels without copying.
        float[][] mfaIn = new float[HIDDEN_DIM_X3][T];
        for (int i = 0; i < HIDDEN_DIM; i++) {
            mfaIn[i] = b1[i];
            mfaIn[HIDDEN_DIM + i] = b2[i];
            mfaIn[2 * HIDDEN_DIM + i] = b3[i];
        }
        float[][] x6 = TtsOps.conv1dSameReflect(mfaIn, getTensor(STRINGS[22]),
                getTensor(STRINGS[8]), HIDDEN_DIM_X3, HIDDEN_DIM_X3, 1, 1, true);
        // Returns 3072 values: 1536 weighted means followed by 1536 weighted standard deviations.
        float[] pooled = attentivePool(x6);
        // Final conv (k=1) to the embedding.
        float[][] p2 = new float[HIDDEN_DIM_X3 * 2][1];
        // The pooled vector becomes a single time step, so the kernel-1 convolution acts as a 3072
        // → 2048 matrix-vector product.
        for (int i = 0; i < p2.length; i++) {
            p2[i][0] = pooled[i];
        }
        float[][] emb = TtsOps.conv1dSameReflect(p2, getTensor(STRINGS[14]),
                getTensor(STRINGS[15]), HIDDEN_DIM_X3 * 2, DECODER_DIM, 1, 1, false);
        float[] out = new float[DECODER_DIM];
        for (int i = 0; i < DECODER_DIM; i++) {
            out[i] = emb[i][0];
        }
        return out;
    }

    // Residual block: multi-branch grouped convs followed by a squeeze-excitation gate.
    private float[][] residualStage(float[][] hidden, int blockIdx, int dilation) {
        int T = hidden[0].length;
        // Stage tensor names are this prefix followed by the stage index and a per-tensor suffix.
        String prefix = STRINGS[23] + blockIdx + "";
        float[][] x = TtsOps.conv1dSameReflect(hidden, getTensor(prefix + STRINGS[3]),
                getTensor(prefix + STRINGS[9]), HIDDEN_DIM, HIDDEN_DIM, 1, 1, true);
        // Splits the 512 channels into 8 groups of 64 rows by reference.
        float[][][] branches = new float[GROUP_COUNT][][];
        for (int g = 0; g < GROUP_COUNT; g++) {
            branches[g] = new float[GROUP_SIZE][];
            for (int r = 0; r < GROUP_SIZE; r++) {
                branches[g][r] = x[g * GROUP_SIZE + r];
            }
        }
        float[][][] y = new float[GROUP_COUNT][][];
        // Group 0 passes through with no convolution.
        y[0] = branches[0];
        float[][] prev = null;
        for (int s = 1; s < GROUP_COUNT; s++) {
            // At s = 1, `prev` is still null, so branch 1 is used as is. From s = 2 on, the input
            // is branch s plus the previous group's output, element by element.
            float[][] src = (prev == null || s == 1) ? branches[s] : new float[GROUP_SIZE][T];
            if (prev != null && s != 1) {
                for (int c = 0; c < GROUP_SIZE; c++) {
                    for (int t = 0; t < T; t++) {
                        src[c][t] = branches[s][c][t] + prev[c][t];
                    }
                }
            }
            // Tensor names use s - 1, so groups 1..7 use indices 0..6. Each is a 64 → 64
            // convolution with kernel 3 and the stage dilation.
            float[][] z = TtsOps.conv1dSameReflect(src,
                    getTensor(prefix + STRINGS[20] + (s - 1) + STRINGS[17]),
                    getTensor(prefix + STRINGS[5] + (s - 1) + STRINGS[2]),
                    GROUP_SIZE, GROUP_SIZE, 3, dilation, true);
            y[s] = z;
            prev = z;
        }
        float[][] cat = new float[HIDDEN_DIM][];
        for (int g = 0; g < GROUP_COUNT; g++) {
            for (int r = 0; r < GROUP_SIZE; r++) {
                cat[g * GROUP_SIZE + r] = y[g][r];
            }
        }
        float[][] y2 = TtsOps.conv1dSameReflect(cat, getTensor(prefix + STRINGS[16]),
                getTensor(prefix + STRINGS[18]), HIDDEN_DIM, HIDDEN_DIM, 1, 1, true);
        // Squeeze-excitation gate.
        float[] mean = new float[HIDDEN_DIM];
        // The time-averaged value of each channel feeds the gate.
        for (int c = 0; c < HIDDEN_DIM; c++) {
            double s = 0;
            for (int t = 0; t < T; t++) {
                s += y2[c][t];
            }
            mean[c] = (float) (s / T);
        }
        // 512 → 128, then ReLU, then 128 → 512, then a sigmoid, so each channel gate lies between
        // 0 and 1.
        float[] sv = affine(mean, getTensor(prefix + STRINGS[13]),
                getTensor(prefix + STRINGS[6]), HIDDEN_DIM, BOTTLENECK_DIM);
        for (int i = 0; i < sv.length; i++) {
            if (sv[i] < 0)
                sv[i] = 0;
        }
        sv = affine(sv, getTensor(prefix + STRINGS[7]),
                getTensor(prefix + STRINGS[11]), BOTTLENECK_DIM, HIDDEN_DIM);
        for (int i = 0; i < HIDDEN_DIM; i++) {
            sv[i] = (float) (1.0 / (1.0 + Math.exp(-sv[i])));
        }
        float[][] out = new float[HIDDEN_DIM][T];
        for (int c = 0; c < HIDDEN_DIM; c++) {
            for (int t = 0; t < T; t++) {
                // Each channel is scaled by its gate and the stage input is added back; for
                // example y2 = 2, gate 0.5 and hidden 1 give 2. `hidden` must have 512 rows of
                // length T.
                out[c][t] = y2[c][t] * sv[c] + hidden[c][t];
            }
        }
        return out;
    }

    // Attentive statistics pooling.
    private float[] attentivePool(float[][] hidden) {
        int T = hidden[0].length;
        float[] mean = new float[HIDDEN_DIM_X3];
        float[] std = new float[HIDDEN_DIM_X3];
        for (int c = 0; c < HIDDEN_DIM_X3; c++) {
            double s = 0;
            for (int t = 0; t < T; t++) {
                s += hidden[c][t];
            }
            mean[c] = (float) (s / T);
            double v = 0;
            for (int t = 0; t < T; t++) {
                double d = hidden[c][t] - mean[c];
                v += d * d;
            }
            // This is the population variance (divided by T), floored at 1e-12, so std is never
            // below 1e-6.
            std[c] = (float) Math.sqrt(Math.max(v / T, 1e-12));
        }
        // Stacks 4608 rows: the features, then each channel's mean and std repeated across every
        // time step.
        float[][] attIn = new float[HIDDEN_DIM_X3 * 3][T];
        for (int c = 0; c < HIDDEN_DIM_X3; c++) {
            for (int t = 0; t < T; t++) {
                attIn[c][t] = hidden[c][t];
                attIn[HIDDEN_DIM_X3 + c][t] = mean[c];
                attIn[HIDDEN_DIM_X3 * 2 + c][t] = std[c];
            }
        }
        // Conv (k=1) + tanh + conv (k=1) to per-channel attention scores.
        float[][] tanh = TtsOps.conv1dSameReflect(attIn, getTensor(STRINGS[0]),
                getTensor(STRINGS[25]), HIDDEN_DIM_X3 * 3, BOTTLENECK_DIM, 1, 1, true);
        // Applies tanh in place to the 128 hidden rows.
        for (float[] row : tanh) {
            for (int t = 0; t < row.length; t++) {
                row[t] = (float) Math.tanh(row[t]);
            }
        }
        float[][] scores = TtsOps.conv1dSameReflect(tanh, getTensor(STRINGS[4]),
                getTensor(STRINGS[19]), BOTTLENECK_DIM, HIDDEN_DIM_X3, 1, 1, false);

        float[] out = new float[HIDDEN_DIM_X3 * 2];
        for (int c = 0; c < HIDDEN_DIM_X3; c++) {
            // softmax over T for this channel.
            float max = Float.NEGATIVE_INFINITY;
            // Subtracting the maximum keeps `exp` from overflowing. Scores 1000 and 1001 become
            // exp(-1) and exp(0), which give the same softmax.
            for (int t = 0; t < T; t++) {
                max = Math.max(max, scores[c][t]);
            }
            double sum = 0;
            double[] p = new double[T];
            for (int t = 0; t < T; t++) {
                p[t] = Math.exp(scores[c][t] - max);
                sum += p[t];
            }
            double wm = 0;
            // After normalization the weights sum to 1, so `wm` is the attention-weighted mean of
            // the channel.
            for (int t = 0; t < T; t++) {
                p[t] /= sum;
                wm += p[t] * hidden[c][t];
            }
            double wvar = 0;
            for (int t = 0; t < T; t++) {
                double d = hidden[c][t] - wm;
                wvar += p[t] * d * d;
            }
            out[c] = (float) wm;
            // The output holds the means in the first 1536 slots and the weighted standard
            // deviations (floored like the unweighted ones) in the next 1536.
            out[HIDDEN_DIM_X3 + c] = (float) Math.sqrt(Math.max(wvar, 1e-12));
        }
        return out;
    }

    // (out, in) row-major affine: out[i] = b[i] + sum_j W[i*in + j] * v[j].
    private float[] affine(float[] v, float[] W, float[] b, int in, int out) {
        float[] o = new float[out];
        for (int i = 0; i < out; i++) {
            float s = b[i];
            // Row i of W starts at i * in; with in = 512, row 2 starts at 1024.
            int base = i * in;
            for (int j = 0; j < in; j++) {
                s += W[base + j] * v[j];
            }
            o[i] = s;
        }
        return o;
    }
}
