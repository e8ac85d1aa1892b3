package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.tokenizer.IntSequence;
import com.dalteria.searchai.inference.tokenizer.Tokenizer;
import com.dalteria.searchai.inference.tokenizer.gguf.GGUFTokenizerLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Qwen image-edit pipeline. Composition of the four main modules:
 *
 * <pre>
 *   edit image + instruction -&gt; [ Qwen2.5-VL + vision tower ] -&gt; MMDiT edit denoise -&gt; VAE decode -&gt; image
 * </pre>
 */
public final class QwenImageEdit
{
    /** VAE latent per-channel mean and standard deviation, used to normalize and denormalize latents. */
    static final float[] latentMean = {-.7571f, -.7089f, -.9113f, .1075f, -.1745f, .9653f, -.1517f, 1.5508f,
            .4134f, -.0715f, .5517f, -.3632f, -.1922f, -.9497f, .2503f, -.2921f};
    static final float[] latentStd = {2.8184f, 1.4541f, 2.3275f, 2.6558f, 1.2196f, 1.7708f, 2.6052f, 2.0743f,
            3.2687f, 2.1526f, 2.8652f, 1.5579f, 1.6382f, 1.1253f, 2.8251f, 1.9160f};
    static final int imagePadTokenId = 151655;

    private static final String[] strings;

