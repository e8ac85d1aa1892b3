package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.io.IOException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Audio preprocessing for speech encoders:
 * <ol>
 *   <li>decode 8- or 16-bit PCM WAV data to float samples (first channel)</li>
 *   <li>zero-pad or truncate to 30 s (480000 samples), then reflect-pad
 *       {@code N_FFT / 2} samples on each side</li>
 *   <li>periodic Hann window of 400 samples, Slaney-normalized mel filterbank</li>
 *   <li>power spectrum over the first 3000 frames → log10 → clip to
 *       {@code max - 8} → {@code (x + 4) / 4}</li>
 * </ol>
 * Output is a {@code [nMels][3000]} feature matrix. The 400-point DFT is a
 * direct matrix product with precomputed twiddles.
 */
public final class AudioMel {

    public static final int SR = 16_000;
    public static final int N_FFT = 400;
    public static final int HOP = 160;
    public static final int N_MELS = 80;
    public static final int N_SAMPLES = 30 * SR;          // 480000
    public static final int N_FRAMES = N_SAMPLES / HOP;   // 3000
    public static final int NBINS = N_FFT / 2 + 1;        // 201

    private AudioMel() {}

    /** Decode a WAV file to float samples at its native rate (first channel only). */
    public static float[] loadWav(Path wav) throws Exception {
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(wav.toFile())) {
            return decodeSamples(ais);
        }
    }

    /** Decode raw WAV bytes (any PCM sample rate) to float samples at their NATIVE rate. */
    public static float[] loadWav(byte[] wavBytes) throws Exception {
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(new java.io.ByteArrayInputStream(wavBytes))) {
            return decodeSamples(ais);
        }
    }

    /** Decode + resample to a target sample rate. */
    public static float[] loadWavResampled(byte[] wavBytes, int targetSr) throws Exception {
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(new java.io.ByteArrayInputStream(wavBytes))) {
            float srcSr = ais.getFormat().getSampleRate();
            float[] src = decodeSamples(ais);
            if (Math.abs(srcSr - targetSr) < 1f) {
                return src;
            }
            return resample(src, srcSr, targetSr);
        }
    }

    /** Linear-interpolation resampler. */
    static float[] resample(float[] src, float srcSr, float dstSr) {
        if (src.length == 0 || srcSr <= 0) {
            return src;
        }
        int n = (int) Math.round((double) src.length * dstSr / srcSr);
        float[] out = new float[Math.max(n, 1)];
        double ratio = srcSr / (double) dstSr;
        for (int i = 0; i < out.length; i++) {
            double idx = i * ratio;
            int i0 = (int) idx;
            double frac = idx - i0;
            float s0 = src[Math.min(i0, src.length - 1)];
            float s1 = src[Math.min(i0 + 1, src.length - 1)];
            out[i] = (float) (s0 + ((s1 - s0) * frac));
        }
        return out;
    }

    /** Shared WAV→float decoder; reads the first channel of each frame. */
    static float[] decodeSamples(AudioInputStream ais) throws Exception {
        AudioFormat fmt = ais.getFormat();
        int ch = fmt.getChannels();
        int bits = fmt.getSampleSizeInBits();
        boolean big = fmt.isBigEndian();
        byte[] bytes = ais.readAllBytes();
        int bytesPerFrame = (bits / 8) * ch;
        int nFrames = bytes.length / bytesPerFrame;
        float[] mono = new float[nFrames];
        for (int f = 0; f < nFrames; f++) {
            int off = f * bytesPerFrame;
            if (bits == 16) {
                int s = big ? ((bytes[off] << 8) | (bytes[off + 1] & 0xff))
                        : ((bytes[off + 1] << 8) | (bytes[off] & 0xff));
                mono[f] = s / 32768f;
            } else if (bits == 8) {
                mono[f] = ((bytes[off] & 0xff) - 128) / 128f;
            } else {
                throw new IOException(messages[1] + bits);
            }
        }
        if (Math.abs(fmt.getSampleRate() - SR) > 1) {
            System.err.println(messages[2] + fmt.getSampleRate() + messages[0]);
        }
        return mono;
    }

    private static double hzToMel(double hz, double sp, double minHz, double minMel, double step) {
        return hz < minHz ? hz / sp : minMel + Math.log(hz / minHz) / step;
    }

    private static double melToHz(double mel, double sp, double minMel, double step) {
        return mel < minMel ? mel * sp : 1000.0 * Math.exp(step * (mel - minMel));
    }

    private static final String[] messages;

    // Decodes the message table from length-prefixed, XOR-masked chunks.
    static {
        String[] rawMessages = new String[3];
        int messageIndex = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkSize = '\t';
        int start = -1;

        while (true) {
            start++;
            char[] chars = encoded.substring(start, start + chunkSize).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0: key = 87; break;
                    case 1: key = 74; break;
                    case 2: key = 12; break;
                    case 3: key = 70; break;
                    case 4: key = 79; break;
                    case 5: key = 17; break;
                    default: key = 31;
                }
                chars[index] = (char) (chars[index] ^ (125 ^ key));
            }
            rawMessages[messageIndex++] = new String(chars).intern();
            if ((start += chunkSize) < length) {
                chunkSize = encoded.charAt(start);
            } else {
                break;
            }
        }
        messages = rawMessages;
    }

    public static float[][] melFilters() {
        return melFilters(N_MELS);
    }

    /** Slaney-normalized mel filterbank, [nMels][NBINS]. */
    public static float[][] melFilters(int nMels) {
        double sp = 200.0 / 3.0, minHz = 1000.0;
        double minMel = minHz / sp, step = Math.log(6.4) / 27.0;
        double maxMel = hzToMel(SR / 2.0, sp, minHz, minMel, step);
        double[] melPts = new double[nMels + 2];
        for (int j = 0; j < melPts.length; j++) {
            melPts[j] = melToHz(maxMel * j / (nMels + 1), sp, minMel, step);
        }
        double[] fft = new double[NBINS];
        for (int j = 0; j < NBINS; j++) {
            fft[j] = (double) j * SR / N_FFT;
        }
        float[][] fb = new float[nMels][NBINS];
        for (int m = 0; m < nMels; m++) {
            double lo = melPts[m], mid = melPts[m + 1], hi = melPts[m + 2];
            double norm = 2.0 / (hi - lo);
            for (int j = 0; j < NBINS; j++) {
                double down = (fft[j] - lo) / (mid - lo);
                double up = (hi - fft[j]) / (hi - mid);
                fb[m][j] = (float) (Math.max(0, Math.min(down, up)) * norm);       // slaney norm
            }
        }
        return fb;
    }

    /**
     * Compute the log-mel utterance features in one tiled pass over the
     * 3000 frames: for a frame tile, gather the 400 windowed samples, run
     * the Hann-windowed DFT via the cos/sin twiddle tables, and apply
     * the mel filterbank as a matrix product.
     */
    public static float[][] logMel(float[] audio, float[][] filters) {
        // pad/truncate to N_SAMPLES, then reflect-pad N_FFT / 2 on each side
        float[] padded = new float[N_SAMPLES];
        System.arraycopy(audio, 0, padded, 0, Math.min(audio.length, N_SAMPLES));
        int pad = N_FFT / 2;
        float[] buf = new float[N_SAMPLES + 2 * pad];
        for (int i = 0; i < pad; i++) {
            buf[i] = padded[pad - i];                       // reflect without edge
        }
        System.arraycopy(padded, 0, buf, pad, N_SAMPLES);
        for (int i = 0; i < pad; i++) {
            buf[pad + N_SAMPLES + i] = padded[N_SAMPLES - 2 - i];
        }
        // periodic Hann
        float[] window = new float[N_FFT];
        for (int n = 0; n < N_FFT; n++) {
            window[n] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * n / N_FFT));
        }
        // [NBINS][N_FFT] cos/sin twiddles for the one-frame DFT.
        float[][] dftC = new float[NBINS][N_FFT];
        float[][] dftS = new float[NBINS][N_FFT];
        for (int f = 0; f < NBINS; f++) {
            for (int n = 0; n < N_FFT; n++) {
                double angle = 2 * Math.PI * f * n / N_FFT;
                dftC[f][n] = (float) Math.cos(angle);
                dftS[f][n] = (float) Math.sin(angle);
            }
        }
        int nMels = filters.length;
        float[][] logmel = new float[nMels][N_FRAMES];
        // Frames are split across workers; each frame is windowed, transformed
        // and projected onto the mel filters in one pass.
        ParFor.run(N_FRAMES, (s0, s1) -> {
            float[] windowedFrame = new float[N_FFT];
            float[] powerSpectrum = new float[NBINS];
            for (int s = s0; s < s1; s++) {
                int off = s * HOP;
                for (int k = 0; k < N_FFT; k++) {
                    windowedFrame[k] = buf[off + k] * window[k];
                }
                for (int j = 0; j < NBINS; j++) {
                    float re = 0, im = 0;
                    final float[] dreK = dftC[j], dimK = dftS[j];
                    for (int k = 0; k < N_FFT; k++) {
                        re += windowedFrame[k] * dreK[k];
                        im -= windowedFrame[k] * dimK[k];
                    }
                    powerSpectrum[j] = re * re + im * im;
                }
                for (int mel = 0; mel < nMels; mel++) {
                    float melEn = 0;
                    final float[] fm = filters[mel];
                    for (int j = 0; j < NBINS; j++) {
                        melEn += fm[j] * powerSpectrum[j];
                    }
                    logmel[mel][s] = melEn;
                }
            }
        });
        float maxV = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < nMels; i++) {
            for (int j = 0; j < N_FRAMES; j++) {
                float v = (float) Math.log10(Math.max(logmel[i][j], 1e-10f));
                logmel[i][j] = v;
                if (v > maxV) {
                    maxV = v;
                }
            }
        }
        float floor = maxV - 8.0f;
        for (int i = 0; i < nMels; i++) {
            for (int j = 0; j < N_FRAMES; j++) {
                float v = Math.max(logmel[i][j], floor);
                logmel[i][j] = (v + 4.0f) / 4.0f;
            }
        }
        return logmel;
    }
}
