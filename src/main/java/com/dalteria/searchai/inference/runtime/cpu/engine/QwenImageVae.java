package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-Java CPU Qwen-Image VAE: loads the weights from a safetensors file and
 * runs the encoder and decoder on top of the primitives in {@link ImageOps}.
 */
public final class QwenImageVae {
    static final double EPS = 1e-6;

    // Decoded string table.
    private static final String[] strings;
    static {
        String[] table = new String[65];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000f';
        int pos = -1;
        int seed = 97;
        boolean lastSegment = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 50;
                        break;
                    default:
                        mask = 89;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastSegment) {
                break;
            }
            // switch to the second packed segment
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0007';
            pos = -1;
            seed = 16;
            lastSegment = true;
        }
        strings = table;
    }

    /** name -> flat float32 data (row-major in the tensor's native shape) */
    final Map<String, float[]> tensors = new HashMap<>();
    /** name -> shape */
    final Map<String, int[]> shapes = new HashMap<>();

    public void load(Path safetensors) throws Exception {
        try (FileChannel ch = FileChannel.open(safetensors, StandardOpenOption.READ);
             Arena arena = Arena.ofShared()) {
            MemorySegment seg = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), arena);
            long hlen = seg.get(ValueLayout.JAVA_LONG_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN), 0);
            byte[] hb = new byte[(int) hlen];
            MemorySegment.copy(seg, ValueLayout.JAVA_BYTE, 8, hb, 0, (int) hlen);
            String json = new String(hb, StandardCharsets.UTF_8);
            long dataBase = 8 + hlen;

            Map<String, TensorInfo> map = parseHeader(json);
            for (var e : map.entrySet()) {
                String name = e.getKey();
                TensorInfo ti = e.getValue();
                int n = 1;
                for (int s : ti.shape) n *= s;
                float[] data = new float[n];
                long off = dataBase + ti.off0;
                String dtype = ti.dtype;
                if (dtype.equals(strings[29])) {
                    for (int i = 0; i < n; i++)
                        data[i] = seg.get(ValueLayout.JAVA_FLOAT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN), off + i * 4L);
                } else if (dtype.equals(strings[28])) {
                    for (int i = 0; i < n; i++)
                        data[i] = Float.float16ToFloat(seg.get(shortLayout, off + i * 2L));
                } else if (dtype.equals(strings[13])) {
                    for (int i = 0; i < n; i++)
                        data[i] = Float.intBitsToFloat((seg.get(shortLayout, off + i * 2L) & 0xFFFF) << 16);
                } else {
                    throw new IllegalStateException(strings[27] + ti.dtype + strings[37] + name);
                }
                tensors.put(name, data);
                shapes.put(name, ti.shape);
            }
        }
        System.err.println(strings[6] + tensors.size() + strings[3]);
    }

    static final ValueLayout.OfShort shortLayout = ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

    /** Minimal parser for the safetensors header JSON. */
    static Map<String, TensorInfo> parseHeader(String json) {
        Map<String, TensorInfo> out = new HashMap<>();
        int i = 0, n = json.length();
        while (true) {
            int q = json.indexOf('"', i);
            if (q < 0) break;
            int q2 = json.indexOf('"', q + 1);
            String key = json.substring(q + 1, q2);
            int br = json.indexOf('{', q2);
            if (br < 0) break;
            // find the matching close brace for this object
            int end = findMatchingBrace(json, br);
            String obj = json.substring(br, end + 1);
            if (key.equals(strings[50])) {
                i = end + 1;
                continue;
            }
            String dtype = firstMatch(obj, strings[33]);
            int[] shape = parseIntArray(firstMatch(obj, strings[2]));
            String offsRaw = firstMatch(obj, strings[64]);
            Long off = offsRaw == null ? null : Long.parseLong(offsRaw.split("")[0].trim());
            if (dtype != null && shape != null && off != null) out.put(key, new TensorInfo(dtype, shape, off));
            i = end + 1;
        }
        return out;
    }

    static int findMatchingBrace(String s, int start) {
        // start points at '{'
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return s.length() - 1;
    }

    static String firstMatch(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static int[] parseIntArray(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return new int[0];
        String[] t = s.split("");
        int[] r = new int[t.length];
        for (int i = 0; i < t.length; i++) r[i] = Integer.parseInt(t[i].trim());
        return r;
    }

    float[] getTensor(String name) {
        float[] t = tensors.get(name);
        if (t == null) throw new IllegalArgumentException(strings[38] + name);
        return t;
    }

    boolean hasTensor(String name) {
        return tensors.containsKey(name);
    }

    // ---------------- decoder ----------------

    /**
     * Decodes latents into pixels.
     */
    public float[][][][] decode(float[][][][] z) {
        float[][][][] x = causalConv(z, strings[31], 1, 1, 1, 0, 0, 0);
        x = causalConv(x, strings[0], 3, 3, 3, 1, 1, 1);
        x = resBlock(x, strings[54]);
        x = attentionBlock(x, strings[44]);
        x = resBlock(x, strings[48]);
        // four stages of three residual blocks, each followed by an upsampler when its weights are present
        for (int r = 0; r < 3; r++) {
            x = resBlock(x, strings[39] + 0 + strings[17] + r);
        }
        if (hasTensor(strings[19] + 0 + strings[40])) x = upsampleBlock(x, 0);
        for (int r = 0; r < 3; r++) {
            x = resBlock(x, strings[39] + 1 + strings[17] + r);
        }
        if (hasTensor(strings[19] + 1 + strings[40])) x = upsampleBlock(x, 1);
        for (int r = 0; r < 3; r++) {
            x = resBlock(x, strings[39] + 2 + strings[17] + r);
        }
        if (hasTensor(strings[19] + 2 + strings[40])) x = upsampleBlock(x, 2);
        for (int r = 0; r < 3; r++) {
            x = resBlock(x, strings[39] + 3 + strings[17] + r);
        }
        if (hasTensor(strings[19] + 3 + strings[40])) x = upsampleBlock(x, 3);
        // head
        ImageOps.rmsNormC(x, getTensor(strings[16]), EPS);
        ImageOps.silu(x);
        x = causalConv(x, strings[35], 3, 3, 3, 1, 1, 1);
        return x;
    }

    /**
     * Encodes pixels into latents; returns the first 16 output channels.
     */
    public float[][][][] encode(float[][][][] img) {
        float[][][][] x = causalConv(img, strings[36], 3, 3, 3, 1, 1, 1);
        for (int i = 0; i <= 10; i++) {
            if (i == 2 || i == 5 || i == 8) x = downsample(x, i);
            else x = resBlock(x, strings[9] + i);
        }
        x = resBlock(x, strings[49]);
        x = attentionBlock(x, strings[26]);
        x = resBlock(x, strings[24]);
        ImageOps.rmsNormC(x, getTensor(strings[4]), EPS);
        ImageOps.silu(x);
        x = causalConv(x, strings[1], 3, 3, 3, 1, 1, 1);
        x = causalConv(x, strings[59], 1, 1, 1, 0, 0, 0);
        // keep the first 16 channels
        float[][][][] mu = new float[16][][][];
        for (int c = 0; c < 16; c++) mu[c] = x[c];
        return mu;
    }

    private float[][][][] downsample(float[][][][] x, int i) {
        String pre = strings[45] + i + strings[61];
        float[] w = getTensor(pre + strings[63]);
        float[] b = hasTensor(pre + strings[15]) ? getTensor(pre + strings[34]) : null;
        int outc = shapes.get(pre + strings[7])[0], inc = shapes.get(pre + strings[7])[1];
        int D = x[0].length, H = x[0][0].length, W = x[0][0][0].length;
        int Ho = (H + 1 - 3) / 2 + 1, Wo = (W + 1 - 3) / 2 + 1;
        float[][][][] out = new float[outc][D][Ho][Wo];
        for (int d = 0; d < D; d++)
            for (int o = 0; o < outc; o++)
                for (int ho = 0; ho < Ho; ho++)
                    for (int wo = 0; wo < Wo; wo++) {
                        float a = b == null ? 0f : b[o];
                        for (int ic = 0; ic < inc; ic++)
                            for (int kh = 0; kh < 3; kh++)
                                for (int kw = 0; kw < 3; kw++) {
                                    int hi = ho * 2 + kh, wi = wo * 2 + kw;
                                    // 3x3 stride-2 conv; taps past the bottom/right edge count as zero
                                    if (hi < H && wi < W)
                                        a += w[((o * inc + ic) * 3 + kh) * 3 + kw] * x[ic][d][hi][wi];
                                }
                        out[o][d][ho][wo] = a;
                    }
        return out;
    }

    // ---------------- blocks ----------------

    /** Causal 3D conv: for kt > 1, kt-1 zero frames are prepended and the temporal argument becomes 0 */
    private float[][][][] causalConv(float[][][][] x, String wName, int kt, int kh, int kw, int st, int sh, int sw) {
        float[] w = getTensor(wName + strings[7]);
        float[] b = hasTensor(wName + strings[34]) ? getTensor(wName + strings[34]) : null;
        int outc = shapes.get(wName + strings[7])[0], inc = shapes.get(wName + strings[7])[1];
        // causal T pad: (kt-1) zero frames at the start
        if (kt > 1) {
            float[][][][] xp = padFrames(x, kt - 1);
            x = xp;
            st = 0;
        }
        return ImageOps.conv3d(x, w, b, inc, outc, kt, kh, kw, st, sh, sw);
    }

    private static float[][][][] padFrames(float[][][][] x, int pd) {
        int inc = x.length, D = x[0].length, H = x[0][0].length, W = x[0][0][0].length;
        float[][][][] y = new float[inc][D + pd][H][W];
        for (int c = 0; c < inc; c++) for (int d = 0; d < D; d++) for (int h = 0; h < H; h++)
            y[c][d + pd][h] = x[c][d][h].clone();
        return y;
    }

    private float[][][][] resBlock(float[][][][] x, String pre) {
        float[][][][] h = deepCopy(x);
        ImageOps.rmsNormC(h, getTensor(pre + strings[57]), EPS);
        ImageOps.silu(h);
        h = causalConv(h, pre + strings[23], 3, 3, 3, 1, 1, 1);
        ImageOps.rmsNormC(h, getTensor(pre + strings[46]), EPS);
        ImageOps.silu(h);
        h = causalConv(h, pre + strings[58], 3, 3, 3, 1, 1, 1);
        float[][][][] sc = hasTensor(pre + strings[62])
                ? causalConv(x, pre + strings[55], 1, 1, 1, 0, 0, 0) : x;
        addInPlace(h, sc);
        return h;
    }

    private float[][][][] attentionBlock(float[][][][] x, String pre) {
        int D = x[0].length, H = x[0][0].length, W = x[0][0][0].length;
        int C = x.length;
        float[][][][] xn = deepCopy(x);
        ImageOps.rmsNormC(xn, getTensor(pre + strings[18]), EPS);
        // single-head attention over (D*H*W) tokens, dim C
        float[] wq = getTensor(pre + strings[43]);
        float[] bq = getTensor(pre + strings[12]);
        int N = D * H * W;
        float[][] q = new float[N][C], k = new float[N][C], v = new float[N][C];
        int t = 0;
        for (int d = 0; d < D; d++) for (int h = 0; h < H; h++) for (int wd = 0; wd < W; wd++, t++) {
            for (int o = 0; o < 3 * C; o++) {
                float s = bq[o];
                for (int i = 0; i < C; i++) s += wq[o * C + i] * xn[i][d][h][wd];
                if (o < C) q[t][o] = s;
                else if (o < 2 * C) k[t][o - C] = s;
                else v[t][o - 2 * C] = s;
            }
        }
        float scale = 1f / (float) Math.sqrt(C);
        float[][] attn = new float[N][C];
        for (int i = 0; i < N; i++) {
            float[] sc = new float[N];
            float m0 = Float.NEGATIVE_INFINITY;
            for (int j = 0; j < N; j++) {
                float s = 0;
                for (int c = 0; c < C; c++) s += q[i][c] * k[j][c];
                sc[j] = s * scale;
                if (sc[j] > m0) m0 = sc[j];
            }
            double sum = 0;
            for (int j = 0; j < N; j++) {
                sc[j] = (float) Math.exp(sc[j] - m0);
                sum += sc[j];
            }
            float inv = (float) (1.0 / sum);
            for (int c = 0; c < C; c++) {
                float s = 0;
                for (int j = 0; j < N; j++) s += sc[j] * v[j][c];
                attn[i][c] = s * inv;
            }
        }
        float[] wo = getTensor(pre + strings[11]);
        float[] bo = getTensor(pre + strings[22]);
        float[][][][] out = deepCopy(x);
        for (int dd = 0, tt = 0; dd < D; dd++) for (int hh = 0; hh < H; hh++) for (int ww = 0; ww < W; ww++, tt++) {
            for (int o = 0; o < C; o++) {
                float s = bo[o];
                for (int i = 0; i < C; i++) s += wo[o * C + i] * attn[tt][i];
                out[o][dd][hh][ww] += s;
            }
        }
        return out;
    }

    /** Spatial 2x upsample followed by a 1x3x3 conv. */
    private float[][][][] upsampleBlock(float[][][][] x, int i) {
        x = ImageOps.upsample2x(x);
        String pre = strings[19] + i + strings[10];
        float[] w = getTensor(pre + strings[7]);
        float[] b = hasTensor(pre + strings[34]) ? getTensor(pre + strings[34]) : null;
        int outc = shapes.get(pre + strings[7])[0], inc = shapes.get(pre + strings[7])[1];
        // 1x3x3 conv
        return ImageOps.conv3d(x, w, b, inc, outc, 1, 3, 3, 0, 1, 1);
    }

    // ---------------- util ----------------

    static float[][][][] deepCopy(float[][][][] x) {
        float[][][][] y = new float[x.length][x[0].length][x[0][0].length][x[0][0][0].length];
        for (int c = 0; c < x.length; c++) for (int d = 0; d < x[0].length; d++)
            for (int h = 0; h < x[0][0].length; h++) y[c][d][h] = x[c][d][h].clone();
        return y;
    }

    static void addInPlace(float[][][][] a, float[][][][] b) {
        for (int c = 0; c < a.length; c++) for (int d = 0; d < a[0].length; d++)
            for (int h = 0; h < a[0][0].length; h++) for (int w = 0; w < a[0][0][0].length; w++)
                a[c][d][h][w] += b[c][d][h][w];
    }

    // ---------------- parity test ----------------

    public static void main(String[] args) throws Exception {
        QwenImageVae vae = new QwenImageVae();
        vae.load(Path.of(System.getProperty(strings[56], System.getProperty(strings[47]) + strings[42])));
        // encode check, only when the probe image is present
        Path probe = Path.of(strings[32]);
        if (Files.exists(probe)) {
            int hh = 32, ww = 32;
            float[][][][] img = new float[3][1][hh][ww];
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(probe)).order(ByteOrder.LITTLE_ENDIAN);
            for (int c = 0; c < 3; c++) for (int h = 0; h < hh; h++)
                for (int w = 0; w < ww; w++) img[c][0][h][w] = b.getFloat();
            long t0 = System.currentTimeMillis();
            float[][][][] z = vae.encode(img);
            int zh = z[0][0].length, zw = z[0][0][0].length;
            // reference latents
            Path zref = Path.of(strings[5]);
            ByteBuffer bz = ByteBuffer.wrap(Files.readAllBytes(zref)).order(ByteOrder.LITTLE_ENDIAN);
            double maxd = 0, dot = 0, ma = 0, mb = 0, va = 0, vb = 0;
            int n = 0;
            for (int c = 0; c < 16; c++)
                for (int h = 0; h < zh; h++) for (int wi = 0; wi < zw; wi++) {
                    float a = bz.getFloat(), b2 = z[c][0][h][wi];
                    maxd = Math.max(maxd, Math.abs(a - b2));
                    dot += a * b2; ma += a; mb += b2; va += a * a; vb += b2 * b2; n++;
                }
            double pearson = (n * dot - ma * mb) / Math.sqrt((n * va - ma * ma) * (n * vb - mb * mb));
            System.out.printf(strings[51], zh, zw, System.currentTimeMillis() - t0, maxd, pearson, maxd < 0.05 ? strings[60] : (pearson > 0.99 ? strings[25] : strings[21]));
        }
        // decode on a fixed latent
        float[][][][] zin = new float[16][1][8][8];
        Path zprobe = Path.of(strings[30]);
        if (Files.exists(zprobe)) {
            ByteBuffer zb = ByteBuffer.wrap(Files.readAllBytes(zprobe)).order(ByteOrder.LITTLE_ENDIAN);
            for (int c = 0; c < 16; c++) for (int hi = 0; hi < 8; hi++) for (int wi = 0; wi < 8; wi++)
                zin[c][0][hi][wi] = zb.getFloat();
        } else {
            Random r = new Random(0);
            for (int c = 0; c < 16; c++) for (int hi = 0; hi < 8; hi++) for (int wi = 0; wi < 8; wi++)
                zin[c][0][hi][wi] = (float) r.nextGaussian() * 0.5f;
        }
        long t1 = System.currentTimeMillis();
        float[][][][] px = vae.decode(zin);
        float mn = 1e9f, mx = -1e9f;
        for (float[][][] f3 : px) for (float[][] f2 : f3) for (float[] fr : f2) for (float v : fr) { mn = Math.min(mn, v); mx = Math.max(mx, v); }
        System.out.printf(strings[14], px.length, px[0].length, px[0][0].length, px[0][0][0].length,
                System.currentTimeMillis() - t1, mn, mx);
        // compare against the reference output, if present
        Path dref = Path.of(strings[52]);
        if (Files.exists(dref)) {
            ByteBuffer dbb = ByteBuffer.wrap(Files.readAllBytes(dref)).order(ByteOrder.LITTLE_ENDIAN);
            double dmax = 0, ddot = 0, dma = 0, dmb = 0, dva = 0, dvb = 0; int dn = 0;
            for (int c = 0; c < 3; c++) for (int h = 0; h < 64; h++) for (int wi = 0; wi < 64; wi++) {
                float a = dbb.getFloat(), b2 = px[c][0][h][wi];
                dmax = Math.max(dmax, Math.abs(a - b2));
                ddot += a * b2; dma += a; dmb += b2; dva += a * a; dvb += b2 * b2; dn++;
            }
            double dpe = (dn * ddot - dma * dmb) / Math.sqrt((dn * dva - dma * dma) * (dn * dvb - dmb * dmb));
            System.out.printf(strings[20], dmax, dpe);
            System.out.println(dmax < 0.05 ? strings[8] : (dpe > 0.9 ? strings[41] : strings[53]));
        }
    }
}
