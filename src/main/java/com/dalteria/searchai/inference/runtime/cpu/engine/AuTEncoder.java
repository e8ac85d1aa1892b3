/*
 * Runs the omni model's audio encoder with weights from a GGUF file. load reads the weights once
 * into static fields and derives the width, block count, head count and output width; encode then
 * turns a log-mel matrix into rows for the language model. encode throws IllegalStateException
 * until load has stored weights. The convolution and attention split their outer loop across
 * ParFor workers, each writing only the output rows of its own range.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.nio.file.Path;

/**
 * Audio encoder of the omni model, loaded from the {@code mmproj} GGUF: two GELU convolutions (the second with
 * stride 2) over the log-mel frames, position embeddings, pre-norm transformer blocks, 2x average pooling, a final
 * layer norm and the projection into the language model's embedding space ({@link #outDim} columns).
 */
final class AuTEncoder {
    static GgufWeights weights;
    static int blocks, heads, width, outDim;

    private AuTEncoder() {
    }

    static synchronized void load(Path mmproj) throws Exception {
        GgufWeights w = new GgufWeights(mmproj);
        width = w.rows("a.conv1d.1.weight");
        int n = 0;
        while (w.has("a.blk." + n + ".attn_q.weight")) n++;
        blocks = w.intValue("clip.audio.block_count", n);
        // The head-count value passed is width/64, at least 1: width 1280 gives 20, and width 32
        // gives 1.
        heads = w.intValue("clip.audio.head_count", Math.max(1, width / 64));
        outDim = w.rows("mm.a.fc.weight");
        weights = w;
    }

    /** {@code logmel} is {@code [mels][frames]}; returns one {@link #outDim}-wide row per audio token. */
    static float[][] encode(float[][] logmel) {
        GgufWeights w = weights;
        if (w == null) throw new IllegalStateException("Audio encoder not loaded");
        float[][] h = conv(logmel, w.floats("a.conv1d.1.weight"), w.floatsOrNull("a.conv1d.1.bias"), 1);
        h = conv(h, w.floats("a.conv1d.2.weight"), w.floatsOrNull("a.conv1d.2.bias"), 2);
        // The stride-1 convolution keeps F frames, and the stride-2 one gives (F-1)/2+1 columns:
        // 100 frames give 50, and 101 give 51.
        int t = h[0].length;
        float[][] x = new float[t][width];
        float[] pos = w.floatsOrNull("a.position_embd.weight");
        for (int i = 0; i < t; i++) {
            for (int c = 0; c < width; c++) {
                // h is channel-major [width][t] and x is row-major [t][width], hence the
                // transposed read. A learned table is read as t rows of width; without one, a
                // sinusoid is computed.
                x[i][c] = h[c][i] + (pos != null ? pos[i * width + c] : sinusoid(i, c));
            }
        }
        // Each block adds its attention output and then its feed-forward output back into x, so x
        // is updated in place.
        for (int l = 0; l < blocks; l++) {
            String p = "a.blk." + l + ".";
            float[][] n1 = layerNorm(x, w.floats(p + "ln1.weight"), w.floatsOrNull(p + "ln1.bias"));
            float[][] q = w.linear(p + "attn_q.weight", p + "attn_q.bias", n1);
            float[][] k = w.linear(p + "attn_k.weight", p + "attn_k.bias", n1);
            float[][] v = w.linear(p + "attn_v.weight", p + "attn_v.bias", n1);
            add(x, w.linear(p + "attn_out.weight", p + "attn_out.bias", attention(q, k, v, heads)));
            float[][] up = w.linear(p + "ffn_up.weight", p + "ffn_up.bias",
                    layerNorm(x, w.floats(p + "ln2.weight"), w.floatsOrNull(p + "ln2.bias")));
            TtsOps.gelu(up);
            add(x, w.linear(p + "ffn_down.weight", p + "ffn_down.bias", up));
        }
        // Averages rows in pairs; an odd t such as 51 yields 25 rows, and the last row is dropped.
        float[][] pooled = new float[t / 2][width];
        for (int i = 0; i < pooled.length; i++) {
            for (int c = 0; c < width; c++) pooled[i][c] = (x[2 * i][c] + x[2 * i + 1][c]) * 0.5f;
        }
        pooled = layerNorm(pooled, w.floats("a.post_ln.weight"), w.floatsOrNull("a.post_ln.bias"));
        return w.linear("mm.a.fc.weight", "mm.a.fc.bias", pooled);
    }

