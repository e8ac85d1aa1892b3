/*
 * Encodes an RGB float image into language-model embeddings in one pass. encode snaps the image to
 * whole merge windows, embeds each patch, and stores the patches in merge-window order in one
 * array that every block then updates in place. The coordinates from windowOrder drive both the
 * position lookup and the 2-D rotary angles. merge then relies on that order, so each run of
 * mergeK² consecutive rows is one window. Deepstack features are snapshots taken after particular
 * blocks, and the final merge runs after the last block.
 */
package com.dalteria.searchai.inference.runtime.vision;

import java.util.ArrayList;
import java.util.List;

/**
 * Qwen3-VL style vision transformer on the CPU: the image is resized to whole merge windows, cut into patches
 * (the still image fills both temporal kernel frames), embedded with interpolated learned positions, run through
 * pre-norm ViT blocks with 2-D rotary attention, and merged {@code mergeK x mergeK} patches at a time into
 * language-model embeddings; the deepstack layers yield extra merged features.
 */
public final class VisionEncoder {
    /**
     * Added to the variance in layerNorm so a constant vector, whose variance is zero, still
     * divides by a finite value.
     */
    private static final float NORM_EPS = 1e-6f;

    /** Encoder hyper-parameters read from the mmproj GGUF. */
    public record VisionConfig(int layers, int width, int heads, int ffn, int patch, int mergeK, int projDim,
                               int numPatches, int[] deepstackLayers, float ropeTheta) {}

    /** Merged embeddings ([tokens][projDim]), one deepstack feature set per deepstack layer, and the patch grid. */
    public record Output(float[][] embeddings, List<float[][]> deepstack, int gridH, int gridW) {}

    private final VisionConfig cfg;
    /**
     * Each row maps the 6·patch² values from patchPixels to one hidden unit. encode adds width
     * position values to each result, so there must be exactly width rows.
     */
    private final float[][] patchW;
    private final float[] patchB;
    /**
     * A square side² table of width-long vectors. It is resampled to the actual grid rather than
     * indexed directly.
     */
    private final float[][] posEmbd;
    /**
     * Applied in array order. The index is the layer number compared against deepstackLayers.
     */
    private final EncoderBlockWeights[] blocks;
    private final MlpBlockWeights merger;
    /**
     * Parallel to cfg.deepstackLayers(): entry k merges the features captured after layer
     * deepstackLayers()[k].
     */
    private final MlpBlockWeights[] deepstackMergers;

    public VisionEncoder(VisionConfig cfg, float[][] patchW, float[] patchB, float[][] posEmbd,
                         EncoderBlockWeights[] blocks, MlpBlockWeights merger, MlpBlockWeights[] deepstackMergers) {
        this.cfg = cfg;
        this.patchW = patchW;
        this.patchB = patchB;
        this.posEmbd = posEmbd;
        this.blocks = blocks;
        this.merger = merger;
        this.deepstackMergers = deepstackMergers;
    }

    /** Code-path switch shared with the vision helpers; 0 selects the standard path. */
    static int getMode() {
        return 0;
    }

    /** Kernel branch switch shared with the vision helpers; non-zero selects the standard branch. */
    static int pathSelector() {
        return 1;
    }

    public VisionConfig config() {
        return cfg;
    }

