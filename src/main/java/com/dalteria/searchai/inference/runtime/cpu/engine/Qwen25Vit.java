/*
 * Encodes one image's pixel patches into embeddings for the language model, using weights that
 * load reads from a GGUF file. load must run first, because it sets the block count, width and
 * head layout that every other method reads. encode embeds the patches and works out each patch's
 * row and column on the patch grid. It then passes the rows through every block, each adding
 * normalised rotary attention and a gated MLP back as residuals. Finally it puts each four
 * consecutive rows side by side and projects them through a two-layer GELU MLP. Attention is
 * limited to 8x8-patch windows except in the blocks listed in fullAttention.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.nio.file.Path;

/**
 * Qwen2.5-VL vision tower from an {@code mmproj} GGUF: 14x14x2 patch embedding, RMS-norm transformer blocks with
 * 2-D rotary attention (windowed to 8x8 patches except in the full-attention layers) and SwiGLU MLPs, then the
 * merger (RMS norm, 2x2 patch grouping, GELU MLP) into the language model's embedding width.
 */
final class Qwen25Vit {
    /**
     * Window side in patch-grid units: two patches share a window only when both their row and
     * their column, divided by this, are equal.
     */
    static final int WINDOW = 8;
    GgufWeights w;
    int blocks, width, heads, headDim;
    int[] fullAttention;

    void load(Path mmproj) throws Exception {
        w = new GgufWeights(mmproj);
        width = w.rows("v.patch_embd.weight");
        int n = 0;
        while (w.has("v.blk." + n + ".attn_q.weight")) n++;
        blocks = n;
        // Falls back to 16 heads when the metadata key is absent; headDim assumes width divides
        // evenly by heads.
        heads = w.intValue("clip.vision.attention.head_count", 16);
        headDim = width / heads;
        // Block indices that attend over all patches; every other block uses windowed attention.
        fullAttention = new int[]{7, 15, 23, 31};
    }

    /**
     * Embeds the patches of one image ({@code [gT*gH*gW][3*2*14*14]}, in 2x2 merge order); returns one row per
     * merged 2x2 group.
     */
    float[][] encode(float[][] pixels, int gT, int gH, int gW) {
        int n = pixels.length;
        float[][] x = patchEmbed(pixels);
        // Recovers grid coordinates from the merge order: each four consecutive patches form one
        // 2x2 unit, and units run row-major over a (gH/2) x (gW/2) grid.
        int[] ph = new int[n], pw = new int[n];
        for (int i = 0; i < n; i++) {
            // The modulo drops the frame index, so every frame reuses the same coordinates.
            // Example: gW=4 and inFrame=13 give unit 3 and within 1, so ph=2 and pw=3.
            int inFrame = i % (gH * gW), unit = inFrame / 4, within = inFrame % 4;
            ph[i] = unit / (gW / 2) * 2 + within / 2;
            pw[i] = unit % (gW / 2) * 2 + within % 2;
        }
        for (int l = 0; l < blocks; l++) {
            String p = "v.blk." + l + ".";
            boolean full = false;
            for (int f : fullAttention) full |= f == l;
            float[][] xn = rmsNorm(x, w.floats(p + "ln1.weight"));
            float[][] q = w.linear(p + "attn_q.weight", p + "attn_q.bias", xn);
            float[][] k = w.linear(p + "attn_k.weight", p + "attn_k.bias", xn);
            float[][] v = w.linear(p + "attn_v.weight", p + "attn_v.bias", xn);
            // Queries and keys are rotated in place before attention; values stay unrotated.
            for (int i = 0; i < n; i++) {
                rope(q[i], ph[i], pw[i]);
                rope(k[i], ph[i], pw[i]);
            }
            // The add updates x in place, giving the attention residual; the norms write new
            // arrays, so x itself is never normalised.
            AuTEncoder.add(x, w.linear(p + "attn_out.weight", p + "attn_out.bias", attention(q, k, v, ph, pw, full)));
            float[][] xn2 = rmsNorm(x, w.floats(p + "ln2.weight"));
            float[][] gate = w.linear(p + "ffn_gate.weight", p + "ffn_gate.bias", xn2);
            float[][] up = w.linear(p + "ffn_up.weight", p + "ffn_up.bias", xn2);
            for (int i = 0; i < n; i++) {
                for (int c = 0; c < gate[i].length; c++) {
                    float g = gate[i][c];
                    // SwiGLU: g * sigmoid(g) times the up projection, written back into gate so
                    // that buffer feeds ffn_down directly.
                    gate[i][c] = g / (1f + (float) Math.exp(-g)) * up[i][c];
                }
            }
            AuTEncoder.add(x, w.linear(p + "ffn_down.weight", p + "ffn_down.bias", gate));
        }
        float[][] normed = rmsNorm(x, w.floats("v.post_ln.weight"));
        // Precondition: n is a multiple of 4, because patch i lands in row i/4; each row holds
        // four consecutive normed patches side by side, one merged 2x2 unit.
        float[][] grouped = new float[n / 4][4 * width];
        for (int i = 0; i < n; i++) System.arraycopy(normed[i], 0, grouped[i / 4], (i % 4) * width, width);
        float[][] hidden = w.linear("mm.0.weight", "mm.0.bias", grouped);
        // GELU is applied only between the two merger projections.
        TtsOps.gelu(hidden);
        return w.linear("mm.2.weight", "mm.2.bias", hidden);
    }