    /** Kernel-3, padding-1 convolution with the given stride, then GELU. */
    private static float[][] conv(float[][] x, float[] wt, float[] b, int stride) {
        // The weight is read as [cout][cin][3], so cout is its length divided by cin*3. The output
        // length is (t-1)/stride+1: t=100 gives 100 for stride 1 and 50 for stride 2.
        int cin = x.length, cout = wt.length / (cin * 3), t = x[0].length, ot = (t - 1) / stride + 1;
        float[][] y = new float[cout][ot];
        // Output channels are split across workers, and each writes only its own rows of y.
        ParFor.run(cout, (lo, hi) -> {
            for (int o = lo; o < hi; o++) {
                for (int i = 0; i < ot; i++) {
                    float s = b != null ? b[o] : 0f;
                    for (int c = 0; c < cin; c++) {
                        for (int j = 0; j < 3; j++) {
                            // Input position for tap j. Positions -1 and t fall outside and add
                            // nothing, which gives the padding of one.
                            int p = i * stride + j - 1;
                            if (p >= 0 && p < t) s += wt[(o * cin + c) * 3 + j] * x[c][p];
                        }
                    }
                    y[o][i] = s;
                }
            }
        });
        TtsOps.gelu(y);
        return y;
    }

    private static float sinusoid(int pos, int c) {
        int half = width / 2;
        // The frequency index is c mod half, and the exponent runs from 0 to -ln 10000 over half-1
        // steps. Channel 0 therefore uses frequency 1 and channel half-1 uses 1/10000; the first
        // half takes sin and the second cos.
        double inv = Math.exp(-Math.log(10000) * (c % half) / (half - 1));
        return (float) (c < half ? Math.sin(pos * inv) : Math.cos(pos * inv));
    }

    static float[][] layerNorm(float[][] x, float[] g, float[] b) {
        float[][] y = new float[x.length][];
        for (int i = 0; i < x.length; i++) {
            float[] r = x[i];
            double mean = 0, var = 0;
            for (float v : r) mean += v;
            mean /= r.length;
            for (float v : r) var += (v - mean) * (v - mean);
            // Population variance, accumulated in double, with epsilon 1e-5; the gain is required
            // and the bias optional.
            float inv = (float) (1 / Math.sqrt(var / r.length + 1e-5));
            y[i] = new float[r.length];
            for (int c = 0; c < r.length; c++) y[i][c] = (float) ((r[c] - mean) * inv * g[c] + (b != null ? b[c] : 0));
        }
        return y;
    }

    static void add(float[][] x, float[][] d) {
        // Adds in place into x, so d needs at least x's shape.
        for (int i = 0; i < x.length; i++) for (int c = 0; c < x[i].length; c++) x[i][c] += d[i][c];
    }

    /** Bidirectional multi-head attention over all rows. */
    static float[][] attention(float[][] q, float[][] k, float[][] v, int heads) {
        // Each head uses its own hd-wide slice of the columns, starting at h*hd. If dim is not a
        // multiple of heads, the trailing columns of out stay zero.
        int t = q.length, dim = q[0].length, hd = dim / heads;
        float scale = (float) (1 / Math.sqrt(hd));
        float[][] out = new float[t][dim];
        ParFor.run(t, (lo, hi) -> {
            // Score scratch is allocated once per worker range and reused for every row and head
            // in it.
            float[] sc = new float[t];
            for (int i = lo; i < hi; i++) {
                for (int h = 0; h < heads; h++) {
                    int o = h * hd;
                    // Every query row attends to all t rows with no mask. Subtracting the row
                    // maximum before exp keeps each exponential at most 1, so large scores cannot
                    // overflow.
                    float max = Float.NEGATIVE_INFINITY;
                    for (int j = 0; j < t; j++) {
                        float s = 0;
                        for (int d = 0; d < hd; d++) s += q[i][o + d] * k[j][o + d];
                        sc[j] = s * scale;
                        max = Math.max(max, sc[j]);
                    }
                    double sum = 0;
                    // Each score is overwritten with its exponential while the sum accumulates in
                    // double.
                    for (int j = 0; j < t; j++) sum += sc[j] = (float) Math.exp(sc[j] - max);
                    for (int j = 0; j < t; j++) {
                        float p = (float) (sc[j] / sum);
                        for (int d = 0; d < hd; d++) out[i][o + d] += p * v[j][o + d];
                    }
                }
            }
        });
        return out;
    }
}
