package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * CPU engine for a TTS talker (two-stage speech-code model).
 * <p>
 * Stage 1 (this class) turns assembled prompt embeddings into per-frame
 * 16-codebook codes:
 * <ul>
 *   <li>Talker backbone: 28-layer causal decoder (hidden 2048, GQA
 *       16q/8kv, per-head q/k RMSNorm, RoPE theta=1e6, SwiGLU) with a KV
 *       cache, run prefill-then-decode.</li>
 *   <li>Codec head: RMSNorm(final) then a [2048x3072] projection; codebook-0
 *       logits are sampled (top-k/top-p/sampling-suppression-mask/repetition
 *       penalty) or argmaxed.</li>
 *   <li>Code predictor: a SEPARATE 5-layer tiny backbone (hidden 1024) that
 *       predicts codebooks 1-15 from the talker's final hidden state, with
 *       15 codec embedding tables (dim 2048, one per codebook 1-15)
 *       and 15 separate lm_heads (2048 vocab).</li>
 * </ul>
 * A frame is emitted after codebook 0 is chosen; 15 sub-steps produce
 * codebooks 1-15. Generation stops when codebook 0 == codec_eos (2150), or
 * after {@code maxFrames}.
 * <p>
 * All tensors except the text embedding are dequantized from one GGUF file and
 * kept resident; text embedding rows are decoded on demand. Matmuls run over
 * BF16 weights via {@link QuantMatmul#matvecBf16Par}, or over pre-packed int8
 * weights when i8mm packing is enabled.
 */
public final class TtsTalker {

    // ---- talker hparams ----
    public static final int DIM = 2048;
    public static final int LAYERS = 28;
    public static final int HEADS = 16;
    public static final int KV = 8;
    public static final int HD = 128;
    public static final int FFN = 6144;
    public static final int VOCAB = 3072;
    public static final float EPS = 1e-6f;
    public static final float THETA = 1_000_000f;

    GGUF gguf;
    MemorySegment weightSegment;
    long tensorDataOffset;
    Arena arena;

    // ---- talker weight arrays (all dequantized to bf16 short[]) ----
    public short[][] qW, kW, vW, oW, gateW, upW, downW;     // per-layer matrices
    public float[][] attnNorm, ffnNorm, qn, kn;             // RMSNorm weights + per-head q/k norms
    public float[] outNorm;                                 // final RMSNorm
    public short[] codecHeadW;                              // codec head [3072 x 2048]
    public short[] codecEmbdW;                              // codec embedding [3072 x 2048]

    // ---- text-side embedding ----
    public static final int TEXT_DIM = 2048;
    public static final int NOTHINK = 2155, THINK_BOS = 2156, THINK_EOS = 2157,
            CODEC_PAD = 2148, CODEC_BOS = 2149, TTS_PAD = 151671, TTS_BOS = 151672, TTS_EOS = 151673;
    TensorEntry textEmbdEntry;       // quantized text embedding [? x 2048], row-decoded on demand
    long textRowBytes;
    short[] textFc1W;                // text projection fc1 [2048 x 2048]
    short[] textFc2W;                // text projection fc2 [2048 x 2048]
    float[] textFc1B, textFc2B;
    public float[] promptTtsPad;     // textProj(textEmbed(TTS_PAD)) — bias added

    // ---- code predictor (5 layers, hidden 1024, intermediate 3072, vocab 2048) ----
    public static final int CPDIM = 1024, CPLAYERS = 5, CPFFN = 3072, CPVOCAB = 2048, NCODE = 16;
    public short[][] cpQW, cpKW, cpVW, cpOW, cpGateW, cpUpW, cpDownW;
    public float[][] cpAttnNorm, cpFfnNorm, cpQn, cpKn;
    public float[] cpOutNorm;
    public float[] mtpProjB;
    public short[] mtpProjW;
    public short[][] cpCodecEmbd;   // [15] each [2048 x 2048]
    public short[][] cpLmHead;      // [15] each [2048 x 1024]
    /** last-forward per-codebook logits for validation. */
    public float[][] cpLogits;

    float[] scratch; // dequant buffer for loads

    final float[] ropeFreqs = new float[HD / 2];

    public volatile boolean ready = false;

    static final boolean debugEnabled;

    // ---- stage-A i8mm: pre-pack the talker's layer and codec-head weight matrices
    //      ONCE at load so the per-token hot matvecs are pure channel-block streams
    //      (no per-call weight re-pack). Activation is quantized per matvec; the packed
    //      weights stream through NativeI8mm.gemvRows on the ParFor pool. ----
    boolean weightsPacked = false;
    Arena packArena;
    NativeI8mm.PackedWeight[] packedQ, packedK, packedV, packedO, packedGate, packedUp, packedDown;
    NativeI8mm.PackedWeight packedCodecHead;

    /** Per-thread activation-quantization and output scratch for {@link #gemvPacked}. */
    final ThreadLocal<Workspace> workspace = ThreadLocal.withInitial(Workspace::new);

    /** Pack one [rows x cols] bf16 weight (dequantized to float for repacking). */
    NativeI8mm.PackedWeight packWeight(short[] w, int rows, int cols) {
        float[] f = new float[w.length];
        for (int i = 0; i < w.length; i++) f[i] = QuantMatmul.fromBf16(w[i]);
        return NativeI8mm.packWeight(f, rows, cols, packArena);
    }

    void initPacked() {
        if (!debugEnabled) return;
        if (!NativeI8mm.AVAILABLE || !NativeI8mm.LM_AVAILABLE) return;
        try {
            packArena = Arena.ofShared();
            packedQ = new NativeI8mm.PackedWeight[LAYERS];
            packedK = new NativeI8mm.PackedWeight[LAYERS];
            packedV = new NativeI8mm.PackedWeight[LAYERS];
            packedO = new NativeI8mm.PackedWeight[LAYERS];
            packedGate = new NativeI8mm.PackedWeight[LAYERS];
            packedUp = new NativeI8mm.PackedWeight[LAYERS];
            packedDown = new NativeI8mm.PackedWeight[LAYERS];
            for (int l = 0; l < LAYERS; l++) {
                packedQ[l] = packWeight(qW[l], DIM, DIM);
                packedK[l] = packWeight(kW[l], KV * HD, DIM);
                packedV[l] = packWeight(vW[l], KV * HD, DIM);
                packedO[l] = packWeight(oW[l], DIM, DIM);
                packedGate[l] = packWeight(gateW[l], FFN, DIM);
                packedUp[l] = packWeight(upW[l], FFN, DIM);
                packedDown[l] = packWeight(downW[l], DIM, FFN);
            }
            packedCodecHead = packWeight(codecHeadW, VOCAB, DIM);
            weightsPacked = true;
            System.err.println(strings[33]);
        } catch (Throwable t) {
            weightsPacked = false;
            System.err.println(strings[14] + t);
        }
    }

    /**
     * i8mm matvec: out[N] = W[N x K] @ xVec[K] using a pre-packed weight. The
     * activation is quantized once; rows stream through gemvRows on the shared
     * ParFor pool. {@code out} must be a float[] of length N.
     * <p>
     * Results land in the per-thread off-heap output segment and are then copied
     * to the caller's float[].
     */
    void gemvPacked(NativeI8mm.PackedWeight pw, float[] xVec, float[] out) {
        int K = pw.K(), N = pw.N(), nblocks = K / 256;
        Workspace ws = workspace.get();
        ws.reserve(Math.max(K, N)); // ensures segments sized for N out + K in + nb scales
        // quantize activation
        NativeI8mm.quantizeBlocks(xVec, 0L, K, ws.quantBuf, ws.scaleBuf);
        // copy to off-heap segments (per-worker scratch on the parallel path)
        MemorySegment.copy(ws.quantBuf, 0, ws.quantSeg, ValueLayout.JAVA_BYTE, 0, K);
        MemorySegment.copy(ws.scaleBuf, 0, ws.scaleSeg, ValueLayout.JAVA_FLOAT, 0, nblocks);

        final MemorySegment qs = ws.quantSeg;
        final MemorySegment ss = ws.scaleSeg;
        final MemorySegment os = ws.outSeg;
        // parallel over output rows; each range handled by a direct call.
        ParFor.run(N, (n0, n1) -> NativeI8mm.gemvRows(qs, ss, pw, os, n0, n1));
        // copy result to caller's float[]
        MemorySegment.copy(ws.outSeg, ValueLayout.JAVA_FLOAT, 0, out, 0, N);
    }

    public synchronized void load(Path talkerGguf) throws Exception {
        gguf = GGUF.read(talkerGguf);
        arena = Arena.ofShared();

        // map file once
        FileChannel ch = FileChannel.open(talkerGguf, StandardOpenOption.READ);
        weightSegment = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), arena);
        tensorDataOffset = gguf.getTensorDataOffset();

        scratch = new float[2048 * 6144]; // >= largest bf16 matrix (gate/up/down)

        // embedding heads
        codecEmbdW = loadBf16(strings[38], 3072L * 2048);
        codecHeadW = loadBf16(strings[9], 3072L * 2048);

        outNorm = loadF32(strings[6], 2048);

        // talker layers
        qW = new short[LAYERS][]; kW = new short[LAYERS][]; vW = new short[LAYERS][]; oW = new short[LAYERS][];
        gateW = new short[LAYERS][]; upW = new short[LAYERS][]; downW = new short[LAYERS][];
        attnNorm = new float[LAYERS][]; ffnNorm = new float[LAYERS][]; qn = new float[LAYERS][]; kn = new float[LAYERS][];
        for (int l = 0; l < LAYERS; l++) {
            String p = strings[7] + l + "";
            attnNorm[l] = loadF32(p + strings[42], DIM);
            ffnNorm[l] = loadF32(p + strings[18], DIM);
            qn[l] = loadF32(p + strings[39], HD);
            kn[l] = loadF32(p + strings[32], HD);
            qW[l] = loadBf16(p + strings[2], (long) DIM * DIM);
            kW[l] = loadBf16(p + strings[37], (long) KV * HD * DIM);
            vW[l] = loadBf16(p + strings[25], (long) KV * HD * DIM);
            oW[l] = loadBf16(p + strings[4], (long) DIM * DIM);
            gateW[l] = loadBf16(p + strings[10], (long) FFN * DIM);
            upW[l] = loadBf16(p + strings[23], (long) FFN * DIM);
            downW[l] = loadBf16(p + strings[15], (long) DIM * FFN);
        }
        // code predictor
        mtpProjW = loadBf16(strings[40], (long) CPDIM * DIM);
        mtpProjB = loadF32(strings[24], CPDIM);
        cpOutNorm = loadF32(strings[41], CPDIM);
        cpQW = new short[CPLAYERS][]; cpKW = new short[CPLAYERS][]; cpVW = new short[CPLAYERS][]; cpOW = new short[CPLAYERS][];
        cpGateW = new short[CPLAYERS][]; cpUpW = new short[CPLAYERS][]; cpDownW = new short[CPLAYERS][];
        cpAttnNorm = new float[CPLAYERS][]; cpFfnNorm = new float[CPLAYERS][]; cpQn = new float[CPLAYERS][]; cpKn = new float[CPLAYERS][];
        for (int l = 0; l < CPLAYERS; l++) {
            String p = strings[28] + l + "";
            cpAttnNorm[l] = loadF32(p + strings[29], CPDIM);
            cpFfnNorm[l] = loadF32(p + strings[0], CPDIM);
            cpQn[l] = loadF32(p + strings[22], HD);
            cpKn[l] = loadF32(p + strings[43], HD);
            cpQW[l] = loadBf16(p + strings[1], (long) DIM * CPDIM);
            // NOTE code predictor k/v proj are [hidden 1024 -> 8 heads * 128].
            cpKW[l] = loadBf16(p + strings[19], (long) (8 * 128) * CPDIM);
            cpVW[l] = loadBf16(p + strings[26], (long) (8 * 128) * CPDIM);
            cpOW[l] = loadBf16(p + strings[3], (long) CPDIM * DIM);
            cpGateW[l] = loadBf16(p + strings[34], (long) CPFFN * CPDIM);
            cpUpW[l] = loadBf16(p + strings[5], (long) CPFFN * CPDIM);
            cpDownW[l] = loadBf16(p + strings[35], (long) CPDIM * CPFFN);
        }
        cpCodecEmbd = new short[NCODE - 1][];
        cpLmHead = new short[NCODE - 1][];
        for (int c = 0; c < NCODE - 1; c++) {
            cpCodecEmbd[c] = loadBf16(strings[12] + c + strings[20], (long) CPVOCAB * DIM);
            cpLmHead[c] = loadBf16(strings[27] + c + strings[8], (long) CPVOCAB * CPDIM);
        }

        // text embedding (kept quantized; rows decoded on demand into TEXT_DIM-float
        // scratch) + text_proj (used only for the occasional prompt-row embed; bf16).
        textEmbdEntry = gguf.getTensor(strings[11]);
        textRowBytes = (long) (TEXT_DIM / QuantMatmul.blockElems(textEmbdEntry.ggmlType())) * QuantMatmul.blockBytes(textEmbdEntry.ggmlType());
        textFc1W = loadBf16(strings[13], (long) TEXT_DIM * TEXT_DIM);
        textFc1B = loadF32(strings[21], TEXT_DIM);
        textFc2W = loadBf16(strings[30], (long) TEXT_DIM * TEXT_DIM);
        textFc2B = loadF32(strings[36], TEXT_DIM);

        // stage-A i8mm: pre-pack the talker layer and codec-head weights once (hot-path
        // matvecs stream these, skipping a per-call weight repack). Off by default.
        initPacked();

        scratch = null; // free dequant buffer

        for (int i = 0; i < HD / 2; i++)
            ropeFreqs[i] = (float) (1.0 / Math.pow(THETA, (2.0 * i) / HD));

        ready = true;
        System.err.println(strings[17]);
    }

    // ---------------- embeddings ----------------

    /** codec_embd row (codec id -> dim 2048): used for codebook-0 and feedback sums. */
    public float[] codecEmbed(int token) {
        float[] out = new float[DIM];
        for (int i = 0; i < DIM; i++) out[i] = QuantMatmul.fromBf16(codecEmbdW[token * DIM + i]);
        return out;
    }

    /** text_embd row → decoded to float[TEXT_DIM] (used only for the few prompt rows). */
    public float[] textEmbed(int token) {
        float[] out = new float[TEXT_DIM];
        QuantMatmul.dequantRow(weightSegment, textEmbdEntry.ggmlType(),
                tensorDataOffset + textEmbdEntry.offset() + (long) token * textRowBytes, TEXT_DIM, out);
        return out;
    }

    /** text_proj(x) = fc2(silu(fc1(x) + fc1_b)) + fc2_b. Maps dim-2048 text-space -> dim-2048. */
    public float[] textProj(float[] x) {
        float[] h = new float[TEXT_DIM];
        QuantMatmul.matvecBf16Par(textFc1W, TEXT_DIM, TEXT_DIM, x, h);
        for (int i = 0; i < TEXT_DIM; i++) { float v = h[i] + textFc1B[i]; h[i] = (float) (v / (1.0 + Math.exp(-v))); } // silu
        float[] out = new float[TEXT_DIM];
        QuantMatmul.matvecBf16Par(textFc2W, TEXT_DIM, TEXT_DIM, h, out);
        for (int i = 0; i < TEXT_DIM; i++) out[i] += textFc2B[i];
        return out;
    }

    private static float[] addVec(float[] a, float[] b) { float[] o = new float[a.length]; for (int i = 0; i < a.length; i++) o[i] = a[i] + b[i]; return o; }

    /** Text-projected embedding of one text token id. */
    private float[] embedText(int id) { return textProj(textEmbed(id)); }

    /** Assemble prefill rows with no speaker embedding. */
    public float[][] assemblePrompt(int[] ids) {
        return assemblePrompt(ids, null);
    }

    /**
     * Build the talker prefill embedding matrix from prompt token ids (which
     * already include the leading role tokens + trailing control tokens). Each
     * row is a text-projected text slot plus a codec slot: the three role tokens
     * are text-only, then tts_pad with the think/no-think tags, an optional
     * tts_pad + speaker row (when {@code speakerEmb} is non-null), tts_bos +
     * codec_pad, the middle text tokens with codec_pad, tts_eos + codec_pad, and
     * tts_pad + codec_bos last. {@link #promptTtsPad} holds the tts_pad embedding
     * for the decode loop.
     */
    public float[][] assemblePrompt(int[] ids, float[] speakerEmb) {
        float[] ttsPad = embedText(TTS_PAD), ttsBos = embedText(TTS_BOS), ttsEos = embedText(TTS_EOS);
        float[] codecPad = codecEmbed(CODEC_PAD);
        promptTtsPad = ttsPad;
        List<float[]> rows = new ArrayList<>();
        rows.add(embedText(ids[0])); // role prefix (text-only)
        rows.add(embedText(ids[1]));
        rows.add(embedText(ids[2]));
        rows.add(addVec(ttsPad, codecEmbed(NOTHINK)));
        rows.add(addVec(ttsPad, codecEmbed(THINK_BOS)));
        rows.add(addVec(ttsPad, codecEmbed(THINK_EOS)));
        // optional speaker row, then the tts_bos + codec_pad row
        if (speakerEmb != null) rows.add(addVec(ttsPad, speakerEmb));
        rows.add(addVec(ttsBos, codecPad));
        for (int i = 3; i < ids.length - 5; i++) rows.add(addVec(embedText(ids[i]), codecPad)); // text[3:-5] + pad
        rows.add(addVec(ttsEos, codecPad));
        rows.add(addVec(ttsPad, codecEmbed(CODEC_BOS)));
        return rows.toArray(new float[0][]);
    }

    // ---------------- talker backbone + forward ----------------

    /** Apply the codec head to a post-final-norm hidden vector → 3072 logits. */
    public float[] codecHead(float[] hiddenNormed) {
        float[] logits = new float[VOCAB];
        if (weightsPacked && packedCodecHead != null) {
            gemvPacked(packedCodecHead, hiddenNormed, logits);
        } else {
            QuantMatmul.matvecBf16Par(codecHeadW, VOCAB, DIM, hiddenNormed, logits);
        }
        return logits;
    }

    /**
     * Forward the talker over a token-embedding sequence (prefill), returning
     * the final-normed hidden state at every position. KV cached at
     * [layers][seqLen * KV*HD].
     */
    /** If >=0, capture the POST-layer hidden at this layer index for every position. */
    public int capLayer = -1;
    public float[][] capHidden;   // [seq][2048] when capLayer>=0

    public float[][] backbone(float[][] embeds) {
        int n = embeds.length;
        float[][] kc = new float[LAYERS][n * (KV * HD)];
        float[][] vc = new float[LAYERS][n * (KV * HD)];
        float[][] out = new float[n][];
        if (capLayer >= 0) capHidden = new float[n][];
        for (int pos = 0; pos < n; pos++) {
            out[pos] = backboneStep(embeds[pos], pos, kc, vc);
        }
        return out;
    }

    /** One decode-step forward with externally managed KV cache. */
    public float[] backboneStep(float[] emb, int pos, float[][] kC, float[][] vC) {
        float[] x = emb.clone();
        // per-step scratch for the projections (sized for the talker dims)
        float[] q = new float[HEADS * HD];
        float[] k = new float[KV * HD];
        float[] v = new float[KV * HD];
        boolean packed = weightsPacked;
        for (int l = 0; l < LAYERS; l++) {
            float[] h = rmsNorm(x, attnNorm[l]);
            if (packed) {
                gemvPacked(packedQ[l], h, q);
                gemvPacked(packedK[l], h, k);
                gemvPacked(packedV[l], h, v);
            } else {
                QuantMatmul.matvecBf16Par(qW[l], HEADS * HD, DIM, h, q);
                QuantMatmul.matvecBf16Par(kW[l], KV * HD, DIM, h, k);
                QuantMatmul.matvecBf16Par(vW[l], KV * HD, DIM, h, v);
            }
            headRmsNorm(q, HEADS, qn[l]); // q_norm applied per-head (RMSNorm over HD)
            headRmsNorm(k, KV, kn[l]);    // k_norm
            applyRope(q, HEADS, pos, HD / 2);
            applyRope(k, KV, pos, HD / 2);
            System.arraycopy(k, 0, kC[l], pos * (KV * HD), KV * HD);
            System.arraycopy(v, 0, vC[l], pos * (KV * HD), KV * HD);
            float[] attnOut = attend(q, kC[l], vC[l], pos + 1, KV * HD);
            float[] proj = new float[DIM];
            if (packed) gemvPacked(packedO[l], attnOut, proj); else QuantMatmul.matvecBf16Par(oW[l], DIM, HEADS * HD, attnOut, proj);
            for (int i = 0; i < DIM; i++) x[i] += proj[i];
            float[] h2 = rmsNorm(x, ffnNorm[l]);
            float[] gate = new float[FFN], up = new float[FFN];
            if (packed) { gemvPacked(packedGate[l], h2, gate); gemvPacked(packedUp[l], h2, up); }
            else { QuantMatmul.matvecBf16Par(gateW[l], FFN, DIM, h2, gate); QuantMatmul.matvecBf16Par(upW[l], FFN, DIM, h2, up); }
            for (int i = 0; i < FFN; i++) gate[i] = (float) (gate[i] / (1.0 + Math.exp(-gate[i]))) * up[i];
            float[] down = new float[DIM];
            if (packed) gemvPacked(packedDown[l], gate, down); else QuantMatmul.matvecBf16Par(downW[l], DIM, FFN, gate, down);
            for (int i = 0; i < DIM; i++) x[i] += down[i];
            if (l == capLayer && capHidden != null && pos < capHidden.length) capHidden[pos] = x.clone();
        }
        return rmsNorm(x, outNorm);
    }

    // ---------------- code predictor ----------------

    /**
     * Run the code predictor for one frame: given the talker's last post-norm
     * hidden state (2048) and the codebook-0 embedding, predict codebooks 1-15.
     * Returns the 15 codes for indices 1..15.
     */
    public int[] codePredict(float[] pastHidden, float[] lastIdHidden) { return codePredict(pastHidden, lastIdHidden, null); }
    /** As above, taking the codebook-0 token id instead of its embedding. */
    public int[] codePredict(float[] pastHidden, int codebook0) { return codePredict(pastHidden, codecEmbed(codebook0)); }

    /**
     * As above. If {@code force} (codebooks 1..15) is non-null, those codes are
     * fed back to the predictor instead of the chosen ones, and each returned
     * code is the greedy (argmax) choice for its step.
     */
    public int[] codePredict(float[] pastHidden, float[] lastIdHidden, int[] force) {
        // sequence built incrementally with KV cache (max_len 17)
        int maxLen = NCODE + 1;
        float[][] kc = new float[CPLAYERS][maxLen * (8 * 128)];
        float[][] vc = new float[CPLAYERS][maxLen * (8 * 128)];
        int pos = 0;
        int[] cb = new int[NCODE - 1]; // predicted codebooks 1..15
        cpLogits = new float[NCODE - 1][];
        // prefill step 1: projected past hidden at position 0
        cpForward(mtpProject(pastHidden), pos++, kc, vc);
        // prefill step 2: projected codebook-0 embedding; its output drives codebook 1
        float[] emb0 = lastIdHidden;              // codec embedding of codebook 0
        float[] x = cpForward(mtpProject(emb0), pos++, kc, vc);
        for (int c = 0; c < NCODE - 1; c++) {
            float[] logits = new float[CPVOCAB];
            QuantMatmul.matvecBf16Par(cpLmHead[c], CPVOCAB, CPDIM, x, logits);
            cpLogits[c] = logits;
            int tok;
            if (force != null) tok = argmaxCb0(logits);
            else tok = doSample ? sample(logits, subTemp, subTopK, subTopP) : argmaxCb0(logits);
            int feed = (force != null) ? force[c] : tok;  // condition on the forced token when given
            cb[c] = tok;
            if (c < NCODE - 2) {
                int id = feed;
                float[] e = new float[DIM];
                for (int i = 0; i < DIM; i++) e[i] = QuantMatmul.fromBf16(cpCodecEmbd[c][id * DIM + i]);
                // the per-step token embedding (dim 2048) is projected to CPDIM (1024)
                x = cpForward(mtpProject(e), pos++, kc, vc);
            }
        }
        return cb;
    }

    /** Get the codec_embd contribution for codebook i of token id (dim 2048), used by caller. */
    public float[] cpEmbed(int codeIdx, int token) {
        float[] e = new float[DIM];
        for (int i = 0; i < DIM; i++) e[i] = QuantMatmul.fromBf16(cpCodecEmbd[codeIdx][token * DIM + i]);
        return e;
    }

    /** argmax over the first 2048 codec vocab ids plus codec_eos (2150). */
    int argmaxCodec(float[] logits) {
        int best = 0; float bv = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 3072; i++) {
            if (i >= 2048 && i != 2150) continue; // special ids other than codec_eos are skipped
            if (logits[i] > bv) { bv = logits[i]; best = i; }
        }
        return best;
    }

    /** Temperature + top-k + top-p sampling from a logits vector over [0, vocab). */
    public int sample(float[] logits, float temp, int topK, float topP) {
        int V = logits.length;
        float[] l = logits.clone();
        if (temp > 0) for (int i = 0; i < V; i++) l[i] /= temp;
        // top-k
        Integer[] idx = new Integer[V];
        for (int i = 0; i < V; i++) idx[i] = i;
        Arrays.sort(idx, (a, b) -> Float.compare(l[b], l[a]));
        int k = topK > 0 ? Math.min(topK, V) : V;
        float max = l[idx[0]];
        double[] p = new double[k]; double sum = 0;
        for (int i = 0; i < k; i++) { p[i] = Math.exp(l[idx[i]] - max); sum += p[i]; }
        for (int i = 0; i < k; i++) p[i] /= sum;
        // top-p
        double cum = 0; int kk = k;
        for (int i = 0; i < k; i++) { cum += p[i]; if (cum >= topP) { kk = i + 1; break; } }
        // renormalize over kept
        double s2 = 0; for (int i = 0; i < kk; i++) s2 += p[i];
        double r = rng.nextDouble() * s2;
        double a = 0;
        for (int i = 0; i < kk; i++) { a += p[i]; if (r <= a) return idx[i]; }
        return idx[kk - 1];
    }

    /** Autoregressive generation (non-greedy) from prepared prefill embeds.
     *  @return int[][] of raw frames, each 16 entries: codebook0 then 15 predicted. */
    /** Sampling configuration. Set doSample=false for deterministic argmax generation. */
    public boolean doSample = true;
    public Random rng = new Random(0L);
    // talker codebook-0 sampling
    public float cb0Temp = 0.9f, cb0TopP = 1.0f, repPenalty = 1.05f;
    // code-predictor sampling (codebooks 1-15)
    public float subTemp = 0.9f, subTopP = 1.0f;
    public int cb0TopK = 50, subTopK = 50;
    public static final int SUPPRESS_LO = 2048, CODEC_EOS = 2150; // ids in [2048,3072) except codec_eos are suppressed for codebook 0

    /** Non-greedy API. If force non-null, the codebook-0 AND the code-predictor
     *  feedback chain condition on the SAME supplied codes (no resampling). For
     *  validation, passes in the reference-generated codes so the backbone+predictor
     *  cascade can be diffed exactly; for real use it samples. */
    public java.util.List<float[]> genLogits;   // capture cb0 logits per frame (validation)
    public java.util.List<float[]> genFeedback; // capture each step's backbone-INPUT feedback (validation)
    public int[] genCb0;                        // per-frame chosen codebook-0 token
    public int[][] generate(float[][] prefill, float[][] trailing, float[] ttsPad, int maxFrames, int[][] force) {
        int n0 = prefill.length;
        int cacheLen = n0 + maxFrames + 2;
        float[][] kc = new float[LAYERS][cacheLen * (KV * HD)];
        float[][] vc = new float[LAYERS][cacheLen * (KV * HD)];
        int pos = 0;
        float[] lastHidden = null;
        for (int i = 0; i < n0; i++) lastHidden = backboneStep(prefill[i], pos++, kc, vc);

        List<int[]> frames = new ArrayList<>();
        genLogits = new ArrayList<>(); genFeedback = new ArrayList<>();
        java.util.List<Integer> cb0list = new ArrayList<>();
        java.util.List<Integer> chosenHist = new ArrayList<>();
        for (int frame = 0; frames.size() < maxFrames; frame++) {
            float[] logits = codecHead(lastHidden);
            genLogits.add(logits);
            int cb0;
            if (force != null) { cb0 = force[frame][0]; cb0list.add(argmaxCodec(logits)); }
            else {
                float[] h = logits.clone();
                // repetition penalty over previously chosen codec tokens
                for (int c : chosenHist) { if (h[c] > 0) h[c] /= repPenalty; else h[c] *= repPenalty; }
                for (int i = SUPPRESS_LO; i < VOCAB; i++) if (i != CODEC_EOS) h[i] = Float.NEGATIVE_INFINITY;
                cb0 = doSample ? sample(h, cb0Temp, cb0TopK, cb0TopP) : argmaxCodec(logits);
                chosenHist.add(cb0);
                cb0list.add(cb0);
            }
            if (cb0 == CODEC_EOS) break;
            float[] emb0 = codecEmbed(cb0);
            int[] rest = null;
            if (force != null) { rest = java.util.Arrays.copyOfRange(force[frame], 1, NCODE); }
            int[] others = codePredict(lastHidden, emb0, rest);
            int[] row = new int[NCODE]; row[0] = cb0; System.arraycopy(others, 0, row, 1, NCODE - 1);
            frames.add(row);

            // feedback is built from the forced codes when given, else from the generated row
            int[] fed = force != null ? force[frame] : row;
            float[] next = codecEmbed(fed[0]);
            for (int c = 0; c < NCODE - 1; c++) {
                float[] e = cpEmbed(c, fed[c + 1]);
                for (int i = 0; i < DIM; i++) next[i] += e[i];
            }
            // capture the exact backbone-INPUT feedback row for this step (validation)
            genFeedback.add(next.clone());
            float[] addTxt = frame < trailing.length ? trailing[frame] : ttsPad;
            for (int i = 0; i < DIM; i++) next[i] += addTxt[i];
            lastHidden = backboneStep(next, pos++, kc, vc);
        }
        genCb0 = cb0list.stream().mapToInt(Integer::intValue).toArray();
        return frames.toArray(new int[0][]);
    }

    /** One code-predictor step at position {@code pos} over CPLAYERS (KV cached),
     *  returning the final-norm hidden (caller applies per-codebook lm_head). */
    float[] cpForward(float[] in, int pos, float[][] kc, float[][] vc) {
        float[] x = in;
        int kvd = 8 * 128;
        float[] q = new float[DIM]; // cpQW is [DIM x CPDIM]: q out = 16 heads * 128
        float[] kk = new float[kvd];
        float[] vv = new float[kvd];
        for (int l = 0; l < CPLAYERS; l++) {
            float[] h = rmsNorm(x, cpAttnNorm[l]);
            QuantMatmul.matvecBf16Par(cpQW[l], DIM, CPDIM, h, q);
            QuantMatmul.matvecBf16Par(cpKW[l], kvd, CPDIM, h, kk);
            QuantMatmul.matvecBf16Par(cpVW[l], kvd, CPDIM, h, vv);
            headRmsNorm(q, HEADS, cpQn[l]);
            headRmsNorm(kk, KV, cpKn[l]);
            applyRope(q, HEADS, pos, HD / 2);
            applyRope(kk, KV, pos, HD / 2);
            System.arraycopy(kk, 0, kc[l], pos * kvd, kvd);
            System.arraycopy(vv, 0, vc[l], pos * kvd, kvd);
            float[] attn = attend(q, kc[l], vc[l], pos + 1, kvd);
            float[] proj = new float[CPDIM];
            QuantMatmul.matvecBf16Par(cpOW[l], CPDIM, DIM, attn, proj);
            for (int i = 0; i < CPDIM; i++) x[i] += proj[i];
            float[] h2 = rmsNorm(x, cpFfnNorm[l]);
            float[] gate = new float[CPFFN], up = new float[CPFFN];
            QuantMatmul.matvecBf16Par(cpGateW[l], CPFFN, CPDIM, h2, gate);
            QuantMatmul.matvecBf16Par(cpUpW[l], CPFFN, CPDIM, h2, up);
            for (int i = 0; i < CPFFN; i++) gate[i] = (float) (gate[i] / (1.0 + Math.exp(-gate[i]))) * up[i];
            float[] down = new float[CPDIM];
            QuantMatmul.matvecBf16Par(cpDownW[l], CPDIM, CPFFN, gate, down);
            for (int i = 0; i < CPDIM; i++) x[i] += down[i];
        }
        return rmsNorm(x, cpOutNorm);
    }

    /** Projection of a dim-2048 embedding or hidden into the predictor's hidden
     *  (dim 1024) via mtpProjW (2048->1024) plus mtpProjB. */
    float[] mtpProject(float[] emb2048) {
        float[] out = new float[CPDIM];
        QuantMatmul.matvecBf16Par(mtpProjW, CPDIM, DIM, emb2048, out);
        for (int i = 0; i < CPDIM; i++) out[i] += mtpProjB[i];
        return out;
    }

    /** Plain argmax over all logits (first index wins on ties). */
    static int argmaxCb0(float[] logits) {
        int best = 0; float bv = logits[0];
        for (int i = 1; i < logits.length; i++) if (logits[i] > bv) { bv = logits[i]; best = i; }
        return best;
    }
    float[] attend(float[] q, float[] k, float[] v, int kvLen, int kvd) {
        int hd = HD, groups = HEADS / KV;
        float scale = 1.0f / (float) Math.sqrt(hd);
        float[] out = new float[HEADS * hd];
        ParFor.run(HEADS, (h0, h1) -> {
            float[] sc = new float[kvLen];
            for (int h = h0; h < h1; h++) {
                int kvh = h / groups, hOff = h * hd, kvOff = kvh * hd;
                float mx = Float.NEGATIVE_INFINITY;
                for (int t = 0; t < kvLen; t++) {
                    float s = 0;
                    int kOff = t * kvd + kvOff;
                    for (int d = 0; d < hd; d++) s += q[hOff + d] * k[kOff + d];
                    sc[t] = s * scale; mx = Math.max(mx, sc[t]);
                }
                double sum = 0;
                for (int t = 0; t < kvLen; t++) { double e = Math.exp(sc[t] - mx); sc[t] = (float) e; sum += e; }
                float inv = (float) (1.0 / sum);
                for (int t = 0; t < kvLen; t++) {
                    float w = sc[t] * inv; int vOff = t * kvd + kvOff;
                    for (int d = 0; d < hd; d++) out[hOff + d] += w * v[vOff + d];
                }
            }
        });
        return out;
    }

    void applyRope(float[] x, int heads, int pos, int half) {
        for (int h = 0; h < heads; h++) {
            int off = h * HD;
            for (int i = 0; i < half; i++) {
                double ang = pos * ropeFreqs[i];
                float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
                float x1 = x[off + i], x2 = x[off + half + i];
                x[off + i] = x1 * c - x2 * s;
                x[off + half + i] = x2 * c + x1 * s;
            }
        }
    }

    static float[] rmsNormCore(float[] x, float[] w, float eps) {
        double ss = 0; for (float v : x) ss += (double) v * v;
        float inv = (float) (1.0 / Math.sqrt(ss / x.length + eps));
        float[] o = new float[x.length];
        for (int i = 0; i < x.length; i++) o[i] = x[i] * inv * w[i];
        return o;
    }

    float[] rmsNorm(float[] x, float[] w) { return rmsNormCore(x, w, EPS); }

    void headRmsNorm(float[] x, int heads, float[] w) {
        for (int h = 0; h < heads; h++) {
            int off = h * HD;
            double ss = 0;
            for (int d = 0; d < HD; d++) ss += (double) x[off + d] * x[off + d];
            float inv = (float) (1.0 / Math.sqrt(ss / HD + EPS));
            for (int d = 0; d < HD; d++) x[off + d] = x[off + d] * inv * w[d];
        }
    }

    // ---------------- loading helpers ----------------

    short[] loadBf16(String name, long elems) {
        TensorEntry t = gguf.getTensor(name);
        if (t == null) throw new IllegalArgumentException(strings[16] + name);
        int n = Math.toIntExact(elems);
        QuantMatmul.dequantRow(weightSegment, t.ggmlType(), tensorDataOffset + t.offset(), n, scratch);
        short[] out = new short[n];
        for (int i = 0; i < n; i++) out[i] = QuantMatmul.toBf16(scratch[i]);
        return out;
    }

    float[] loadF32(String name, int n) {
        TensorEntry t = gguf.getTensor(name);
        float[] out = new float[n];
        QuantMatmul.dequantRow(weightSegment, t.ggmlType(), tensorDataOffset + t.offset(), n, out);
        return out;
    }

    private static final String[] strings;
    static {
        // decode the packed string table: length-prefixed chunks XOR-ed with a rolling key
        String[] table = new String[44];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = 15;
        int pos = -1;
        outer:
        while (true) {
            int key = 115;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 99;
                            break;
                        case 1:
                            mask = 80;
                            break;
                        case 2:
                            mask = 59;
                            break;
                        case 3:
                            mask = 48;
                            break;
                        case 4:
                            mask = 92;
                            break;
                        case 5:
                            mask = 123;
                            break;
                        default:
                            mask = 75;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                if (stage == 0) {
                    table[count++] = decoded;
                    pos += chunkLength;
                    if (pos >= packedLength) {
                        strings = table;
                        debugEnabled = Boolean.getBoolean(strings[31]);
                        break outer;
                    }
                    chunkLength = packed.charAt(pos);
                } else {
                    table[count++] = decoded;
                    pos += chunkLength;
                    if (pos < packedLength) {
                        chunkLength = packed.charAt(pos);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = 16;
                    pos = -1;
                }
                key = 56;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