    /** Encodes an RGB image given as {@code [3][height][width]} values in [0, 1]. */
    public Output encode(float[][][] rgb) {
        // One merge window spans this many pixels per side. For example, patch 16 and mergeK 2
        // give 32.
        int factor = cfg.patch() * cfg.mergeK();
        // Rounds to the nearest multiple of factor, but never below one window. With factor 32, a
        // height of 500 gives round(15.625)·32 = 512, and a height of 10 gives round(0.31)=0,
        // raised to 32.
        int h = Math.max(factor, Math.round(rgb[0].length / (float) factor) * factor);
        int w = Math.max(factor, Math.round(rgb[0][0].length / (float) factor) * factor);
        // Pixel budget of 4·numPatches patch areas. For example, 2304 patches of 16×16 allow
        // 2,359,296 pixels.
        long maxPixels = (long) cfg.numPatches() * cfg.patch() * cfg.patch() * 4;
        // Each step removes one window from both sides at once, so the sides stay multiples of
        // factor, but the aspect ratio drifts as the image shrinks.
        while ((long) h * w > maxPixels) {
            h = Math.max(factor, h - factor);
            w = Math.max(factor, w - factor);
        }
        float[][][] img = ImageResampler.resizeTensor(rgb, h, w);
        // Both grid sides are multiples of mergeK, because h and w are multiples of patch·mergeK.
        int gh = h / cfg.patch(), gw = w / cfg.patch();
        int n = gh * gw;
        // Row i of x belongs to coords[i], so every later per-row step must keep this window
        // order.
        int[][] coords = windowOrder(gh, gw);
        float[][] x = new float[n][];
        float[][] pos = interpolatedPositions(gh, gw);
        for (int i = 0; i < n; i++) {
            float[] pixels = patchPixels(img, coords[i][0], coords[i][1]);
            x[i] = affine(patchW, patchB, pixels);
            // The position table is row-major over the grid, so it is indexed by row·gw+column,
            // not by the window-ordered index i.
            float[] p = pos[coords[i][0] * gw + coords[i][1]];
            for (int d = 0; d < cfg.width(); d++) x[i][d] += p[d];
        }
        List<float[][]> deep = new ArrayList<>();
        // Block l rewrites x in place. A deepstack snapshot for layer l therefore sees the output
        // of block l. A listed layer number outside 0..blocks.length-1 never contributes.
        for (int l = 0; l < blocks.length; l++) {
            block(blocks[l], x, coords);
            for (int k = 0; k < cfg.deepstackLayers().length; k++) {
                if (cfg.deepstackLayers()[k] == l) deep.add(merge(deepstackMergers[k], x));
            }
        }
        // The final merge yields n/mergeK² tokens. The returned grid size is in patches, not
        // merged tokens.
        return new Output(merge(merger, x), deep, gh, gw);
    }

    /** Patch grid coordinates in merge-window order (windows row-major, patches row-major inside a window). */
    private int[][] windowOrder(int gh, int gw) {
        // For example, with gh=gw=4 and m=2 the order starts (0,0),(0,1),(1,0),(1,1), then
        // continues (0,2),(0,3),(1,2),(1,3).
        int m = cfg.mergeK();
        int[][] out = new int[gh * gw][];
        int i = 0;
        for (int wy = 0; wy < gh / m; wy++)
            for (int wx = 0; wx < gw / m; wx++)
                for (int dy = 0; dy < m; dy++)
                    for (int dx = 0; dx < m; dx++) out[i++] = new int[]{wy * m + dy, wx * m + dx};
        return out;
    }

    /** Channel-major pixels of one patch, each channel holding both (identical) temporal frames. */
    private float[] patchPixels(float[][][] img, int py, int px) {
        // The output layout is channel, then temporal frame, then row, then column. Value
        // (c,t,y,x) sits at c·2·slice + t·slice + y·p + x.
        int p = cfg.patch(), slice = p * p;
        float[] out = new float[3 * 2 * slice];
        for (int c = 0; c < 3; c++)
            for (int y = 0; y < p; y++)
                for (int xx = 0; xx < p; xx++) {
                    // Maps [0,1] to [-1,1]: 0 becomes -1, 0.25 becomes -0.5, and 1 becomes 1.
                    float v = (img[c][py * p + y][px * p + xx] - 0.5f) / 0.5f;
                    out[c * 2 * slice + y * p + xx] = v;
                    out[c * 2 * slice + slice + y * p + xx] = v;
                }
        return out;
    }

