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

/**
 * Speech-tokenizer decoder on the CPU: turns frames of 16 codebook ids into a 24 kHz mono waveform.
 *
 * <pre>
 *  codes [T,16] -&gt; (RVQ dequant) [512][T] -&gt; pre-conv (causal k3, 512-&gt;1024)
 *   -&gt; pre_transformer (input_proj 1024-&gt;512, 8 layers, 16 heads of 64, 72-step sliding-window
 *      attention, RoPE theta 10000, layer-scaled residuals, final RMSNorm, output_proj 512-&gt;1024)
 *   -&gt; upsampler (2 stages: causal transposed conv k2/s2 + depthwise causal k7 + ConvNeXt)
 *   -&gt; decoder (init conv k7 1024-&gt;1536, 4 stages of Snake + causal transposed conv + 3 residual
 *      units, final Snake + conv k7 -&gt; 1 channel)
 *   -&gt; clamp(-1,1) -&gt; 24 kHz mono.
 * </pre>
 */
public final class TtsCodec {

    public static final int SR = 24000;                       // output sample rate
    public static final int UPS = 1920;                       // samples per RVQ frame (80ms)
    public static final int NQ = 16;                          // RVQ codebooks per frame
    public static final int CB_SIZE = 2048;
    public static final int CB_DIM = 256;
    public static final int LATENT = 512;

    static final int[] strides;                               // decoder upsample rates
    static final int[] dilations;                             // 3 residual units per stage
    static final int layerCount = 8;
    static final int hiddenSize = 512;
    static final int headCount = 16;
    static final int headDim = 64;

    GGUF gguf;
    MemorySegment weights;
    long dataOffset;
    Arena arena;
    final Map<String, float[]> tensors = new HashMap<>();
    public volatile boolean ready = false;
    static final int window = 72;

    /**
     * Pipeline stages captured for diagnostics. When {@code stages != null} the decoder copies
     * each named stage tensor here (channel-major fp32, [rows][T]).
     */
    public Map<String, float[][]> stages = null;

    private void saveStage(String name, float[][] x) {
        if (stages == null) return;
        float[][] c = new float[x.length][];
        for (int i = 0; i < x.length; i++) c[i] = x[i].clone();
        stages.put(name, c);
    }

    /** Load the tokenizer GGUF: map it read-only and dequantize the codec tensors to fp32. */
    public synchronized void load(Path tokenizerGguf) throws Exception {
        gguf = GGUF.read(tokenizerGguf);
        arena = Arena.ofShared();
        FileChannel ch = FileChannel.open(tokenizerGguf, StandardOpenOption.READ);
        weights = ch.map(FileChannel.MapMode.READ_ONLY, 0L, ch.size(), arena);
        dataOffset = gguf.getTensorDataOffset();
        for (TensorEntry e : gguf.getTensors()) {
            String name = e.name();
            if (name.startsWith(strings[21])) tensors.put(name, loadTensor(name));
        }
        ready = true;
        System.err.println(strings[28] + tensors.size() + strings[4]);
    }

    /** Dequantize one named tensor to fp32; shape recovered from the GGUF descriptor. */
    private float[] loadTensor(String name) {
        TensorEntry te = gguf.getTensor(name);
        long n = 1L;
        for (long d : te.shape()) n *= d;
        float[] w = new float[Math.toIntExact(n)];
        QuantMatmul.dequantRow(weights, te.ggmlType(), dataOffset + te.offset(), (int) n, w);
        return w;
    }

    private float[] requireTensor(String name) {
        float[] w = tensors.get(name);
        if (w == null) throw new IllegalArgumentException(strings[5] + name);
        return w;
    }

    private boolean hasTensor(String name) { return tensors.containsKey(name); }

