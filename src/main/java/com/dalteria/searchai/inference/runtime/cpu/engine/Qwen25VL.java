/*
 * Computes the final hidden states of a decoder-only transformer on the CPU from a GGUF model
 * file, stopping before any output projection. load maps the file, reads the hyper-parameters and
 * precomputes the rotary frequencies, and it must run before any other instance method because
 * they all use the fields it sets. embed turns token ids into rows; hiddenStates gives them
 * sequential positions and hands off to hiddenStatesCore, which runs every layer through matmul,
 * rmsNorm and applyRope. Weights are dequantized row by row from the mapped segment at offsets
 * from tensorOffset, and main drives the pipeline from the command line.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.model.gguf.GGMLType;
import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Pure-Java Qwen2.5-VL language-model forward producing final hidden states:
 * embeddings -> decoder layers [RMSNorm, GQA with bias, M-RoPE, SwiGLU MLP]
 * -> final RMSNorm. No vision tower.
 */
public final class Qwen25VL {

    /**
     * Parsed GGUF metadata and tensor directory; looked up by name on every tensor access, so it
     * must be set by load first.
     */
    GGUF gguf;
    /**
     * Read-only mapping of the whole model file; all dequantization reads come from here, at
     * absolute file offsets.
     */
    MemorySegment weights;
    /**
     * Start of the tensor data section; tensor entries store offsets relative to it.
     */
    long dataOffset;

    // hyper-params (read from GGUF)
    int embedDim, layers, heads, kvHeads, headDim, ffnDim, vocabSize;
    /**
     * Both are read as floats from GGUF and widened to double for the norm and frequency
     * arithmetic.
     */
    double rmsEps, ropeBase;
    float[] invFreq; // per-dim inverse RoPE frequencies (length headDim/2)

    /**
     * Lookup table of key names, format strings and labels used throughout, built once by the
     * static block below and indexed by position.
     */
    private static final String[] stringTable;

    // unpacks the encoded string constants
    static {
        // The table has fixed capacity, so the unpacking loop must produce at most this many
        // entries.
        String[] table = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk length is given directly; each later length is read from the character
        // that follows the previous chunk.
        int chunkLength = '\b';
        int key = 61;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask cycles with period 7 over a chunk's characters and is combined with the
                // pass key before XOR-ing.
                switch (i % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 55;
                        break;
                    case 4:
                        mask = 105;
                        break;
                    case 5:
                        mask = 12;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            // Moving pos past the chunk either lands on the next length character (continue) or
            // ends the current packed string.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart)
                break;
            // A second pass repeats the same scheme on another packed string with its own key and
            // first length, then the loop stops.
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0012';
            key = 120;
            pos = -1;
        }
        stringTable = table;
    }

    /** Load GGUF + resolve hyper-params. The weight blob is mmap'd zero-copy. */
    public void load(Path ggufFile) throws Exception {
        // Metadata is parsed first because the mapping below needs the data-section offset it
        // provides.
        gguf = GGUF.read(ggufFile);
        var ch = java.nio.channels.FileChannel.open(ggufFile, java.nio.file.StandardOpenOption.READ);
        // whole-file mmap; tensorInfos offsets are relative to the data section
        weights = ch.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, ch.size(),
                java.lang.foreign.Arena.ofAuto());
        dataOffset = gguf.getTensorDataOffset();

        // The architecture string is read first because it prefixes every hyper-parameter key read
        // below.
        String arch = gguf.getValue(String.class, stringTable[23]);
        embedDim = gguf.getValue(int.class, arch + stringTable[5]);
        layers = gguf.getValue(int.class, arch + stringTable[18]);
        heads = gguf.getValue(int.class, arch + stringTable[24]);
        kvHeads = gguf.getValue(int.class, arch + stringTable[26]);
        ffnDim = gguf.getValue(int.class, arch + stringTable[9]);
        rmsEps = gguf.getValue(float.class, arch + stringTable[12]);
        ropeBase = gguf.getValue(float.class, arch + stringTable[6]);
        // Heads split the embedding evenly, so embedDim is assumed divisible by heads.
        headDim = embedDim / heads;
        long[] d = gguf.getTensor(stringTable[7]).shape();
        // The embedding tensor's shape may list dimensions in either order; the side that is not
        // embedDim is taken as the vocabulary. With embedDim 896, shape {896, 1000} and shape
        // {1000, 896} both give 1000.
        vocabSize = (int) (d[d.length - 1] == embedDim ? d[0] : d[d.length - 1]);