    /** Learned square position table bilinearly resampled to the {@code gh x gw} grid. */
    private float[][] interpolatedPositions(int gh, int gw) {
        // The table length is assumed to be a perfect square. The root is rounded, not truncated.
        int side = (int) Math.round(Math.sqrt(posEmbd.length));
        float[][] out = new float[gh * gw][cfg.width()];
        for (int y = 0; y < gh; y++) {
            // Corner-aligned: grid row 0 maps to table row 0 and the last grid row to side-1. The
            // gh==1 case avoids dividing by zero.
            float fy = gh == 1 ? 0 : y * (side - 1f) / (gh - 1);
            // Clamping y1 covers the last row. With side 48 and gh 32, y=31 gives fy=47, so
            // y0=y1=47 and ty=0.
            int y0 = (int) fy, y1 = Math.min(side - 1, y0 + 1);
            float ty = fy - y0;
            for (int xx = 0; xx < gw; xx++) {
                float fx = gw == 1 ? 0 : xx * (side - 1f) / (gw - 1);
                int x0 = (int) fx, x1 = Math.min(side - 1, x0 + 1);
                float tx = fx - x0;
                float[] o = out[y * gw + xx];
                for (int d = 0; d < cfg.width(); d++) {
                    // Bilinear blend of the four neighbouring table entries, weighted by the
                    // fractional offsets ty and tx.
                    o[d] = (1 - ty) * ((1 - tx) * posEmbd[y0 * side + x0][d] + tx * posEmbd[y0 * side + x1][d])
                            + ty * ((1 - tx) * posEmbd[y1 * side + x0][d] + tx * posEmbd[y1 * side + x1][d]);
                }
            }
        }
        return out;
    }

    private void block(EncoderBlockWeights b, float[][] x, int[][] coords) {
        // The head size is width/heads, so width must divide evenly across the heads.
        int n = x.length, width = cfg.width(), heads = cfg.heads(), hd = width / heads;
        float[][] q = new float[n][], k = new float[n][], v = new float[n][];
        for (int i = 0; i < n; i++) {
            // Pre-norm attention. The projected row holds q, k and v back to back, each width
            // long.
            float[] qkv = affine(b.qkvW(), b.qkvB(), layerNorm(x[i], b.n1w(), b.n1b()));
            q[i] = java.util.Arrays.copyOfRange(qkv, 0, width);
            k[i] = java.util.Arrays.copyOfRange(qkv, width, 2 * width);
            v[i] = java.util.Arrays.copyOfRange(qkv, 2 * width, 3 * width);
            // Rotary angles go only into queries and keys; values stay position-free.
            rope2d(q[i], coords[i], heads, hd);
            rope2d(k[i], coords[i], heads, hd);
        }
        // Every row's q, k and v come from the block input before any residual is added. The
        // second loop may update x[i] in place only because this first loop has already finished
        // for all rows.
        float scale = (float) (1 / Math.sqrt(hd));
        // One buffer is reused for every query and head. Each head overwrites all n entries before
        // reading them.
        float[] scores = new float[n];
        for (int i = 0; i < n; i++) {
            float[] att = new float[width];
            for (int h = 0; h < heads; h++) {
                // Subtracting the running maximum keeps every exponent at or below zero, so exp
                // cannot overflow.
                float max = Float.NEGATIVE_INFINITY;
                for (int j = 0; j < n; j++) {
                    float s = 0;
                    for (int d = 0; d < hd; d++) s += q[i][h * hd + d] * k[j][h * hd + d];
                    scores[j] = s * scale;
                    max = Math.max(max, scores[j]);
                }
                float sum = 0;
                // Overwrites each score with its exponential while accumulating the softmax
                // denominator.
                for (int j = 0; j < n; j++) sum += scores[j] = (float) Math.exp(scores[j] - max);
                // Full attention: every patch attends to all n patches, so the cost grows with n².
                for (int j = 0; j < n; j++) {
                    float wgt = scores[j] / sum;
                    for (int d = 0; d < hd; d++) att[h * hd + d] += wgt * v[j][h * hd + d];
                }
            }
            float[] o = affine(b.projW(), b.projB(), att);
            for (int d = 0; d < width; d++) x[i][d] += o[d];
            // The MLP sub-block normalises the row after the attention residual has been added.
            float[] f = affine(b.fc1W(), b.fc1B(), layerNorm(x[i], b.n2w(), b.n2b()));
            gelu(f);
            float[] o2 = affine(b.fc2W(), b.fc2B(), f);
            for (int d = 0; d < width; d++) x[i][d] += o2[d];
        }
    }