    /** Conv3d with kernel = stride = (2, 14, 14): two temporal weight slices, or one weight over the whole row. */
    private float[][] patchEmbed(float[][] pixels) {
        // Without a second temporal weight, one projection takes the whole 3*2*14*14 row.
        if (!w.has("v.patch_embd.weight.1")) return w.linear("v.patch_embd.weight", "v.patch_embd.bias", pixels);
        int area = 14 * 14, n = pixels.length;
        float[][] t0 = new float[n][3 * area], t1 = new float[n][3 * area];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                // Rows are laid out [channel][temporal][14][14], so frame t of channel c starts at
                // (c*2+t)*196; these copies gather each frame's three channels into t0 and t1.
                System.arraycopy(pixels[i], (c * 2) * area, t0[i], c * area, area);
                System.arraycopy(pixels[i], (c * 2 + 1) * area, t1[i], c * area, area);
            }
        }
        float[][] x = w.linear("v.patch_embd.weight", "v.patch_embd.bias", t0);
        // The second slice adds no bias, so the bias is counted once.
        AuTEncoder.add(x, w.linear("v.patch_embd.weight.1", null, t1));
        return x;
    }

    /** 2-D rotary embedding: the first half of each head's frequencies follow the row, the second the column. */
    private void rope(float[] v, int row, int col) {
        // Rotates pairs (d, d+half) within each head, and the frequency index repeats every
        // quarter, so rows and columns use the same frequency set. Example with headDim=80:
        // half=40 and quarter=20; d=5 with row 3 gives inv=10000^-0.25=0.1 and angle 0.3.
        int half = headDim / 2, quarter = half / 2;
        for (int h = 0; h < heads; h++) {
            int o = h * headDim;
            for (int d = 0; d < half; d++) {
                double inv = Math.pow(10000, -2.0 * (d % quarter) / half);
                double angle = (d < quarter ? row : col) * inv;
                float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
                float a = v[o + d], b = v[o + d + half];
                v[o + d] = a * c - b * s;
                v[o + d + half] = b * c + a * s;
            }
        }
    }

    /** Multi-head attention; outside the full-attention layers a patch sees only patches of its own window. */
    private float[][] attention(float[][] q, float[][] k, float[][] v, int[] ph, int[] pw, boolean full) {
        // Each worker keeps one score buffer for its whole range and reuses it across patches and
        // heads; each output row is written only by the worker that owns patch i.
        int n = q.length;
        float scale = (float) (1 / Math.sqrt(headDim));
        float[][] out = new float[n][width];
        ParFor.run(n, (lo, hi) -> {
            float[] sc = new float[n];
            for (int i = lo; i < hi; i++) {
                for (int h = 0; h < heads; h++) {
                    int o = h * headDim;
                    float max = Float.NEGATIVE_INFINITY;
                    for (int j = 0; j < n; j++) {
                        // A hidden patch gets a score of negative infinity, which exp turns into
                        // zero; a patch always sees itself, so max stays finite.
                        boolean visible = full || (ph[i] / WINDOW == ph[j] / WINDOW && pw[i] / WINDOW == pw[j] / WINDOW);
                        float s = Float.NEGATIVE_INFINITY;
                        if (visible) {
                            s = 0;
                            for (int d = 0; d < headDim; d++) s += q[i][o + d] * k[j][o + d];
                            s *= scale;
                        }
                        sc[j] = s;
                        max = Math.max(max, s);
                    }
                    double sum = 0;
                    // Subtracting the max before exp keeps it from overflowing; the sum is kept in
                    // double.
                    for (int j = 0; j < n; j++) sum += sc[j] = (float) Math.exp(sc[j] - max);
                    for (int j = 0; j < n; j++) {
                        // Masked patches have weights of exactly zero and are skipped.
                        if (sc[j] == 0f) continue;
                        float p = (float) (sc[j] / sum);
                        for (int d = 0; d < headDim; d++) out[i][o + d] += p * v[j][o + d];
                    }
                }
            }
        });
        return out;
    }

    /**
     * Normalises each row separately with epsilon 1e-6 and returns new rows.
     */
    static float[][] rmsNorm(float[][] x, float[] g) {
        float[][] y = new float[x.length][];
        for (int i = 0; i < x.length; i++) y[i] = Qwen25VL.rmsNorm(x[i], g, 1e-6);
        return y;
    }
}