        invFreq = new float[headDim / 2];
        // Standard rotary frequencies ropeBase^(-2i/headDim); with headDim 128, i = 0 gives 1 and
        // later i decay geometrically toward 1/ropeBase.
        for (int i = 0; i < headDim / 2; i++)
            invFreq[i] = (float) Math.pow(ropeBase, -(2.0 * i) / headDim);

        System.out.printf(stringTable[13], arch, embedDim, layers, heads,
                kvHeads, headDim, ffnDim, ropeBase, rmsEps, vocabSize);
    }

    /** Absolute file offset of a tensor's raw block data. */
    long tensorOffset(String name) {
        // Missing tensors fail here with the name attached rather than as a null dereference
        // further down.
        TensorEntry t = gguf.getTensor(name);
        if (t == null)
            throw new IllegalArgumentException(stringTable[25] + name);
        return dataOffset + t.offset();
    }

    GGMLType tensorType(String name) {
        return gguf.getTensor(name).ggmlType();
    }

    /** Read a small F32/quantized-1-D tensor (norm weight / bias) into a float[]. */
    float[] readVector(String name, int n) {
        // The length n comes from the caller; nothing here checks it against the tensor's stored
        // size.
        float[] out = new float[n];
        QuantMatmul.dequantRow(weights, tensorType(name), tensorOffset(name), n, out);
        return out;
    }

    /** y[t] = W * x[t] for all t: x is [T][inDim], W is [outDim, inDim] quantized. */
    float[][] matmul(String name, float[][] x, int inDim, int outDim) {
        // Rows are block-quantized, so a row's byte length is whole blocks times block size. With
        // 32 elements and 34 bytes per block, inDim 2048 is 64 blocks or 2176 bytes; inDim is
        // assumed to be a multiple of the block size.
        GGMLType type = tensorType(name);
        long base = tensorOffset(name);
        int blockElems = QuantMatmul.blockElems(type);
        int blockBytes = QuantMatmul.blockBytes(type);
        long rowBytes = (long) (inDim / blockElems) * blockBytes;
        int T = x.length;
        float[][] y = new float[T][outDim];
        // parallel over output rows: each thread dequantizes W[o] once (shared across tokens)
        ParFor.run(outDim, (lo, hi) -> {
            float[] w = new float[inDim];
            for (int o = lo; o < hi; o++) {
                QuantMatmul.dequantRow(weights, type, base + (long) o * rowBytes, inDim, w);
                for (int t = 0; t < T; t++)
                    y[t][o] = QuantMatmul.dot(x[t], w, inDim);
            }
        });
        return y;
    }

    static float[] rmsNorm(float[] x, float[] w, double eps) {
        // Sum of squares is accumulated in double to limit rounding over long vectors.
        double ss = 0;
        for (float v : x)
            ss += (double) v * v;
        // Scale is 1/sqrt(mean(x^2)+eps); for x = {3, 4} the mean is 12.5, giving about 0.283 and
        // outputs near {0.849, 1.131} before the weight multiply.
        float inv = (float) (1.0 / Math.sqrt(ss / x.length + eps));
        float[] y = new float[x.length];
        for (int i = 0; i < x.length; i++)
            y[i] = x[i] * inv * w[i];
        return y;
    }

    /**
     * In-place M-RoPE on one token vector of {@code nHeads} packed heads.
     * Frequency indices [0,16) rotate by the temporal position, [16,40) by the
     * height position and the rest by the width position.
     */
    void applyRope(float[] v, int nHeads, int posT, int posH, int posW) {
        // Rotate-half layout: element i of each head pairs with element i + headDim/2, not with
        // its neighbour.
        int hd2 = headDim / 2;
        for (int h = 0; h < nHeads; h++) {
            int o = h * headDim;
            for (int i = 0; i < hd2; i++) {
                // The width band exists only when headDim/2 exceeds 40; with smaller heads all
                // indices fall into the temporal and height bands.
                int pos = i < 16 ? posT : (i < 40 ? posH : posW);
                double ang = pos * invFreq[i];
                float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
                float x1 = v[o + i], x2 = v[o + hd2 + i];
                v[o + i] = x1 * c - x2 * s;
                v[o + hd2 + i] = x2 * c + x1 * s;
            }
        }
    }

    /** Raw (un-normalized) embedding row of one token, dequantized. */
    public float[] embed(int token) {
        float[] e = new float[embedDim];
        // The row start is the token id times the byte length of one embedding row, computed by
        // rowOffset from embedDim.
        QuantMatmul.dequantRow(weights, tensorType(stringTable[17]), tensorOffset(stringTable[7]) + (long) token * rowOffset(stringTable[7], embedDim), embedDim, e);
        return e;
    }

    /**
     * Run embeddings -> decoder layers -> final RMSNorm for the given
     * input_ids. Returns {seq, embedDim}. Standard sequential positions: all
     * three M-RoPE streams get the absolute position.
     */
    public float[][] hiddenStates(int[] tokens) {
        float[][] h = new float[tokens.length][];
        int[][] pos = new int[tokens.length][];
        for (int t = 0; t < tokens.length; t++) {
            h[t] = embed(tokens[t]);
            // Text tokens use the same index for all three rotary streams, which reduces M-RoPE to
            // ordinary 1-D rotary positions.
            pos[t] = new int[]{t, t, t};
        }
        return hiddenStatesCore(h, pos);
    }

    /**
     * Shared scalar decoder core (RMSNorm, GQA+bias, causal attn, SwiGLU, final
     * norm) over an already-assembled [T][embedDim] matrix. {@code pos[t]} holds
     * the temporal, height and width positions fed to M-RoPE (text tokens pass
     * t,t,t).
     */
    public float[][] hiddenStatesCore(float[][] embeds, int[][] pos) {
        // Query heads map to KV heads by integer division; with 14 heads and 2 KV heads, qPerKv is
        // 7 and heads 0–6 share KV head 0, so heads must be a multiple of kvHeads.
        int T = embeds.length, kvDim = kvHeads * headDim, qPerKv = heads / kvHeads;
        float scale = 1f / (float) Math.sqrt(headDim);

        // Working copies keep the residual additions below from altering the caller's embedding
        // rows.
        float[][] xs = new float[T][];
        for (int t = 0; t < T; t++)
            xs[t] = embeds[t].clone();

        for (int l = 0; l < layers; l++) {
            String p = stringTable[1] + l + "";
            // Per-layer norm weights and biases are dequantized again on every call; nothing is
            // cached between calls.
            float[] attnNorm = readVector(p + stringTable[4], embedDim);
            float[] bq = readVector(p + stringTable[21], heads * headDim);
            float[] bk = readVector(p + stringTable[15], kvDim);
            float[] bv = readVector(p + stringTable[14], kvDim);

            // ---- attention ----
            float[][] xn = new float[T][];
            for (int t = 0; t < T; t++)
                xn[t] = rmsNorm(xs[t], attnNorm, rmsEps);
            float[][] q = matmul(p + stringTable[19], xn, embedDim, heads * headDim);
            float[][] k = matmul(p + stringTable[28], xn, embedDim, kvDim);
            float[][] v = matmul(p + stringTable[22], xn, embedDim, kvDim);
            // Biases are added before rotation so that the rotated vectors include them; only
            // queries and keys are rotated, values are not.
            for (int t = 0; t < T; t++) {
                for (int i = 0; i < heads * headDim; i++) q[t][i] += bq[i];
                for (int i = 0; i < kvDim; i++) {
                    k[t][i] += bk[i];
                    v[t][i] += bv[i];
                }
                applyRope(q[t], heads, pos[t][0], pos[t][1], pos[t][2]);
                applyRope(k[t], kvHeads, pos[t][0], pos[t][1], pos[t][2]);
            }
            // causal GQA attention — queries parallel (each token's rows are independent)
            float[][] attn = new float[T][heads * headDim];
            // Each query token writes only its own attn row, so tokens can be split across threads
            // without locking.
            ParFor.run(T, (lo, hi) -> {
                for (int tq = lo; tq < hi; tq++) {
                    for (int hh = 0; hh < heads; hh++) {
                        int kvh = hh / qPerKv, qo = hh * headDim;
                        // Causal mask by construction: token tq scores only keys 0..tq, so the
                        // score array has tq + 1 entries.
                        float[] sc = new float[tq + 1];
                        float max = Float.NEGATIVE_INFINITY;
                        for (int tk = 0; tk <= tq; tk++) {
                            float dot = 0;
                            for (int d = 0; d < headDim; d++)
                                dot += q[tq][qo + d] * k[tk][kvh * headDim + d];
                            sc[tk] = dot * scale;
                            max = Math.max(max, sc[tk]);
                        }
                        // Subtracting the row maximum before exp keeps every term at most 1 and
                        // avoids overflow; the normalizing sum is kept in double.
                        double sum = 0;
                        for (int tk = 0; tk <= tq; tk++) {
                            double ex = Math.exp(sc[tk] - max);
                            sc[tk] = (float) ex;
                            sum += ex;
                        }
                        float inv = (float) (1.0 / sum);
                        // attn starts zeroed, so accumulating the probability-weighted value rows
                        // gives the head's output directly.
                        for (int tk = 0; tk <= tq; tk++) {
                            float pr = sc[tk] * inv;
                            for (int d = 0; d < headDim; d++)
                                attn[tq][qo + d] += pr * v[tk][kvh * headDim + d];
                        }
                    }
                }
            });
            // The output projection is added back onto xs as the attention residual.
            float[][] attnOut = matmul(p + stringTable[29], attn, heads * headDim, embedDim);
            for (int t = 0; t < T; t++)
                for (int i = 0; i < embedDim; i++)
                    xs[t][i] += attnOut[t][i];

            // ---- SwiGLU FFN ----
            float[] ffnNorm = readVector(p + stringTable[20], embedDim);
            float[][] xn2 = new float[T][];
            for (int t = 0; t < T; t++)
                xn2[t] = rmsNorm(xs[t], ffnNorm, rmsEps);
            float[][] gate = matmul(p + stringTable[16], xn2, embedDim, ffnDim);
            float[][] up = matmul(p + stringTable[2], xn2, embedDim, ffnDim);
            for (int t = 0; t < T; t++)
                for (int i = 0; i < ffnDim; i++) {
                    float g = gate[t][i];
                    // The product overwrites gate in place, so gate holds the activated input to
                    // the down projection afterwards.
                    gate[t][i] = (float) (g / (1.0 + Math.exp(-g))) * up[t][i]; // silu(g) * up
                }
            float[][] down = matmul(p + stringTable[8], gate, ffnDim, embedDim);
            for (int t = 0; t < T; t++)
                for (int i = 0; i < embedDim; i++)
                    xs[t][i] += down[t][i];
        }

        // After the last layer every token gets one final RMSNorm, which yields the returned
        // hidden states.
        float[] finalNorm = readVector(stringTable[30], embedDim);
        float[][] out = new float[T][];
        for (int t = 0; t < T; t++)
            out[t] = rmsNorm(xs[t], finalNorm, rmsEps);
        return out;
    }

    /** Byte length of one quantized row of {@code inDim} elements. */
    long rowOffset(String name, int inDim) {
        // The caller passes the row length; blocks per row times bytes per block gives the stride
        // between consecutive rows.
        return (long) (inDim / QuantMatmul.blockElems(tensorType(name))) * QuantMatmul.blockBytes(tensorType(name));
    }

    /**
     * Forwards a token list and, if a reference file is given, compares the
     * hidden states against it.
     *
     * <pre>
     * java -cp . Qwen25VL &lt;model.gguf&gt; &lt;ids.txt&gt; [ref_hidden.bin]
     * </pre>
     *
     * {@code ref_hidden.bin}: raw little-endian float32 {@code [seq, embedDim]}.
     */
    public static void main(String[] args) throws Exception {
        // Loading alone, with only the model path given, prints the hyper-parameters and exits.
        Qwen25VL m = new Qwen25VL();
        m.load(Path.of(args[0]));
        if (args.length < 2)
            return;

        // Token ids are parsed as integers from the trimmed file, split on a separator pattern
        // from the table.
        int[] tokens = Arrays.stream(Files.readString(Path.of(args[1])).trim().split(stringTable[10]))
                .mapToInt(Integer::parseInt).toArray();
        long t0 = System.nanoTime();
        float[][] hs = m.hiddenStates(tokens);
        System.out.printf(stringTable[3], hs.length, hs[0].length,
                (System.nanoTime() - t0) / 1e9);

        if (args.length < 3 || !Files.exists(Path.of(args[2])))
            return;
        // The reference is read sequentially as little-endian floats, so it must hold at least seq
        // × embedDim values in row-major order.
        ByteBuffer ref = ByteBuffer.wrap(Files.readAllBytes(Path.of(args[2])))
                .order(ByteOrder.LITTLE_ENDIAN);
        int seq = hs.length, dim = hs[0].length;
        double maxAbs = 0, dotAll = 0, nA = 0, nB = 0, sqDiff = 0;
        for (int t = 0; t < seq; t++)
            for (int i = 0; i < dim; i++) {
                float r = ref.getFloat(), e = hs[t][i];
                maxAbs = Math.max(maxAbs, Math.abs(r - e));
                dotAll += (double) e * r;
                nA += (double) e * e;
                nB += (double) r * r;
                sqDiff += (double) (e - r) * (e - r);
            }
        // Cosine similarity over the whole flattened matrix; the second printed metric is the
        // relative L2 error sqrt(Σ(e−r)²/Σr²).
        double cosine = dotAll / Math.sqrt(nA * nB);
        // One of two labels is printed depending on whether the cosine exceeds 0.99.
        System.out.printf(stringTable[27], maxAbs, cosine,
                Math.sqrt(sqDiff / nB), cosine > 0.99 ? stringTable[11] : stringTable[0]);
    }
}