    /**
     * Decode [frames][16] codebook ids to fp32 waveform at {@link #SR}, clamped to [-1,1].
     */
    public float[] decode(int[][] codes) {
        int frames = codes.length;
        // --- RVQ dequant: sum of projected codebook embeddings -> channel-major [512][frames] ---
        float[][] emb = new float[LATENT][frames];
        for (int t = 0; t < frames; t++) {
            float[] sum = new float[LATENT];
            for (int q = 0; q < NQ; q++) {
                String codebookName = q == 0 ? strings[65] : strings[50] + (q - 1) + strings[60];
                String projName = q == 0 ? strings[24] : strings[0];
                float[] code = requireTensor(codebookName); // [CB_SIZE][CB_DIM]
                int id = codes[t][q];
                if (id < 0) id = 0; else if (id >= CB_SIZE) id = 0;
                float[] proj = requireTensor(projName); // [LATENT][CB_DIM]
                for (int o = 0; o < LATENT; o++) {
                    float dot = 0f;
                    int codeOff = id * CB_DIM, projOff = o * CB_DIM;
                    for (int d = 0; d < CB_DIM; d++) dot += proj[projOff + d] * code[codeOff + d];
                    sum[o] += dot;
                }
            }
            for (int o = 0; o < LATENT; o++) emb[o][t] = sum[o];
        }
        saveStage(strings[14], emb);
        // --- pre-conv -> [1024][T] ---
        float[][] h = TtsOps.conv1dCausal(emb, requireTensor(strings[36]),
                requireTensor(strings[13]), LATENT, 1024, 3, 1);
        saveStage(strings[3], h);
        h = preTransformer(h, frames);   // channel-major [1024][T] after the final output_proj
        saveStage(strings[8], h);

        // --- upsampler: 2 stages ---
        for (int u = 0; u < 2; u++) h = upsampleBlock(h, u);
        // --- synthesizer decoder ---
        h = waveformDecoder(h);
        // --- clamp [-1,1] ---
        float[] wav = h[0];
        for (int i = 0; i < wav.length; i++) wav[i] = Math.max(-1f, Math.min(1f, wav[i]));
        saveStage(strings[67], new float[][]{wav});
        int want = frames * UPS;
        if (wav.length != want) {
            float[] out = new float[want];
            System.arraycopy(wav, 0, out, 0, Math.min(want, wav.length));
            wav = out;
        }
        return wav;
    }

    // ================= pre_transformer =================

    /** x: channel-major [1024][T] -> input_proj (1024->512), 8 layers, norm, output_proj (512->1024). */
    private float[][] preTransformer(float[][] x, int T) {
        float[][] z = linear(x, strings[54], strings[62], 1024, hiddenSize, T);
        // precompute RoPE inv_freq (head_dim/2 = 32)
        float[] invFreq = new float[headDim / 2];
        for (int i = 0; i < invFreq.length; i++) invFreq[i] = (float) (1.0 / Math.pow(10000.0, 2.0 * i / headDim));
        for (int l = 0; l < layerCount; l++) z = transformerLayer(z, l, T, invFreq);
        // final norm (RMSNorm weight, eps 1e-5) then output_proj (512 -> 1024).
        rmsNorm(z, requireTensor(strings[19]), T);
        return linear(z, strings[10], strings[69], hiddenSize, 1024, T);
    }

