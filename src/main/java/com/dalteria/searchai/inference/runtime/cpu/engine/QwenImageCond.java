/*
 * Builds the edit model's conditioning in three steps: prompt strings with image markers, then
 * language-model hidden states with vision embeddings in place of the image-pad tokens, then
 * trimmed features. fullHiddenMulti walks the tokens once, encoding an image each time a run of
 * pad tokens starts and giving every token a three-axis position. assemble then drops the leading
 * prefix rows and marks every remaining row in the mask.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

/**
 * Text-and-image conditioning of the image-edit model: the edit prompt template, the vision-language hidden states
 * of the prompt with its images' vision embeddings spliced in at the image-pad tokens (with M-RoPE positions), and
 * the conditioning features taken from them after the system prefix.
 */
final class QwenImageCond {
    /** Hidden-state rows of the fixed system prefix that are dropped from the conditioning. */
    static final int DROP_PREFIX = 64;
    /**
     * fullHiddenMulti reads one vision row per pad token, so a pad run must be no longer than its
     * image's merged row count.
     */
    static final String IMAGE = "<|vision_start|><|image_pad|><|vision_end|>";
    static final String SYSTEM = "<|im_start|>system\nDescribe the key features of the input image (color, shape, size,"
            + " texture, objects, background), then explain how the user's text instruction should alter or modify the"
            + " image. Generate a new image that meets the user's requirements while maintaining consistency with the"
            + " original input where appropriate.<|im_end|>\n<|im_start|>user\n";
    static final String ASSISTANT = "<|im_end|>\n<|im_start|>assistant\n";

    private QwenImageCond() {
    }

    /** Conditioning features and their attention mask (1 for every kept row). */
    public record Features(float[][] feat, int[] mask) {}

    /** Condition encoder that turns a tokenized prompt and vision embeddings into hidden states. */
    public interface VlEncoder {
        /** @param inputIds tokenized prompt; @param pixelEmbeds vision embeddings */
        float[][] hiddenStates(int[] inputIds, float[][] pixelEmbeds);
    }

    static String buildPrompt(String instruction) {
        return SYSTEM + IMAGE + instruction + ASSISTANT;
    }

    /**
     * Images are numbered from 1, so images=2 puts "Picture 1: " and "Picture 2: " markers before
     * the instruction; images=0 adds no markers.
     */
    static String buildPromptMulti(String instruction, int images) {
        StringBuilder sb = new StringBuilder(SYSTEM);
        for (int i = 1; i <= images; i++) sb.append("Picture ").append(i).append(": ").append(IMAGE);
        return sb.append(instruction).append(ASSISTANT).toString();
    }

    static float[][] fullHidden(Qwen25Vit vision, Qwen25VL llm, float[][] pixels, int gT, int gH, int gW, int[] tokens,
                                int imagePad) {
        // Single-image form: wraps the arguments as one-element arrays.
        return fullHiddenMulti(vision, llm, new float[][][]{pixels}, new int[][]{{gT, gH, gW}}, tokens, imagePad);
    }

    /**
     * Runs the language model over the prompt; the k-th run of image-pad tokens takes the vision embeddings of
     * image k, positioned on its merged (t, h, w) grid; text continues after the largest position used.
     */
    static float[][] fullHiddenMulti(Qwen25Vit vision, Qwen25VL llm, float[][][] pixels, int[][] grids, int[] tokens,
                                     int imagePad) {
        int n = tokens.length;
        float[][] embeds = new float[n][];
        int[][] pos = new int[n][];
        // next is the next free position; image counts the pad runs seen so far, starting from -1;
        // row indexes feats within the current run.
        int next = 0, image = -1, row = 0;
        float[][] feats = null;
        for (int i = 0; i < n; i++) {
            if (tokens[i] != imagePad) {
                // A text token takes its own embedding and the same position on all three axes.
                embeds[i] = llm.embed(tokens[i]);
                pos[i] = new int[]{next, next, next};
                next++;
                continue;
            }
            // A pad run starts here, so the next image is encoded; run k uses entry k of pixels
            // and grids, so there must be at least as many entries as runs.
            if (i == 0 || tokens[i - 1] != imagePad) {
                image++;
                int[] g = grids[image];
                feats = vision.encode(pixels[image], g[0], g[1], g[2]);
                row = 0;
            }
            int[] g = grids[image];
            // start stays fixed through a run because next and row grow together. Example: gT=1,
            // gH=4, gW=6 give mh=2, mw=3 and six rows; row 4 gets t=0, h=1, w=1 added to start,
            // and after the run next = start + 3.
            int mh = g[1] / 2, mw = g[2] / 2, start = next - row;
            int t = row / (mh * mw), h = row / mw % mh, w = row % mw;
            // Each pad token gets its own copy of its vision row.
            embeds[i] = feats[row].clone();
            pos[i] = new int[]{start + t, start + h, start + w};
            row++;
            // After the last pad of a run, text resumes past the largest grid extent; inside a run
            // next only advances, so start can be recovered from it.
            if (i + 1 == n || tokens[i + 1] != imagePad) {
                next = start + Math.max(g[0], Math.max(mh, mw));
            } else {
                next++;
            }
        }
        return llm.hiddenStatesCore(embeds, pos);
    }

    /** Keeps the rows after the system prefix. */
    static Features assemble(float[][] hidden) {
        // With fewer than DROP_PREFIX rows, the features and the mask are empty.
        int drop = Math.min(DROP_PREFIX, hidden.length);
        float[][] feat = java.util.Arrays.copyOfRange(hidden, drop, hidden.length);
        int[] mask = new int[feat.length];
        java.util.Arrays.fill(mask, 1);
        return new Features(feat, mask);
    }
}