    // Decodes the encoded string table: two encoded blocks of length-prefixed chunks, each char
    // XORed with the block key and a position-dependent mask.
    static
    {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u000e';
        int key = 113;
        boolean secondBlock = false;
        int[] mask = {47, 101, 31, 11, 53, 79, 122};
        int pos = -1;
        while (true)
        {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int p = 0; p < chars.length; p++)
                chars[p] = (char) (chars[p] ^ (key ^ mask[p % 7]));
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (secondBlock)
                break;
            secondBlock = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0003';
            key = 10;
            pos = -1;
        }
        strings = decoded;
    }

    final QwenImageVae vae = new QwenImageVae();
    final MMDiT mmdit = new MMDiT();
    final Qwen25VL llm = new Qwen25VL();
    final Qwen25Vit vision = new Qwen25Vit();
    Tokenizer tokenizer;
    /** Optional replacement for the single-image edit denoise; null uses {@link #mmdit}. */
    Denoiser denoiser;

    /** Loads all four modules from their files and builds the text tokenizer. */
    public void load(Path vaeGguf, Path mmditGguf, Path llmGguf, Path mmprojGguf) throws Exception
    {
        vae.load(vaeGguf);
        mmdit.load(mmditGguf);
        llm.load(llmGguf);
        vision.load(mmprojGguf);
        tokenizer = GGUFTokenizerLoader.createBuilderWithBuiltins().build().fromLocal(llmGguf);
    }

    /** Hybrid loading: VAE, text stack and vision tower are loaded, while the edit denoise is
     *  delegated to the given denoiser instead of the built-in MMDiT (which is not loaded). */
    public void loadHybrid(Path vaeGguf, Path textGguf, Path mmprojGguf, Denoiser mmdit) throws Exception
    {
        vae.load(vaeGguf);
        llm.load(textGguf);
        vision.load(mmprojGguf);
        tokenizer = GGUFTokenizerLoader.createBuilderWithBuiltins().build().fromLocal(textGguf);
        denoiser = mmdit;
    }

    /** Tokenizes the prompt; each image-pad special token expands to its own image's pad count,
     *  in order of appearance. */
    public int[] tokenizePrompt(String prompt, int[] padPerImage)
    {
        List<Integer> ids = new ArrayList<>();
        int padIdx = 0;
        int pos = 0;
        while (pos < prompt.length())
        {
            // next earliest special token at/after pos
            int best = -1;
            int next = prompt.length();
            for (int i = 0; i < specialTokens.length; i++)
            {
                int p = prompt.indexOf(specialTokens[i], pos);
                if (p >= 0 && p < next)
                {
                    next = p;
                    best = i;
                }
            }
            if (pos < next)
            {
                IntSequence seq = tokenizer.encode(prompt.substring(pos, next));
                for (int i = 0; i < seq.length(); i++)
                    ids.add(seq.intAt(i));
            }
            if (best >= 0)
            {
                int id = specialTokenIds[best];
                if (id == imagePadTokenId)
                {
                    int n = padPerImage[padIdx++];
                    for (int i = 0; i < n; i++)
                        ids.add(imagePadTokenId);
                }
                else
                    ids.add(id);
                pos = next + specialTokens[best].length();
            }
            else
                pos = prompt.length();
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    static final String[] specialTokens = {strings[5], strings[1], strings[4], strings[0], strings[6]};
    static final int[] specialTokenIds = {151644, 151645, 151652, 151653, 151655};

    /** Tokenizes one edit prompt; returns the token ids. */
    public int[] tokenize(String instruction, int nImageTokens)
    {
        return tokenizePrompt(QwenImageCond.buildPrompt(instruction), new int[]{nImageTokens});
    }

    /**
     * Multi-image edit: every input image conditions the prompt through the vision tower and is
     * VAE-encoded at the output size as a reference latent. Returns the decoded output in roughly [-1, 1].
     */
    public float[][][][] editMulti(BufferedImage[] imgs, String instruction, int H, int W, int steps,
                                   long seed)
    {
        int n = imgs.length;
        ImagePreproc.Vision[] vs = new ImagePreproc.Vision[n];
        float[][][] pixMulti = new float[n][][];
        int[][] gridsMulti = new int[n][];
        int[] pads = new int[n];
        for (int i = 0; i < n; i++) { vs[i] = ImagePreproc.pixelValues(imgs[i]); pixMulti[i] = vs[i].pixelValues(); gridsMulti[i] = new int[]{vs[i].gridT(), vs[i].gridH(), vs[i].gridW()}; pads[i] = vs[i].gridH() / 2 * (vs[i].gridW() / 2); }
        int[] toks = tokenizePrompt(QwenImageCond.buildPromptMulti(instruction, n), pads);
        float[][] featEdit = QwenImageCond.assemble(
                QwenImageCond.fullHiddenMulti(vision, llm, pixMulti, gridsMulti, toks, imagePadTokenId)).feat();
        // Reference latents: encoded, normalized per channel and patchified, one per input image.
        float[][][] inputs = new float[n][][];
        int[][] inputGrids = new int[n][];
        for (int v = 0; v < n; v++)
        {
            float[][][][] inputLat = vae.encode(ImagePreproc.vaeImage(imgs[v], H, W));
            int ih = inputLat[0][0].length, iw = inputLat[0][0][0].length;
            float[][][] ref = new float[16][ih][iw];
            for (int c = 0; c < 16; c++)
                for (int yy = 0; yy < ih; yy++) for (int xx = 0; xx < iw; xx++)
                    ref[c][yy][xx] = (inputLat[c][0][yy][xx] - latentMean[c]) / latentStd[c];
            inputs[v] = MMDiT.patchify(ref, ih, iw);
            inputGrids[v] = new int[]{ih / 2, iw / 2};
        }
        int h = H / 8, w = W / 8;
        int ph = h / 2, pw = w / 2;
        java.util.Random outRng = new java.util.Random(seed);
        float[][][] img = new float[16][h][w];
        for (int c = 0; c < 16; c++)
            for (int yy = 0; yy < h; yy++) for (int xx = 0; xx < w; xx++) img[c][yy][xx] = (float) outRng.nextGaussian();
        float[][] patches = MMDiT.patchify(img, h, w);
        mmdit.denoiseEditMulti(patches, inputs, inputGrids, featEdit, ph, pw, steps);
        img = MMDiT.unpatch(patches, h, w);
        float[][][][] lat = new float[16][1][h][w];
        for (int c = 0; c < 16; c++)
            for (int yy = 0; yy < h; yy++) for (int xx = 0; xx < w; xx++)
                lat[c][0][yy][xx] = img[c][yy][xx] * latentStd[c] + latentMean[c];
        return vae.decode(lat);
    }

    /** Single-image edit. */
    public float[][][][] edit(BufferedImage img, String instruction, int H, int W, int steps, long seed)
    {
        ImagePreproc.Vision v = ImagePreproc.pixelValues(img);
        int nImgTokens = (v.gridH() / 2) * (v.gridW() / 2);
        int[] toks = tokenize(instruction, nImgTokens);
        return edit(ImagePreproc.vaeImage(img, H, W), v.pixelValues(), v.gridT(), v.gridH(), v.gridW(),
                toks, steps, seed);
    }

    /** Single-image edit from precomputed inputs: {@code vaeImage} is the [3][1][H][W] image the VAE
     *  sees, {@code picV} the vision-tower pixel values with grid gT/gH/gW, {@code toks} the prompt
     *  token ids. Returns the decoded output in roughly [-1, 1]. */
    public float[][][][] edit(float[][][][] vaeImage, float[][] picV, int gT, int gH, int gW, int[] toks, int steps, long seed)
    {
        float[][][][] inputLat = vae.encode(vaeImage);
        int h = inputLat[0][0].length, w = inputLat[0][0][0].length;
        int ph = h / 2, pw = w / 2;
        float[][][] img = new float[16][h][w];
        for (int c = 0; c < 16; c++)
            for (int yy = 0; yy < h; yy++) for (int xx = 0; xx < w; xx++)
                img[c][yy][xx] = (inputLat[c][0][yy][xx] - latentMean[c]) / latentStd[c];
        float[][] patches = MMDiT.patchify(img, h, w);
        float[][] featEdit = QwenImageCond.assemble(QwenImageCond.fullHidden(vision, llm, picV, gT, gH, gW, toks, imagePadTokenId)).feat();
        java.util.Random rng = new java.util.Random(seed);
        img = new float[16][h][w];
        for (int c = 0; c < 16; c++)
            for (int yy = 0; yy < h; yy++) for (int xx = 0; xx < w; xx++) img[c][yy][xx] = (float) rng.nextGaussian();
        float[][] patchesIn = patches;
        patches = MMDiT.patchify(img, h, w);
        if (denoiser != null) denoiser.denoiseEdit(patches, patchesIn, featEdit, ph, pw, steps);
        else mmdit.denoiseEdit(patches, patchesIn, featEdit, ph, pw, steps);
        img = MMDiT.unpatch(patches, h, w);

        float[][][][] lat = new float[16][1][h][w];
        for (int c = 0; c < 16; c++)
            for (int yy = 0; yy < h; yy++) for (int xx = 0; xx < w; xx++)
                lat[c][0][yy][xx] = img[c][yy][xx] * latentStd[c] + latentMean[c];
        return vae.decode(lat);
    }

    /** Converts a decoded VAE output [3][1][H][W] (values ~[-1, 1]) to an RGB image. */
    public static BufferedImage toImage(float[][][][] rgb)
    {
        int H = rgb[0][0].length, W = rgb[0][0][0].length;
        BufferedImage out = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++)
            out.setRGB(x, y, (toPixel(rgb[0][0][y][x]) << 16) | (toPixel(rgb[1][0][y][x]) << 8) | toPixel(rgb[2][0][y][x]));
        return out;
    }

    /** Saves the decoded output as an image file. */
    public static void savePng(float[][][][] rgb, Path out) throws Exception
    {
        ImageIO.write(toImage(rgb), strings[7], out.toFile());
    }

    /** Encoded image bytes of the decoded output. */
    public static byte[] pngBytes(float[][][][] rgb) throws Exception
    {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        ImageIO.write(toImage(rgb), strings[2], bos);
        return bos.toByteArray();
    }

    static int toPixel(float v)
    {
        return Math.max(0, Math.min(255, Math.round((v + 1f) * 127.5f)));
    }

    public static void main(String[] args) throws Exception
    {
        QwenImageEdit net = new QwenImageEdit();
        net.load(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
        BufferedImage in = ImageIO.read(new File(args[4]));
        String instruction = args[5];
        int H = args.length > 6 ? Integer.parseInt(args[6]) : 64;
        int W = args.length > 7 ? Integer.parseInt(args[7]) : 64;
        int steps = args.length > 8 ? Integer.parseInt(args[8]) : 4;
        long t0 = System.nanoTime();
        float[][][][] rgb = net.edit(in, instruction, H, W, steps, 42);
        double min = 1e9, max = -1e9;
        for (float[][][] ch : rgb)
            for (float[][] plane : ch)
                for (float[] row : plane)
                    for (float val : row)
                    {
                        min = Math.min(min, val);
                        max = Math.max(max, val);
                    }
        String out = args.length > 9 ? args[9] : strings[3];
        Path outPath = Path.of(out);
        savePng(rgb, outPath);
        System.out.printf(strings[8],
                instruction, steps, rgb.length, rgb[0].length, rgb[0][0].length, rgb[0][0][0].length,
                min, max, (System.nanoTime() - t0) / 1e9, outPath);
    }

    /** Replacement for the single-image edit denoise. */
    public interface Denoiser
    {
        void denoiseEdit(final float[][] img, final float[][] cond, final float[][] txtEmbeds, final int hPatches, final int wPatches, final int steps);
    }
}