    private float[][] transformerLayer(float[][] x, int l, int T, float[] invFreq) {
        String p = strings[70] + l;
        int H = headCount, hd = headDim, d = hiddenSize;
        float[][] h = copyMatrix(x, d, T);
        // input RMSNorm
        rmsNorm(h, requireTensor(p + strings[15]), T);
        // q/k/v projections, RoPE on q and k
        float[][] q = linear(h, p + strings[23], null, d, H * hd, T);
        float[][] k = linear(h, p + strings[26], null, d, H * hd, T);
        float[][] v = linear(h, p + strings[11], null, d, H * hd, T);
        applyRope(q, H, T, invFreq);
        applyRope(k, H, T, invFreq);

        // causal self-attention over a sliding window of 72 steps
        float[][] att = new float[H * hd][T];
        float scale = 1f / (float) Math.sqrt(hd);
        for (int hh = 0; hh < H; hh++) {
            int base = hh * hd; // token t, dim dd -> q[base+dd][t]
            for (int t = 0; t < T; t++) {
                int lo = Math.max(0, t - window + 1);
                float[] scores = new float[t + 1];
                float mx = Float.NEGATIVE_INFINITY;
                for (int s = lo; s <= t; s++) {
                    float dot = 0f;
                    for (int dd = 0; dd < hd; dd++) dot += q[base + dd][t] * k[base + dd][s];
                    scores[s] = dot * scale;
                    if (scores[s] > mx) mx = scores[s];
                }
                float sum = 0f;
                for (int s = lo; s <= t; s++) { scores[s] = (float) Math.exp(scores[s] - mx); sum += scores[s]; }
                float inv = 1f / sum;
                for (int dd = 0; dd < hd; dd++) {
                    float acc = 0f;
                    for (int s = lo; s <= t; s++) acc += scores[s] * v[base + dd][s];
                    att[base + dd][t] = acc * inv;
                }
            }
        }
        // attn output projection + layer-scale residual
        float[][] o = linear(att, p + strings[38], null, H * hd, d, T);
        float[] attnScale = requireTensor(p + strings[6]);
        for (int c = 0; c < d; c++) for (int t = 0; t < T; t++) x[c][t] += attnScale[c] * o[c][t];

        // post-attention RMSNorm + MLP + layer-scale residual
        float[][] hm = copyMatrix(x, d, T);
        rmsNorm(hm, requireTensor(p + strings[29]), T);
        int inter = 1024;
        float[][] gate = linear(hm, p + strings[56], null, d, inter, T);
        float[][] up = linear(hm, p + strings[46], null, d, inter, T);
        for (int i = 0; i < inter; i++) for (int t = 0; t < T; t++) {
            float g = gate[i][t];
            gate[i][t] = (float) (g / (1 + Math.exp(-g))) * up[i][t]; // silu(gate) * up
        }
        float[][] dn = linear(gate, p + strings[30], null, inter, d, T);
        float[] mlpScale = requireTensor(p + strings[1]);
        for (int c = 0; c < d; c++) for (int t = 0; t < T; t++) x[c][t] += mlpScale[c] * dn[c][t];
        return x;
    }

    /** Upsample block u : causal transposed-conv (factor 2) -> depthwise causal conv7 -> ConvNeXt. */
    private float[][] upsampleBlock(float[][] x, int u) {
        String p = strings[27] + u;
        int C = x.length; // 1024
        // causal transposed conv, kernel 2, stride 2 -> doubles T; also the residual.
        float[][] H = TtsOps.convTranspose1dCausal(x,
                requireTensor(p + strings[35]), requireTensor(p + strings[43]),
                C, C, 2, 2);
        saveStage(strings[58] + u + strings[76], H);
        int outLen = H[0].length;
        float[][] dw = TtsOps.depthwiseConv1dCausal(H,
                requireTensor(p + strings[17]), requireTensor(p + strings[52]), C, 7);
        // ConvNeXt block:  H = H + gamma * pw2( gelu( pw1( layerNorm(dw) ) ) )
        layerNorm(dw,
                requireTensor(p + strings[12]), requireTensor(p + strings[16]), C, outLen);
        float[][] pw1 = linear(dw, p + strings[61], p + strings[64], C, 4 * C, outLen);
        TtsOps.gelu(pw1);
        float[][] pw2 = linear(pw1, p + strings[51], p + strings[22], 4 * C, C, outLen);
        float[] gamma = requireTensor(p + strings[9]);
        for (int c = 0; c < C; c++) for (int tt = 0; tt < outLen; tt++) H[c][tt] += gamma[c] * pw2[c][tt];
        saveStage(strings[42] + u + strings[32], H);
        return H;
    }

    // ================= decoder (synthesizer) =================