    /** Rotary embedding over (row, column): the first half of the rotary angles follow the row, the rest the column. */
    private void rope2d(float[] vec, int[] coord, int heads, int hd) {
        // Within each head, element i is rotated together with element i+half, for i below half.
        int half = hd / 2, quarter = hd / 4;
        for (int h = 0; h < heads; h++) {
            int o = h * hd;
            for (int i = 0; i < half; i++) {
                // Elements below quarter use the row coordinate with frequency index i. The rest
                // use the column coordinate, and their frequency index restarts at 0.
                int f = i < quarter ? i : i - quarter;
                // invFreq = theta^(-2f/half). For example, hd=64 gives half 32 and quarter 16, so
                // i=20 is a column angle with f=4 and invFreq theta^(-0.25).
                double invFreq = Math.pow(cfg.ropeTheta(), -2.0 * f / half);
                double angle = (i < quarter ? coord[0] : coord[1]) * invFreq;
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                float a = vec[o + i], c = vec[o + i + half];
                vec[o + i] = a * cos - c * sin;
                vec[o + i + half] = c * cos + a * sin;
            }
        }
    }

    /**
     * Merges each window of {@code mergeK^2} consecutive patches: normalised per patch (norm over the width) or
     * after concatenation (norm over the merged length), then a GELU MLP.
     */
    private float[][] merge(MlpBlockWeights m, float[][] x) {
        int group = cfg.mergeK() * cfg.mergeK(), width = cfg.width();
        // The variant is chosen by the norm weight length: width means per-patch normalisation,
        // and any other length normalises the concatenation.
        boolean perPatch = m.nw().length == width;
        // n is a multiple of the group size by construction. For example, a 4×4 grid with mergeK 2
        // gives 16 patches and 4 tokens.
        float[][] out = new float[x.length / group][];
        for (int t = 0; t < out.length; t++) {
            float[] cat = new float[group * width];
            for (int g = 0; g < group; g++) {
                // Relies on window order, so rows t·group through t·group+group-1 are one spatial
                // window.
                float[] p = perPatch ? layerNorm(x[t * group + g], m.nw(), m.nb()) : x[t * group + g];
                System.arraycopy(p, 0, cat, g * width, width);
            }
            if (!perPatch) cat = layerNorm(cat, m.nw(), m.nb());
            float[] hdn = affine(m.fc1W(), m.fc1B(), cat);
            gelu(hdn);
            out[t] = affine(m.fc2W(), m.fc2B(), hdn);
        }
        return out;
    }

    /**
     * Computes y = Wx + b. The output length is the row count of w, a null bias counts as zero,
     * and each row must have at least x.length entries.
     */
    private static float[] affine(float[][] w, float[] b, float[] x) {
        float[] y = new float[w.length];
        for (int r = 0; r < w.length; r++) {
            float s = b == null ? 0 : b[r];
            float[] row = w[r];
            for (int c = 0; c < x.length; c++) s += row[c] * x[c];
            y[r] = s;
        }
        return y;
    }

    private static float[] layerNorm(float[] x, float[] w, float[] b) {
        // Mean and variance accumulate in double. The variance is divided by the length, not the
        // length minus one.
        double mean = 0, var = 0;
        for (float v : x) mean += v;
        mean /= x.length;
        for (float v : x) var += (v - mean) * (v - mean);
        float inv = (float) (1 / Math.sqrt(var / x.length + NORM_EPS));
        float[] y = new float[x.length];
        for (int i = 0; i < x.length; i++) y[i] = (float) ((x[i] - mean) * inv) * w[i] + b[i];
        return y;
    }

    /** GELU, tanh approximation. */
    private static void gelu(float[] x) {
        for (int i = 0; i < x.length; i++) {
            double v = x[i];
            // In-place tanh GELU. The constant is sqrt(2/π), the standard coefficient of this
            // approximation.
            x[i] = (float) (0.5 * v * (1 + Math.tanh(0.7978845608028654 * (v + 0.044715 * v * v * v))));
        }
    }
}
