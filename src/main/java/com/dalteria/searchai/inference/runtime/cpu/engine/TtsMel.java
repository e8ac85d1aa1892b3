/*
 * Converts mono samples at 24 kHz into a natural-log mel spectrogram with 128 bands per frame,
 * using 1024-sample windows spaced 256 samples apart. The constructor builds a Hann window, DFT
 * cosine and sine tables for the 513 non-negative bins, and triangular mel filters. After that,
 * mel only reads these tables.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

public final class TtsMel {
    public static final int SR = 24000;
    static final int FFT_SIZE = 1024, HOP_LENGTH = 256, N_MELS = 128, N_BINS = FFT_SIZE / 2 + 1;
    static final int FMIN = 0, FMAX = 12000;

    final float[] HANN_WINDOW = new float[FFT_SIZE];
    final float[][] MEL_FILTERS = new float[N_MELS][N_BINS];
    final float[][] COS_TABLE = new float[N_BINS][FFT_SIZE];
    final float[][] SIN_TABLE = new float[N_BINS][FFT_SIZE];

    public TtsMel() {
        for (int n = 0; n < FFT_SIZE; n++)
            HANN_WINDOW[n] = (float)(0.5 - 0.5 * Math.cos(2 * Math.PI * n / FFT_SIZE));
        for (int k = 0; k < N_BINS; k++)
            for (int n = 0; n < FFT_SIZE; n++) {
                double a = -2 * Math.PI * k * n / FFT_SIZE;
                COS_TABLE[k][n] = (float)Math.cos(a);
                SIN_TABLE[k][n] = (float)Math.sin(a);
            }
        initMelFilters();
    }

    static double hzToMel(double hz) {
        final double f_sp = 200.0 / 3, min_log_hz = 1000.0, min_log_mel = min_log_hz / f_sp,
                logstep = Math.log(6.4) / 27.0;
        // Below 1000 Hz the scale is linear at 15 mel per 1000 Hz, so 500 Hz gives 7.5 mel. Above
        // 1000 Hz it is logarithmic, continuing from 15 mel.
        return hz < min_log_hz ? hz / f_sp : min_log_mel + Math.log(hz / min_log_hz) / logstep;
    }

    static double melToHz(double mel) {
        final double f_sp = 200.0 / 3, min_log_hz = 1000.0, min_log_mel = min_log_hz / f_sp,
                logstep = Math.log(6.4) / 27.0;
        return mel < min_log_mel ? mel * f_sp : min_log_hz * Math.exp(logstep * (mel - min_log_mel));
    }

    private void initMelFilters() {
        final int numFilt = N_MELS + 2;
        double[] melPts = new double[numFilt], hzPts = new double[numFilt];
        double minM = hzToMel(FMIN), maxM = hzToMel(FMAX);
        for (int i = 0; i < numFilt; i++)
            hzPts[i] = melToHz(minM + (maxM - minM) * i / (numFilt - 1));
        double[] freqs = new double[N_BINS];
        // Bin k sits at k times 23.4375 Hz, so bin 512 lands on 12000 Hz.
        for (int i = 0; i < N_BINS; i++) freqs[i] = i * SR / (double)FFT_SIZE;
        for (int m = 0; m < N_MELS; m++) {
            double lower = hzPts[m], center = hzPts[m + 1], upper = hzPts[m + 2];
            // This scales each triangle by two over its Hz width, which gives every filter the
            // same area.
            double enorm = 2.0 / (hzPts[m + 2] - hzPts[m]);
            for (int k = 0; k < N_BINS; k++) {
                double lo = (freqs[k] - lower) / (center - lower), up = (upper - freqs[k]) / (upper - center);
                MEL_FILTERS[m][k] = (float)(Math.max(0, Math.min(lo, up)) * enorm);
            }
        }
    }

    public float[][] mel(float[] audio) {
        // With a 1024 window and a 256 hop this is 384 samples on each side.
        int pad = (FFT_SIZE - HOP_LENGTH) / 2;
        float[] padded = new float[audio.length + 2 * pad];
        for (int i = 0; i < audio.length; i++) padded[pad + i] = audio[i];
        // reflect padding on both ends
        for (int i = 1; i <= pad; i++) {
            // Mirroring skips the edge sample, so the input needs more than 384 samples or the
            // indexing fails.
            padded[pad - i] = audio[i];
            padded[pad + audio.length - 1 + i] = audio[audio.length - 1 - i];
        }
        // For 24000 samples the padded length is 24768, which gives 93 frames.
        int numFrames = (padded.length - FFT_SIZE) / HOP_LENGTH + 1;
        float[][] out = new float[numFrames][N_MELS];
        float[] frame = new float[FFT_SIZE];
        for (int t = 0; t < numFrames; t++) {
            int offset = t * HOP_LENGTH;
            for (int n = 0; n < FFT_SIZE; n++) frame[n] = padded[offset + n] * HANN_WINDOW[n];
            float[] mag = new float[N_BINS];
            for (int k = 0; k < N_BINS; k++) {
                float re = 0, im = 0; float[] cos = COS_TABLE[k], sin = SIN_TABLE[k];
                for (int n = 0; n < FFT_SIZE; n++) { re += frame[n] * cos[n]; im += frame[n] * sin[n]; }
                // The 1e-9 keeps the magnitude above zero even for silent frames.
                mag[k] = (float)Math.sqrt((double)re * re + (double)im * im + 1e-9);
            }
            for (int m = 0; m < N_MELS; m++) {
                double energy = 0; float[] fm = MEL_FILTERS[m];
                for (int k = 0; k < N_BINS; k++) energy += fm[k] * mag[k];
                // The floor caps the output at about -11.5 for silent bands.
                out[t][m] = (float)Math.log(Math.max(energy, 1e-5));
            }
        }
        return out;
    }
}