    /** decoder: channel-major [1024][T] -> waveform [1][T']. */
    private float[][] waveformDecoder(float[][] x) {
        // init conv (1024 -> base 1536)
        float[][] h = TtsOps.conv1dCausal(x, requireTensor(strings[77]), requireTensor(strings[2]), 1024, 1536, 7, 1);
        saveStage(strings[44], h);
        int C = 1536;
        for (int i = 0; i < 4; i++) {
            int s = i + 1;
            int stride = strides[i], K = 2 * stride;
            int outC = C / 2;
            float[] snAlpha = requireTensor(strings[68] + s + strings[31]);
            float[] snBeta = requireTensor(strings[20] + s + strings[66]);
            TtsOps.snake(h, snAlpha, snBeta);
            // transposed-conv stride-factor upsample
            h = TtsOps.convTranspose1dCausal(h,
                    requireTensor(strings[20] + s + strings[47]),
                    requireTensor(strings[20] + s + strings[48]),
                    C, outC, K, stride);
            C = outC;
            for (int r = 0; r < 3; r++) h = residualUnit(h, s, r, C, dilations[r]);
            saveStage(strings[37] + s, h);
        }
        float[] finA = requireTensor(strings[55]);
        float[] finB = requireTensor(strings[33]);
        TtsOps.snake(h, finA, finB);
        saveStage(strings[78], h);
        // conv (C -> 1)
        float[][] wav = TtsOps.conv1dCausal(h, requireTensor(strings[40]), requireTensor(strings[53]), C, 1, 7, 1);
        saveStage(strings[72], wav);
        return wav;
    }

    private float[][] residualUnit(float[][] x, int s, int r, int C, int dil) {
        String p = strings[20] + s + strings[74] + r;
        int T = x[0].length;
        float[][] h = copyMatrix(x, C, T);
        float[] a1 = requireTensor(p + strings[18]), b1 = requireTensor(p + strings[34]);
        TtsOps.snake(h, a1, b1);
        // conv1: kernel 7, dilation dil
        h = TtsOps.conv1dCausal(h,
                requireTensor(p + strings[73]), requireTensor(p + strings[59]), C, C, 7, dil);
        float[] a2 = requireTensor(p + strings[49]), b2 = requireTensor(p + strings[7]);
        TtsOps.snake(h, a2, b2);
        // conv2: kernel 1
        float[][] h2 = TtsOps.conv1dCausal(h,
                requireTensor(p + strings[57]), requireTensor(p + strings[45]), C, C, 1, 1);
        for (int c = 0; c < C; c++) for (int t = 0; t < T; t++) x[c][t] += h2[c][t];
        return x;
    }

    // ================= low-level ops =================

    private float[][] linear(float[][] x, String wName, String bName, int Cin, int Cout, int T0) {
        float[] W = requireTensor(wName);
        float[] b = bName != null && hasTensor(bName) ? requireTensor(bName) : null;
        float[][] y = new float[Cout][T0];
        ParFor.run(T0, (from, to) -> {
            float[] col = new float[Cin];
            for (int t = from; t < to; t++) {
                for (int ci = 0; ci < Cin; ci++) col[ci] = x[ci][t];
                for (int co = 0; co < Cout; co++) {
                    float s = b != null ? b[co] : 0f;
                    s += TtsOps.dotOff(W, co * Cin, col, Cin);
                    y[co][t] = s;
                }
            }
        });
        return y;
    }

    /** RMSNorm over channels (x channel-major [C][T], weight [C]) — eps 1e-5. */
    private void rmsNorm(float[][] x, float[] w, int T0) {
        int C = x.length;
        for (int t = 0; t < T0; t++) {
            double s = 0; for (int c = 0; c < C; c++) s += (double) x[c][t] * x[c][t];
            float inv = (float) (1.0 / Math.sqrt(s / C + 1e-5));
            for (int c = 0; c < C; c++) x[c][t] = x[c][t] * inv * w[c];
        }
    }

