/*
 * Loads the weights, then runs Euler steps that move the image latent patches along the velocity
 * the transformer predicts at each noise level. Each step joins the image patches and the
 * reference patch sets into one token list, embeds text and image tokens, and passes both streams
 * through every block in order. Each block updates img and txt in place, and the final image
 * stream is projected to velocities. Weights are dequantised from the mapped file on every call,
 * and only the first img.length output rows are applied to the latents.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.nio.file.Path;

/**
 * Double-stream diffusion transformer of the image-edit model on the CPU, from its GGUF: image patches and prompt
 * features are embedded separately, every block modulates both streams by the timestep embedding (shift, scale,
 * gate), runs joint attention over [text, image] with per-head RMS-normed queries/keys and 3-axis rotary positions,
 * and a GELU MLP per stream; the output layer predicts the flow-matching velocity of each image patch.
 */
final class MMDiT implements QwenImageEdit.Denoiser {
    static final int HEAD_DIM = 128;
    static final int[] AXES = {16, 56, 56};
    static final float EPS = 1e-6f;
    GgufWeights w;
    int blocks, heads;

    void load(Path gguf) throws Exception {
        w = new GgufWeights(gguf);
        int n = 0;
        while (w.has("transformer_blocks." + n + ".img_mod.1.weight")) n++;
        blocks = n;
        // Heads follow from the model width, e.g. 3072 output rows / 128 gives 24 heads.
        heads = w.rows("img_in.weight") / HEAD_DIM;
    }

