/*
 * Provides numeric kernels over channel-major arrays: causal, transposed, depthwise and
 * reflect-padded 1-D convolutions, plus in-place GELU and Snake activations. Each convolution
 * splits output channels across workers with ParFor, and each worker writes only the rows of its
 * own channels. Every convolution takes the time length from x[0], so x needs at least one
 * channel.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

/**
 * 1-D convolution and activation kernels of the speech codec and speaker encoder, over channel-major
 * {@code [channels][time]} arrays. Weights are PyTorch-ordered: conv {@code [out][in][k]}, transposed conv
 * {@code [in][out][k]}, depthwise {@code [channels][1][k]}.
 */
final class TtsOps {

    private TtsOps() {
    }

    /**
     * Sums the products of n weights, starting at offset off, with the first n values of x.
     */
    static float dotOff(float[] w, int off, float[] x, int n) {
        float s = 0f;
        for (int i = 0; i < n; i++) s += w[off + i] * x[i];
        return s;
    }

    /** Causal dilated convolution: {@code (k-1)*dilation} zeros padded on the left; output length = input length. */
    static float[][] conv1dCausal(float[][] x, float[] w, float[] b, int cin, int cout, int k, int dilation) {
        // pad lets output tt see inputs up to tt only. Example: k=3, dilation=2 give pad=4, so the
        // taps read tt-4, tt-2 and tt; the loop start skips negative indices, which acts as zero
        // padding.
        int t = x[0].length, pad = (k - 1) * dilation;
        float[][] y = new float[cout][t];
        ParFor.run(cout, (lo, hi) -> {
            for (int o = lo; o < hi; o++) {
                float[] row = y[o];
                if (b != null) java.util.Arrays.fill(row, b[o]);
                for (int i = 0; i < cin; i++) {
                    float[] xi = x[i];
                    for (int j = 0; j < k; j++) {
                        // Weight index follows the [out][in][k] layout.
                        float wv = w[(o * cin + i) * k + j];
                        int shift = j * dilation - pad;
                        for (int tt = Math.max(0, -shift); tt < t && tt + shift < t; tt++) row[tt] += wv * xi[tt + shift];
                    }
                }
            }
        });
        return y;
    }

    /** Transposed convolution; the {@code k - stride} trailing samples are trimmed, giving {@code T * stride} outputs. */
    static float[][] convTranspose1dCausal(float[][] x, float[] w, float[] b, int cin, int cout, int k, int stride) {
        // A full transposed output would be (t-1)*stride+k long; keeping t*stride drops the last
        // k-stride samples. Example: t=4, stride=2, k=4 give 10 samples, of which 8 are kept.
        int t = x[0].length, outLen = t * stride;
        float[][] y = new float[cout][outLen];
        ParFor.run(cout, (lo, hi) -> {
            for (int o = lo; o < hi; o++) {
                float[] row = y[o];
                if (b != null) java.util.Arrays.fill(row, b[o]);
                for (int i = 0; i < cin; i++) {
                    float[] xi = x[i];
                    for (int j = 0; j < k; j++) {
                        // Weight index follows the transposed [in][out][k] layout.
                        float wv = w[(i * cout + o) * k + j];
                        for (int tt = 0; tt < t; tt++) {
                            int p = tt * stride + j;
                            if (p < outLen) row[p] += wv * xi[tt];
                        }
                    }
                }
            }
        });
        return y;
    }

    /** Causal depthwise convolution (one filter per channel). */
    static float[][] depthwiseConv1dCausal(float[][] x, float[] w, float[] b, int c, int k) {
        int t = x[0].length;
        float[][] y = new float[c][t];
        ParFor.run(c, (lo, hi) -> {
            for (int ch = lo; ch < hi; ch++) {
                for (int tt = 0; tt < t; tt++) {
                    float s = b != null ? b[ch] : 0f;
                    for (int j = 0; j < k; j++) {
                        // Tap k-1 reads the current sample and earlier taps reach back; reads
                        // before index 0 count as zero.
                        int p = tt + j - (k - 1);
                        if (p >= 0) s += w[ch * k + j] * x[ch][p];
                    }
                    y[ch][tt] = s;
                }
            }
        });
        return y;
    }

    /** Same-length convolution with reflect padding, optionally followed by ReLU. */
    static float[][] conv1dSameReflect(float[][] x, float[] w, float[] b, int cin, int cout, int k, int dilation,
                                       boolean relu) {
        // pad centres the kernel, exactly so for an odd span; the reflection leaves out the edge
        // sample. Example with t=5: p=-2 maps to 2, and p=6 also maps to 2.
        int t = x[0].length, pad = (k - 1) * dilation / 2;
        float[][] y = new float[cout][t];
        ParFor.run(cout, (lo, hi) -> {
            for (int o = lo; o < hi; o++) {
                for (int tt = 0; tt < t; tt++) {
                    float s = b != null ? b[o] : 0f;
                    for (int i = 0; i < cin; i++) {
                        for (int j = 0; j < k; j++) {
                            int p = tt + j * dilation - pad;
                            if (p < 0) p = -p;
                            if (p >= t) p = 2 * (t - 1) - p;
                            // The clamp catches offsets that one reflection cannot bring into
                            // range; for example, with t=1, p=-1 becomes 1, then -1, then 0.
                            s += w[(o * cin + i) * k + j] * x[i][Math.max(0, Math.min(t - 1, p))];
                        }
                    }
                    y[o][tt] = relu ? Math.max(0f, s) : s;
                }
            }
        });
        return y;
    }

    /** Exact (erf) GELU in place. */
    static void gelu(float[][] x) {
        for (float[] row : x) {
            // Uses erf for the exact form 0.5x(1+erf(x/sqrt 2)).
            for (int i = 0; i < row.length; i++) row[i] = (float) (0.5 * row[i] * (1 + erf(row[i] / Math.sqrt(2))));
        }
    }

    /** SnakeBeta in place with log-scale parameters: {@code x + sin^2(x e^alpha) / (e^beta + 1e-9)} per channel. */
    static void snake(float[][] x, float[] alpha, float[] beta) {
        for (int c = 0; c < x.length; c++) {
            // alpha and beta are stored as logs, so exp makes both scales positive; both are
            // computed once per channel.
            double a = Math.exp(alpha[c]), inv = 1.0 / (Math.exp(beta[c]) + 1e-9);
            float[] row = x[c];
            for (int i = 0; i < row.length; i++) {
                double s = Math.sin(row[i] * a);
                row[i] = (float) (row[i] + inv * s * s);
            }
        }
    }

    /** Error function (Abramowitz-Stegun 7.1.26, |error| below 1.5e-7). */
    static double erf(double z) {
        // Evaluates a polynomial in t for |z| and restores the sign afterwards, because erf is
        // odd.
        double t = 1.0 / (1.0 + 0.3275911 * Math.abs(z));
        double y = 1 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t + 0.254829592)
                * t * Math.exp(-z * z);
        return z >= 0 ? y : -y;
    }
}