    /** LayerNorm over channels with affine weight and bias (eps 1e-6). */
    private void layerNorm(float[][] x, float[] w, float[] b, int C, int T0) {
        for (int t = 0; t < T0; t++) {
            double mean = 0;
            for (int c = 0; c < C; c++) mean += (double) x[c][t];
            mean /= (double) C;
            double var = 0;
            for (int c = 0; c < C; c++) { double dv = x[c][t] - mean; var += dv * dv; }
            var /= (double) C;
            float inv = (float) (1.0 / Math.sqrt(var + 1e-6));
            for (int c = 0; c < C; c++) x[c][t] = (float) ((x[c][t] - mean) * inv) * w[c] + b[c];
        }
    }

    /** Copy the first C rows of a channel-major matrix. */
    private float[][] copyMatrix(float[][] src, int C, int T) {
        float[][] y = new float[C][];
        for (int c = 0; c < C; c++) y[c] = src[c].clone();
        return y;
    }

    /**
     * Apply RoPE in place on a channel-major {@code [heads*hd][T]} block; hd = 64.
     * In-place rotation: x_new[i] = x[i]*cos - x[i+h]*sin, x_new[i+h] = x[i+h]*cos + x[i]*sin, with h=hd/2.
     */
    private void applyRope(float[][] x, int heads, int T, float[] invFreq) {
        int hd = headDim;
        int half = hd / 2;
        for (int hbase = 0; hbase < heads; hbase++) {
            int chan = hbase * hd;
            for (int t = 0; t < T; t++) for (int i = 0; i < half; i++) {
                double ang = t * invFreq[i];
                float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                float x1 = x[chan + i][t], x2 = x[chan + i + half][t];
                x[chan + i][t] = x1 * cs - x2 * sn;
                x[chan + i + half][t] = x2 * cs + x1 * sn;
            }
        }
    }

    // ================= main =================

    /**
     * Standalone smoke test: decodes 10 frames of deterministic codes and prints sample count,
     * timing and peak amplitude.
     */
    public static void main(String[] args) throws Exception {
        TtsCodec codec = new TtsCodec();
        codec.load(Path.of(System.getProperty(strings[71],
                System.getProperty(strings[41]) + strings[75])));
        // Deterministic in-range test codes
        int frames = 10;
        int[][] codes = new int[frames][NQ];
        for (int t = 0; t < frames; t++) for (int q = 0; q < NQ; q++) codes[t][q] = (t * 7 + q * 13) % CB_SIZE;
        long ts = System.currentTimeMillis();
        float[] wav = codec.decode(codes);
        double dur = (double) wav.length / SR;
        float peak = 0; for (float v : wav) peak = Math.max(peak, Math.abs(v));
        System.out.printf(strings[63],
                frames, wav.length, dur, System.currentTimeMillis() - ts, frames * UPS, peak);
        System.out.println(wav.length == frames * UPS
                ? strings[25] : strings[39]);
    }

    // ================= string table =================
    // Strings are stored encoded and decoded once when the class loads.
    private static final String[] strings;
    static {
        String[] table = new String[79];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '"';
        int pos = -1;
        outer:
        while (true) {
            int key = 41;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0: mask = 122; break;
                        case 1: mask = 103; break;
                        case 2: mask = 100; break;
                        case 3: mask = 92; break;
                        case 4: mask = 75; break;
                        case 5: mask = 42; break;
                        default: mask = 80; break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                table[count++] = new String(chars).intern();
                if (mode == 0) {
                    if ((pos += chunkLength) >= dataLength) break outer;
                    chunkLength = data.charAt(pos);
                } else {
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue outer;
                    }
                    // first block done: continue with the second encoded block
                    data = "";
                    dataLength = data.length();
                    chunkLength = '\u0019';
                    pos = -1;
                }
                key = 53;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
        strings = table;
        strides = new int[]{};
        dilations = new int[]{1, 3, 9};
    }
}