    /** {@code [16][h][w]} latents to {@code [(h/2)*(w/2)][64]} patches, feature {@code c*4 + dy*2 + dx}. */
    static float[][] patchify(float[][][] img, int h, int w) {
        int c = img.length;
        float[][] out = new float[(h / 2) * (w / 2)][c * 4];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) for (int ch = 0; ch < c; ch++)
            out[(y / 2) * (w / 2) + x / 2][ch * 4 + (y % 2) * 2 + x % 2] = img[ch][y][x];
        return out;
    }

    /** Inverse of {@link #patchify}. */
    static float[][][] unpatch(float[][] patches, int h, int w) {
        int c = patches[0].length / 4;
        float[][][] img = new float[c][h][w];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) for (int ch = 0; ch < c; ch++)
            img[ch][y][x] = patches[(y / 2) * (w / 2) + x / 2][ch * 4 + (y % 2) * 2 + x % 2];
        return img;
    }

    @Override
    public void denoiseEdit(float[][] img, float[][] cond, float[][] txt, int hPatches, int wPatches, int steps) {
        denoiseEditMulti(img, new float[][][]{cond}, new int[][]{{hPatches, wPatches}}, txt, hPatches, wPatches, steps);
    }

    /** Euler flow-matching steps on {@code img} (in place), conditioned on reference patch sets and text features. */
    void denoiseEditMulti(float[][] img, float[][][] refs, int[][] refGrids, float[][] txt, int hPatches, int wPatches,
                          int steps) {
        FlowMatchScheduler sched = FlowMatchScheduler.qwenImageEdit2511();
        // The image patch count is passed along with the step count; steps + 1 sigmas are read
        // below.
        sched.setTimesteps(steps, hPatches * wPatches);
        int[][] grids = new int[refs.length + 1][];
        grids[0] = new int[]{hPatches, wPatches};
        // Grid 0 is the noisy image and grid k + 1 describes refs[k], in the same order the tokens
        // are concatenated.
        System.arraycopy(refGrids, 0, grids, 1, refs.length);
        int total = img.length;
        for (float[][] r : refs) total += r.length;
        for (int step = 0; step < steps; step++) {
            // Tokens are rebuilt every step because img changes while the reference rows stay
            // fixed; rows are shared, not copied.
            float[][] tokens = new float[total][];
            System.arraycopy(img, 0, tokens, 0, img.length);
            int at = img.length;
            for (float[][] r : refs) {
                System.arraycopy(r, 0, tokens, at, r.length);
                at += r.length;
            }
            float[][] v = velocity(tokens, txt, sched.sigmas[step], grids);
            // dt is sigma[step+1] - sigma[step], e.g. 0.8 to 0.6 gives -0.2, so img += -0.2 * v.
            float dt = (float) (sched.sigmas[step + 1] - sched.sigmas[step]);
            // velocity also returns rows for the reference tokens; only the first img.length rows
            // update the latents.
            for (int i = 0; i < img.length; i++) for (int j = 0; j < img[i].length; j++) img[i][j] += dt * v[i][j];
        }
    }

    /** Predicted velocity for every image token at noise level {@code sigma}. */
    float[][] velocity(float[][] tokens, float[][] txtFeat, double sigma, int[][] grids) {
        float[] temb = timeEmbedding(sigma);
        // SiLU of the timestep embedding is the single conditioning row every modulation layer
        // reads; the clone keeps temb unchanged.
        float[][] siluT = {silu(temb.clone())};
        float[][] img = w.linear("img_in.weight", "img_in.bias", tokens);
        float[][] txt = w.linear("txt_in.weight", "txt_in.bias", Qwen25Vit.rmsNorm(txtFeat, w.floats("txt_norm.weight")));
        // Rotary angles cover text tokens first and then image tokens, the order in which q and k
        // are concatenated in block.
        float[][][] rope = rotary(grids, img.length, txt.length);
        for (int l = 0; l < blocks; l++) block("transformer_blocks." + l + ".", img, txt, siluT, rope);
        float[] mod = w.linear("norm_out.linear.weight", "norm_out.linear.bias", siluT)[0];
        int d = img[0].length;
        float[][] x = new float[img.length][];
        // The final norm takes scale from the first d values of mod and shift from the second d,
        // per the offsets passed here.
        for (int i = 0; i < img.length; i++) x[i] = modulate(img[i], mod, d, d, 0);
        return w.linear("proj_out.weight", "proj_out.bias", x);
    }

    private void block(String p, float[][] img, float[][] txt, float[][] siluT, float[][][] rope) {
        int d = img[0].length, ni = img.length, nt = txt.length;
        // Each modulation vector holds six d-wide chunks: shift, scale and gate for attention at
        // 0, d and 2d, and for the MLP at 3d, 4d and 5d.
        float[] im = w.linear(p + "img_mod.1.weight", p + "img_mod.1.bias", siluT)[0];
        float[] tm = w.linear(p + "txt_mod.1.weight", p + "txt_mod.1.bias", siluT)[0];
        float[][] xi = new float[ni][], xt = new float[nt][];
        for (int i = 0; i < ni; i++) xi[i] = modulate(img[i], im, d, 0, d);
        for (int i = 0; i < nt; i++) xt[i] = modulate(txt[i], tm, d, 0, d);
        String a = p + "attn.";
        // Queries, keys and values list text tokens before image tokens, and the attention output
        // is split back at nt.
        float[][] q = concat(headNorm(w.linear(a + "add_q_proj.weight", a + "add_q_proj.bias", xt), a + "norm_added_q.weight"),
                headNorm(w.linear(a + "to_q.weight", a + "to_q.bias", xi), a + "norm_q.weight"));
        float[][] k = concat(headNorm(w.linear(a + "add_k_proj.weight", a + "add_k_proj.bias", xt), a + "norm_added_k.weight"),
                headNorm(w.linear(a + "to_k.weight", a + "to_k.bias", xi), a + "norm_k.weight"));
        float[][] v = concat(w.linear(a + "add_v_proj.weight", a + "add_v_proj.bias", xt),
                w.linear(a + "to_v.weight", a + "to_v.bias", xi));
        for (int i = 0; i < q.length; i++) {
            rotate(q[i], rope[0][i], rope[1][i]);
            rotate(k[i], rope[0][i], rope[1][i]);
        }
        float[][] att = AuTEncoder.attention(q, k, v, heads);
        float[][] attT = java.util.Arrays.copyOfRange(att, 0, nt), attI = java.util.Arrays.copyOfRange(att, nt, nt + ni);
        // Attention residuals are added before mlp reads img and txt, so each MLP sees the
        // post-attention streams.
        gatedAdd(img, w.linear(a + "to_out.0.weight", a + "to_out.0.bias", attI), im, 2 * d);
        gatedAdd(txt, w.linear(a + "to_add_out.weight", a + "to_add_out.bias", attT), tm, 2 * d);
        gatedAdd(img, mlp(p + "img_mlp.", img, im, d), im, 5 * d);
        gatedAdd(txt, mlp(p + "txt_mlp.", txt, tm, d), tm, 5 * d);
    }

    private float[][] mlp(String p, float[][] x, float[] mod, int d) {
        float[][] n = new float[x.length][];
        for (int i = 0; i < x.length; i++) n[i] = modulate(x[i], mod, d, 3 * d, 4 * d);
        float[][] h = w.linear(p + "net.0.proj.weight", p + "net.0.proj.bias", n);
        for (float[] row : h) {
            for (int i = 0; i < row.length; i++) {
                double u = row[i];
                row[i] = (float) (0.5 * u * (1 + Math.tanh(0.7978845608 * (u + 0.044715 * u * u * u))));
            }
        }
        return w.linear(p + "net.2.weight", p + "net.2.bias", h);
    }

    /** Parameter-free layer norm, then {@code x*(1+scale)+shift} with shift and scale read from {@code mod}. */
    private static float[] modulate(float[] x, float[] mod, int d, int shift, int scale) {
        double mean = 0, var = 0;
        for (float v : x) mean += v;
        mean /= d;
        for (float v : x) var += (v - mean) * (v - mean);
        float inv = (float) (1 / Math.sqrt(var / d + EPS));
        float[] y = new float[d];
        // e.g. a normalised value 0.5 with scale 0.2 and shift 0.1 becomes 0.5 * 1.2 + 0.1 = 0.7.
        for (int i = 0; i < d; i++) y[i] = (float) ((x[i] - mean) * inv) * (1 + mod[scale + i]) + mod[shift + i];
        return y;
    }

    private static void gatedAdd(float[][] x, float[][] dx, float[] mod, int gate) {
        for (int i = 0; i < x.length; i++) for (int c = 0; c < x[i].length; c++) x[i][c] += mod[gate + c] * dx[i][c];
    }

    private float[][] headNorm(float[][] x, String weight) {
        float[] g = w.floats(weight);
        for (float[] row : x) {
            // Each 128-wide head is normalised on its own, and all heads share the same gain
            // vector g.
            for (int h = 0; h < row.length / HEAD_DIM; h++) {
                double ss = 0;
                for (int i = 0; i < HEAD_DIM; i++) ss += row[h * HEAD_DIM + i] * row[h * HEAD_DIM + i];
                float inv = (float) (1 / Math.sqrt(ss / HEAD_DIM + EPS));
                for (int i = 0; i < HEAD_DIM; i++) row[h * HEAD_DIM + i] *= inv * g[i];
            }
        }
        return x;
    }

    private static float[][] concat(float[][] a, float[][] b) {
        // Only row references are copied, so rotating q and k later modifies the rows headNorm
        // produced.
        float[][] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** Timestep embedding: sinusoid of {@code 1000*sigma} ([cos, sin], 256 wide) through the two-layer MLP. */
    private float[] timeEmbedding(double sigma) {
        float[] f = new float[256];
        for (int j = 0; j < 128; j++) {
            // The frequency for j is 10000^(-j/128), e.g. j = 0 gives angle 1000*sigma and j = 64
            // gives 10*sigma.
            double angle = Math.exp(-Math.log(10000) * j / 128) * sigma * 1000;
            f[j] = (float) Math.cos(angle);
            f[j + 128] = (float) Math.sin(angle);
        }
        String t = "time_text_embed.timestep_embedder.";
        float[][] h = w.linear(t + "linear_1.weight", t + "linear_1.bias", new float[][]{f});
        silu(h[0]);
        return w.linear(t + "linear_2.weight", t + "linear_2.bias", h)[0];
    }

    private static float[] silu(float[] x) {
        for (int i = 0; i < x.length; i++) x[i] = x[i] / (1f + (float) Math.exp(-x[i]));
        return x;
    }

    /**
     * Per-token rotary angles ({cos, sin} x token x 64 pairs) for [text, image grids]: grid {@code k} sits at frame
     * {@code k} with centred row/column positions; text tokens follow the largest half grid side on all three axes.
     */
    private static float[][][] rotary(int[][] grids, int imageTokens, int textTokens) {
        int n = textTokens + imageTokens, pairs = HEAD_DIM / 2;
        float[][][] r = new float[2][n][pairs];
        // Image tokens start after textTokens, matching the text-first order of q and k.
        int maxPos = 0, at = textTokens;
        for (int k = 0; k < grids.length; k++) {
            int gh = grids[k][0], gw = grids[k][1];
            // maxPos is the largest half side over all grids, e.g. grids 64x48 and 32x32 give 32.
            maxPos = Math.max(maxPos, Math.max(gh / 2, gw / 2));
            for (int y = 0; y < gh; y++) {
                for (int x = 0; x < gw && at < n; x++, at++) {
                    // Row and column positions are centred, e.g. gh = 5 makes y - 3 run from -3 to
                    // 1.
                    angles(r, at, new double[]{k, y - (gh - gh / 2), x - (gw - gw / 2)});
                }
            }
        }
        // Text token i sits at maxPos + i on all three axes.
        for (int i = 0; i < textTokens; i++) angles(r, i, new double[]{maxPos + i, maxPos + i, maxPos + i});
        return r;
    }

    private static void angles(float[][][] r, int token, double[] pos) {
        int pair = 0;
        for (int a = 0; a < AXES.length; a++) {
            for (int k = 0; k < AXES[a] / 2; k++, pair++) {
                // Each axis uses its own frequencies: 16, 56 and 56 dimensions give 8 + 28 + 28 =
                // 64 pairs, one per rotated pair of a head.
                double angle = pos[a] * Math.pow(10000, -2.0 * k / AXES[a]);
                r[0][token][pair] = (float) Math.cos(angle);
                r[1][token][pair] = (float) Math.sin(angle);
            }
        }
    }

    /** Rotates interleaved (even, odd) pairs of every head. */
    private static void rotate(float[] v, float[] cos, float[] sin) {
        for (int h = 0; h < v.length / HEAD_DIM; h++) {
            for (int i = 0; i < HEAD_DIM / 2; i++) {
                int o = h * HEAD_DIM + 2 * i;
                float a = v[o], b = v[o + 1];
                // Pair i of every head uses the same angle, since cos and sin hold one angle set
                // per token.
                v[o] = a * cos[i] - b * sin[i];
                v[o + 1] = a * sin[i] + b * cos[i];
            }
        }
    }
}
