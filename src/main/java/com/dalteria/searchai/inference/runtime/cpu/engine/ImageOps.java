/*
 * Provides the kernels an image decoder applies to volumes indexed channel, frame, row, column:
 * channel-wise RMS normalisation, SiLU, nearest-neighbour upsampling and a zero-padded 3-D
 * convolution. The normalisation splits its work with ParFor over frame-row pairs and the
 * convolution over output channels, so each worker writes disjoint parts of the result.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

/** Kernels of the image VAE over channel-first volumes {@code [channels][frames][height][width]}. */
final class ImageOps {

    private ImageOps() {
    }

    /** RMS norm across channels at every position, scaled per channel by {@code gamma}; in place. */
    static void rmsNormC(float[][][][] x, float[] gamma, double eps) {
        int c = x.length, d = x[0].length, h = x[0][0].length, w = x[0][0][0].length;
        ParFor.run(d * h, (lo, hi) -> {
            for (int dh = lo; dh < hi; dh++) {
                // dh flattens frame and row, e.g. with h = 4, dh = 9 is frame 2, row 1.
                int z = dh / h, y = dh % h;
                for (int i = 0; i < w; i++) {
                    double ss = 0;
                    for (int ch = 0; ch < c; ch++) ss += (double) x[ch][z][y][i] * x[ch][z][y][i];
                    // Mean of squares over channels plus eps, e.g. c = 2 with values 3 and 4 gives
                    // 1/sqrt(12.5 + eps).
                    float inv = (float) (1.0 / Math.sqrt(ss / c + eps));
                    for (int ch = 0; ch < c; ch++) x[ch][z][y][i] *= inv * gamma[ch];
                }
            }
        });
    }

    /** SiLU in place. */
    static void silu(float[][][][] x) {
        for (float[][][] a : x) for (float[][] b : a) for (float[] row : b)
            for (int i = 0; i < row.length; i++) row[i] = row[i] / (1f + (float) Math.exp(-row[i]));
    }

    /** Nearest-neighbour 2x spatial upsampling. */
    static float[][][][] upsample2x(float[][][][] x) {
        int c = x.length, d = x[0].length, h = x[0][0].length, w = x[0][0][0].length;
        float[][][][] y = new float[c][d][2 * h][2 * w];
        // Output pixel (i, j) copies input (i/2, j/2), so every input value fills a 2x2 block;
        // frames are not upsampled.
        for (int ch = 0; ch < c; ch++) for (int z = 0; z < d; z++) for (int i = 0; i < 2 * h; i++)
            for (int j = 0; j < 2 * w; j++) y[ch][z][i][j] = x[ch][z][i / 2][j / 2];
        return y;
    }

    /**
     * Stride-1 3-D convolution with zero padding {@code pt, ph, pw} on both sides of each axis; weights
     * {@code [outc][inc][kt][kh][kw]}, optional bias.
     */
    static float[][][][] conv3d(float[][][][] x, float[] wt, float[] b, int inc, int outc, int kt, int kh, int kw,
                                int pt, int ph, int pw) {
        int d = x[0].length, h = x[0][0].length, w = x[0][0][0].length;
        // Output size per axis is n + 2p - k + 1, e.g. h = 8, kh = 3, ph = 1 keeps 8.
        int od = d + 2 * pt - kt + 1, oh = h + 2 * ph - kh + 1, ow = w + 2 * pw - kw + 1;
        float[][][][] y = new float[outc][od][oh][ow];
        ParFor.run(outc, (lo, hi) -> {
            for (int o = lo; o < hi; o++) {
                for (int z = 0; z < od; z++) for (int i = 0; i < oh; i++) {
                    float[] row = y[o][z][i];
                    // Rows start at the bias, or at zero when there is none, before the taps
                    // accumulate.
                    if (b != null) java.util.Arrays.fill(row, b[o]);
                    for (int c = 0; c < inc; c++) for (int a = 0; a < kt; a++) {
                        // Padding is never materialised: taps that fall outside the input on an
                        // axis are skipped, which equals adding zeros.
                        int zi = z + a - pt;
                        if (zi < 0 || zi >= d) continue;
                        for (int p = 0; p < kh; p++) {
                            int yi = i + p - ph;
                            if (yi < 0 || yi >= h) continue;
                            float[] src = x[c][zi][yi];
                            int base = (((o * inc + c) * kt + a) * kh + p) * kw;
                            for (int q = 0; q < kw; q++) {
                                float wv = wt[base + q];
                                int shift = q - pw;
                                // j is clipped so j + shift stays inside the source row, e.g. pw =
                                // 1 and q = 0 give shift -1 and start at j = 1.
                                for (int j = Math.max(0, -shift); j < ow && j + shift < w; j++) row[j] += wv * src[j + shift];
                            }
                        }
                    }
                }
            }
        });
        return y;
    }
}
