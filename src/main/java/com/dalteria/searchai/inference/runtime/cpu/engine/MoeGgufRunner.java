/*
 * Runs text generation on the CPU for a memory-mapped GGUF transformer, and init() must finish
 * before generate or generateMm is called. init reads the header, maps the file, resolves
 * hyper-parameters from architecture-prefixed keys and builds the tokenizer. Each prompt slot is
 * embedded, either from the token table or from a supplied feature row, and pushed through
 * forward. forward walks every layer: RMS norm, attention over a KvCache allocated per call, then
 * a dense or routed feed-forward block, with weights read in place through QuantMatmul. The decode
 * loop then alternates optional guided masking, sampling, stop checks and streaming through
 * TextTracker, feeding each chosen token back through forward at the next position. Token texts,
 * the JSON mask and the constraint trie are built once per runner and reused by later calls.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.model.gguf.GGMLType;
import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;
import com.dalteria.searchai.inference.tokenizer.IntSequence;
import com.dalteria.searchai.inference.tokenizer.Tokenizer;
import com.dalteria.searchai.inference.tokenizer.gguf.GGUFTokenizerLoader;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Single-sequence CPU decoder for GGUF transformer models (Llama/Qwen families): grouped-query attention layers
 * with a {@link KvCache}, dense SwiGLU or mixture-of-experts feed-forward blocks (with an optional shared
 * expert), weights read in place from the memory-mapped file through {@link QuantMatmul}. Linear-attention
 * (state) layers are not supported, so every layer is an attention layer and the state sizes are zero.
 */
public final class MoeGgufRunner {
    private static final String ARCH_KEY = "general.architecture";
    private static final String EOS_KEY = "tokenizer.ggml.eos_token_id";
    /**
     * Chat-template terminators: any of these found in the vocabulary join endIds next to the
     * header's EOS id.
     */
    private static final List<String> END_TOKENS = List.of("<|im_end|>", "<|endoftext|>", "<|eot_id|>", "<|end|>", "</s>");

    final Path modelPath;
    /**
     * Volatile, and written last in init, so a thread in the unsynchronized generateMm that sees
     * true also sees every field init assigned before it.
     */
    volatile boolean initialized;
    GGUF gguf;
    MemorySegment weights;
    long dataOffset;
    Tokenizer tokenizer;
    String architecture;
    /**
     * embeddingDim and hiddenDim both come from embedding_length, and the layer loop only ever
     * uses embeddingDim.
     */
    int layerCount, embeddingDim, hiddenDim, headCount, kvHeadCount, headDim, vocabSize, contextLength, ffnDim;
    int expertCount, expertsUsed, expertFfnDim;
    /** Linear-attention state sizes; zero because such layers are not supported. */
    int stateRows, stateKeyHeads, stateValueHeads, stateHeadDim;
    boolean[] attentionLayer;
    float rmsEps, ropeBase;
    /**
     * True for every architecture except llama and names starting with mistral; it selects
     * rotate-half pairs (i, i + half) in rope instead of adjacent pairs (2i, 2i + 1).
     */
    boolean neoxRope;
    /**
     * Stays -1 when the header has no EOS id.
     */
    int eosId = -1;
    /**
     * Ids that end generation: the header EOS id plus any END_TOKENS in the vocabulary. pieces()
     * also maps these ids to null.
     */
    final Set<Integer> endIds = new HashSet<>();
    /**
     * RoPE inverse frequency per rotated pair, shared by every head and position.
     */
    private float[] invFreq;
    private String[] pieces;
    private JsonMask jsonMask;
    private Guided.TokenTrie tokenTrie;

    public MoeGgufRunner(Path modelPath) {
        this.modelPath = modelPath;
    }

    /** Reads the GGUF header, maps the file, resolves hyper-parameters and builds the tokenizer. */
    public synchronized void init() throws IOException {
        // Repeat calls return at once, and synchronized keeps two threads from reading and mapping
        // the file twice.
        if (initialized) {
            return;
        }
        gguf = GGUF.read(modelPath);
        try (FileChannel ch = FileChannel.open(modelPath, StandardOpenOption.READ)) {
            // The whole file is mapped read-only in an automatic arena, so the mapping lives as
            // long as it is reachable. Tensor reads add dataOffset to each tensor's relative
            // offset.
            weights = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), Arena.ofAuto());
        }
        dataOffset = gguf.getTensorDataOffset();
        architecture = gguf.getValue(String.class, ARCH_KEY);
        if (architecture == null) {
            throw new IOException("GGUF file has no " + ARCH_KEY + ": " + modelPath);
        }
        layerCount = required("block_count");
        embeddingDim = hiddenDim = required("embedding_length");
        headCount = required("attention.head_count");
        kvHeadCount = optional("attention.head_count_kv", headCount);
        // With no key_length, 4096 dimensions over 32 heads gives headDim 128.
        headDim = optional("attention.key_length", embeddingDim / headCount);
        contextLength = optional("context_length", 4096);
        ffnDim = optional("feed_forward_length", 0);
        expertCount = optional("expert_count", 0);
        expertsUsed = optional("expert_used_count", 0);
        // Expert width falls back to the dense width when the header gives none.
        expertFfnDim = optional("expert_feed_forward_length", ffnDim);
        rmsEps = gguf.getValueOrDefault(float.class, architecture + ".attention.layer_norm_rms_epsilon", 1e-6f);
        ropeBase = gguf.getValueOrDefault(float.class, architecture + ".rope.freq_base", 10000f);
        neoxRope = !architecture.equals("llama") && !architecture.startsWith("mistral");
        attentionLayer = new boolean[layerCount];
        Arrays.fill(attentionLayer, true);
        invFreq = new float[headDim / 2];
        for (int i = 0; i < invFreq.length; i++) {
            // invFreq[i] = base^(-2i/headDim). With base 10000 and headDim 128, i = 0 gives 1 and
            // i = 32 gives 10000^-0.5 = 0.01.
            invFreq[i] = (float) Math.pow(ropeBase, -2.0 * i / headDim);
        }
        tokenizer = GGUFTokenizerLoader.createBuilderWithBuiltins().build().fromGGUF(gguf);
        // Vocabulary size is the embedding tensor's second dimension, one row per token, not the
        // tokenizer's count.
        vocabSize = (int) tensor("token_embd.weight").shape()[1];
        Number eos = gguf.getValueOrDefault(Number.class, EOS_KEY, null);
        if (eos != null) {
            eosId = eos.intValue();
            endIds.add(eosId);
        }
        for (String end : END_TOKENS) {
            if (tokenizer.vocabulary().contains(end)) {
                endIds.add(tokenizer.vocabulary().id(end));
            }
        }
        initialized = true;
    }

    /**
     * Reads an integer under the architecture prefix, e.g. "qwen2.block_count", and throws when it
     * is absent.
     */
    private int required(String key) throws IOException {
        Number n = gguf.getValueOrDefault(Number.class, architecture + "." + key, null);
        if (n == null) {
            throw new IOException("GGUF file has no " + architecture + "." + key);
        }
        return n.intValue();
    }

    /**
     * Same lookup as required, but returns the fallback when the key is absent.
     */
    private int optional(String key, int fallback) {
        Number n = gguf.getValueOrDefault(Number.class, architecture + "." + key, null);
        return n == null ? fallback : n.intValue();
    }

    /**
     * Throws IllegalStateException for a name the file lacks. Callers probing optional tensors use
     * gguf.getTensor directly.
     */
    private TensorEntry tensor(String name) {
        TensorEntry t = gguf.getTensor(name);
        if (t == null) {
            throw new IllegalStateException("Tensor missing from " + modelPath.getFileName() + ": " + name);
        }
        return t;
    }

    /** Appends the token ids of {@code text} (special tokens included) to {@code out}. */
    public void appendTokens(String text, List<Integer> out) {
        IntSequence ids = tokenizer.encode(text);
        for (int i = 0; i < ids.length(); i++) {
            out.add(ids.intAt(i));
        }
    }

    /** Generates a continuation of a rendered prompt. */
    public Gen generate(String prompt, Sampling sp, TokenSink sink) {
        List<Integer> ids = new ArrayList<>();
        appendTokens(prompt, ids);
        int n = ids.size();
        int[] tokens = ids.stream().mapToInt(Integer::intValue).toArray();
        int[] positions = new int[n];
        Arrays.setAll(positions, i -> i);
        // A plain prompt sits at positions 0 to n-1 and has no feature rows, so with feats null no
        // slot reads a feature.
        return generateMm(tokens, null, null, positions, positions, positions, n, -1, sp, sink);
    }

    /**
     * Generates after a prompt whose {@code padToken} slots take their embeddings from successive rows of
     * {@code feats} (audio or vision features) instead of the token table; slot {@code i} sits at position
     * {@code bindPos[i]}. {@code positions3d}, {@code featStart} and {@code promptSlots} describe multi-axis
     * layouts; this decoder uses one position per slot and takes features in slot order.
     */
    public Gen generateMm(int[] promptToks, float[][] feats, int[][] positions3d, int[] bindPos, int[] featStart,
                         int[] promptSlots, int plen, int padToken, Sampling sp, TokenSink sink) {
        if (!initialized) {
            throw new IllegalStateException("Model not initialised: " + modelPath);
        }
        // maxNew is clamped to [0, contextLength - plen]. With context 4096, prompt 4000 and
        // maxTokens 256 it is 96.
        int maxNew = Math.max(0, Math.min(sp.maxTokens, contextLength - plen));
        // The prompt must leave at least one position free for generation.
        if (plen + 1 > contextLength) {
            throw new IllegalArgumentException("Prompt of " + plen + " tokens exceeds the context of " + contextLength);
        }
        // The cache has a row for every prompt slot, every new token and one spare, with
        // kvHeadCount * headDim floats per row.
        KvCache cache = KvCache.alloc(layerCount, kvHeadCount * headDim, plen + maxNew + 1);
        DecodeWorkspace ws = new DecodeWorkspace(this);
        int feature = 0;
        float[] logits = null;
        int position = 0;
        // Every prompt slot runs through all layers to fill the cache, but only the last one
        // produces logits, which seed the first sampling step.
        for (int i = 0; i < plen; i++) {
            // A pad slot takes the next unused feature row, cloned because forward adds residuals
            // into x in place. Once the rows run out, pad slots fall back to the token embedding.
            float[] x = promptToks[i] == padToken && feats != null && feature < feats.length
                    ? feats[feature++].clone() : embed(promptToks[i]);
            // Positions come from bindPos, so generated tokens count on from the last prompt
            // slot's position, not from plen.
            position = bindPos[i];
            logits = forward(x, position, cache, ws, i == plen - 1);
        }
        Sampler sampler = new Sampler(sp);
        List<Integer> generated = new ArrayList<>();
        TextTracker text = new TextTracker(sp.stops, sink);
        String finish = "length";
        // A Guide exists only when JSON mode or a constraint is asked for. The mask and trie it
        // uses are cached on the runner.
        Guide guide = sp.jsonMode || sp.constraint != null
                ? new Guide(sp.jsonMode ? jsonMask() : null, sp.constraint != null ? tokenTrie() : null, sp.constraint)
                : null;
        // With an empty prompt, logits stay null and nothing is generated.
        for (int step = 0; step < maxNew && logits != null; step++) {
            if (guide != null) {
                logits = guide.mask(logits);
                // Every token was rejected, so generation ends as a stop instead of sampling from
                // all negative infinity.
                if (logits == null) {
                    finish = "stop";
                    break;
                }
            }
            // End ids are banned while under minTokens or with ignoreEos, so the sampler cannot
            // pick them there. Otherwise nothing is banned.
            int token = sampler.sample(logits, generated, step < sp.minTokens || sp.ignoreEos ? endIds : Set.of());
            // An end or stop token ends the run without joining generated or the text.
            if (!sp.ignoreEos && step >= sp.minTokens && (endIds.contains(token)
                    || sp.stopTokenIds != null && sp.stopTokenIds.contains(token))) {
                finish = "stop";
                break;
            }
            generated.add(token);
            boolean complete = guide != null && guide.accept(token);
            // The whole generated sequence is decoded again each step, so characters that span
            // several tokens come out whole. TextTracker works out what is new.
            if (text.update(tokenizer.decode(IntSequence.of(generated.stream().mapToInt(Integer::intValue).toArray())))) {
                finish = "stop";
                break;
            }
            // The completion check comes after the text update, so the closing piece is still
            // streamed.
            if (complete) {
                finish = "stop";
                break;
            }
            // Each new token sits one past the previous position.
            position++;
            logits = forward(embed(token), position, cache, ws, true);
        }
        // finish() flushes any text still held back for stop matching.
        return new Gen(text.finish(), plen, generated.size(), finish);
    }

    /** The text of every token id (null for end tokens and undecodable ids), built on first use. */
    private synchronized String[] pieces() {
        if (pieces == null) {
            String[] all = new String[vocabSize];
            for (int id = 0; id < vocabSize; id++) {
                try {
                    // Each id is decoded alone. End ids stay null, and an id whose decode throws
                    // is null too instead of failing the whole table.
                    all[id] = endIds.contains(id) ? null : tokenizer.decode(IntSequence.of(id));
                } catch (RuntimeException e) {
                    all[id] = null;
                }
            }
            pieces = all;
        }
        return pieces;
    }

    /** The JSON token mask over this model's vocabulary, built on first use. */
    private synchronized JsonMask jsonMask() {
        if (jsonMask == null) {
            jsonMask = new JsonMask(pieces());
        }
        return jsonMask;
    }

    /** The token trie that applies a {@link Guided.Constraint} over this model's vocabulary, built on first use. */
    private synchronized Guided.TokenTrie tokenTrie() {
        if (tokenTrie == null) {
            tokenTrie = new Guided.TokenTrie(pieces());
        }
        return tokenTrie;
    }

    /**
     * True when any entry is not negative infinity; NaN counts as finite here.
     */
    private static boolean anyFinite(float[] v) {
        for (float f : v) if (f != Float.NEGATIVE_INFINITY) return true;
        return false;
    }

    /**
     * Guided decoding of one generation: the JSON grammar of {@code jsonMode} and the caller's
     * {@link Guided.Constraint}, each given its mask (null when not asked for) and advanced over the chosen tokens.
     */
    static final class Guide {
        private final JsonMask json;
        /**
         * JSON grammar state, advanced across the steps of one generation.
         */
        private final JsonGrammar.St grammar = new JsonGrammar.St();
        private final Guided.TokenTrie trie;
        private final Guided.Constraint constraint;
        /**
         * Opaque constraint state. accept replaces it with an advanced copy and never changes it
         * in place.
         */
        private Object state;

        Guide(JsonMask json, Guided.TokenTrie trie, Guided.Constraint constraint) {
            this.json = json;
            this.trie = trie;
            this.constraint = constraint;
            this.state = constraint != null ? constraint.start() : null;
        }

        /** A copy of {@code logits} where every token a guide rejects is negative infinity; null when none is left. */
        float[] mask(float[] logits) {
            // Works on a clone so the caller's logits stay intact. Both masks apply in turn, so a
            // token survives only if neither sets it to negative infinity.
            float[] masked = logits.clone();
            if (json != null) json.mask(masked, grammar);
            if (constraint != null) trie.mask(masked, constraint, state);
            return anyFinite(masked) ? masked : null;
        }

        /** Feeds the text of the chosen token to each guide; true when the JSON document is complete. */
        boolean accept(int token) {
            // The grammar moves only when it accepts the whole piece. Otherwise the JSON state
            // stays as it was.
            if (json != null && JsonGrammar.accepts(grammar, json.pieces[token])) {
                String piece = json.pieces[token];
                for (int i = 0; i < piece.length(); i++) JsonGrammar.advance(grammar, piece.charAt(i));
            }
            // A null piece, an end or undecodable id, leaves the constraint state unchanged.
            String piece = constraint != null ? trie.pieces[token] : null;
            if (piece != null) {
                // The state advances on a copy that is then swapped in.
                Object next = constraint.copy(state);
                for (int i = 0; i < piece.length(); i++) constraint.advance(next, piece.charAt(i));
                state = next;
            }
            return json != null && JsonGrammar.complete(grammar);
        }
    }

    private float[] embed(int token) {
        TensorEntry t = tensor("token_embd.weight");
        float[] x = new float[embeddingDim];
        // Row token starts at token * rowBytes within the embedding table. It is dequantised into
        // a fresh array the caller owns and may change.
        QuantMatmul.dequantRow(weights, t.ggmlType(), dataOffset + t.offset() + rowBytes(t.ggmlType(), embeddingDim) * token,
                embeddingDim, x);
        return x;
    }

    /**
     * Bytes in one quantised row: blocks per row times bytes per block. Width 4096 with 32-value
     * blocks of 18 bytes gives 128 * 18 = 2304. in must be a multiple of the block size.
     */
    private static long rowBytes(GGMLType type, int in) {
        return (long) (in / type.getBlockSize()) * type.getTypeSize();
    }

    /** Runs one position through every layer; returns logits when {@code wantLogits}. */
    private float[] forward(float[] x, int pos, KvCache cache, DecodeWorkspace ws, boolean wantLogits) {
        int kvDim = kvHeadCount * headDim;
        for (int l = 0; l < layerCount; l++) {
            String p = "blk." + l + ".";
            // Pre-norm into xb, then the q, k and v projections. Biases and per-head norms apply
            // only when their tensors exist.
            rmsNorm(ws.xb, x, vector(p + "attn_norm.weight", embeddingDim));
            matvec(p + "attn_q.weight", ws.q, ws.xb, headCount * headDim, embeddingDim);
            matvec(p + "attn_k.weight", ws.k, ws.xb, kvDim, embeddingDim);
            matvec(p + "attn_v.weight", ws.v, ws.xb, kvDim, embeddingDim);
            addBias(p + "attn_q.bias", ws.q);
            addBias(p + "attn_k.bias", ws.k);
            addBias(p + "attn_v.bias", ws.v);
            headNorm(p + "attn_q_norm.weight", ws.q, headCount);
            headNorm(p + "attn_k_norm.weight", ws.k, kvHeadCount);
            // RoPE comes after the head norms and before caching, so each cached key is already
            // rotated for its own position.
            rope(ws.q, headCount, pos);
            rope(ws.k, kvHeadCount, pos);
            // The current row must be stored first, because attention reads keys and values for
            // positions 0..pos inclusive from the cache.
            cache.storeRow(l, pos, ws.k, ws.v);
            attention(l, pos, cache, ws);
            matvec(p + "attn_output.weight", ws.xb2, ws.att, embeddingDim, headCount * headDim);
            // Residual add: the attention output goes into x in place.
            for (int i = 0; i < embeddingDim; i++) x[i] += ws.xb2[i];

            rmsNorm(ws.xb, x, vector(p + "ffn_norm.weight", embeddingDim));
            // A router tensor marks a mixture-of-experts layer. Other layers use dense SwiGLU of
            // width ffnDim.
            if (gguf.getTensor(p + "ffn_gate_inp.weight") != null) {
                moe(p, ws);
            } else {
                swiglu(p + "ffn_gate.weight", p + "ffn_up.weight", p + "ffn_down.weight", 0, ffnDim, ws.xb, ws.xb2, ws);
            }
            for (int i = 0; i < embeddingDim; i++) x[i] += ws.xb2[i];
        }
        // Prompt slots other than the last skip the final norm and the vocabulary-sized
        // projection.
        if (!wantLogits) {
            return null;
        }
        rmsNorm(ws.xb, x, vector("output_norm.weight", embeddingDim));
        float[] logits = new float[vocabSize];
        // Uses the tied embedding table when the file has no separate output matrix.
        matvec(gguf.getTensor("output.weight") != null ? "output.weight" : "token_embd.weight", logits, ws.xb, vocabSize, embeddingDim);
        return logits;
    }

    private void attention(int layer, int pos, KvCache cache, DecodeWorkspace ws) {
        // Grouped-query sharing: query head h reads KV head h / group. With 32 query heads and 8
        // KV heads, group is 4 and heads 0-3 share KV head 0.
        int group = headCount / kvHeadCount;
        float scale = (float) (1.0 / Math.sqrt(headDim));
        // One score per cached position 0..pos, reused for each head in turn.
        float[] scores = ws.scores(pos + 1);
        // ws.att accumulates with +=, so it is cleared first.
        Arrays.fill(ws.att, 0f);
        for (int h = 0; h < headCount; h++) {
            int kvOff = (h / group) * headDim;
            float max = Float.NEGATIVE_INFINITY;
            for (int t = 0; t <= pos; t++) {
                cache.readKeys(layer, t, kvOff, headDim, ws.row);
                float s = 0f;
                for (int d = 0; d < headDim; d++) s += ws.q[h * headDim + d] * ws.row[d];
                scores[t] = s * scale;
                max = Math.max(max, scores[t]);
            }
            float sum = 0f;
            for (int t = 0; t <= pos; t++) {
                // Subtracting the max before exp keeps it from overflowing. The weights are
                // divided by sum in the next loop.
                scores[t] = (float) Math.exp(scores[t] - max);
                sum += scores[t];
            }
            for (int t = 0; t <= pos; t++) {
                cache.readValues(layer, t, kvOff, headDim, ws.row);
                float w = scores[t] / sum;
                for (int d = 0; d < headDim; d++) ws.att[h * headDim + d] += w * ws.row[d];
            }
        }
    }

    /** Routed experts (softmax over the router, top-k renormalised) plus the optional shared expert. */
    private void moe(String p, DecodeWorkspace ws) {
        float[] router = new float[expertCount];
        matvec(p + "ffn_gate_inp.weight", router, ws.xb, expertCount, embeddingDim);
        // Softmax over every expert, then the top expertsUsed are renormalised by their own sum.
        // With probabilities 0.5, 0.3 and 0.2 and two experts used, the weights are 0.625 and
        // 0.375.
        softmax(router);
        Integer[] order = new Integer[expertCount];
        Arrays.setAll(order, i -> i);
        // Expert indices sorted by descending router probability.
        Arrays.sort(order, (a, b) -> Float.compare(router[b], router[a]));
        float total = 0f;
        for (int k = 0; k < expertsUsed; k++) total += router[order[k]];
        float[] acc = new float[embeddingDim];
        for (int k = 0; k < expertsUsed; k++) {
            int e = order[k];
            // swiglu overwrites ws.xb2 for each expert, so each weighted output is added into acc.
            swiglu(p + "ffn_gate_exps.weight", p + "ffn_up_exps.weight", p + "ffn_down_exps.weight", e, expertFfnDim, ws.xb, ws.xb2, ws);
            float w = router[e] / total;
            for (int i = 0; i < embeddingDim; i++) acc[i] += w * ws.xb2[i];
        }
        if (gguf.getTensor(p + "ffn_up_shexp.weight") != null) {
            // The shared expert's width is the up tensor's second dimension.
            int sharedDim = (int) tensor(p + "ffn_up_shexp.weight").shape()[1];
            swiglu(p + "ffn_gate_shexp.weight", p + "ffn_up_shexp.weight", p + "ffn_down_shexp.weight", 0, sharedDim, ws.xb, ws.xb2, ws);
            float gate = 1f;
            if (gguf.getTensor(p + "ffn_gate_inp_shexp.weight") != null) {
                float[] g = new float[1];
                matvec(p + "ffn_gate_inp_shexp.weight", g, ws.xb, 1, embeddingDim);
                // Sigmoid gate on one router logit. Without a gate tensor the shared expert adds
                // at full weight.
                gate = (float) (1 / (1 + Math.exp(-g[0])));
            }
            for (int i = 0; i < embeddingDim; i++) acc[i] += gate * ws.xb2[i];
        }
        // The result goes back in ws.xb2, the same place the dense path leaves it for forward's
        // residual add.
        System.arraycopy(acc, 0, ws.xb2, 0, embeddingDim);
    }

    /** out = down(silu(gate x) * up x) for expert {@code expert} (0 for dense tensors). */
    private void swiglu(String gate, String up, String down, int expert, int dim, float[] x, float[] out, DecodeWorkspace ws) {
        float[] g = ws.hidden(dim, 0);
        float[] u = ws.hidden(dim, 1);
        matvecSlice(gate, expert, g, x, dim, embeddingDim);
        matvecSlice(up, expert, u, x, dim, embeddingDim);
        // silu(g) * u, where silu(g) = g / (1 + e^-g): g = 0 gives 0 and g = 2 gives about 1.76.
        // The result is stored in g, which then feeds the down projection.
        for (int i = 0; i < dim; i++) g[i] = g[i] / (1f + (float) Math.exp(-g[i])) * u[i];
        matvecSlice(down, expert, out, g, embeddingDim, dim);
    }

    private void matvec(String name, float[] y, float[] x, int out, int in) {
        matvecSlice(name, 0, y, x, out, in);
    }

    /** y = W x, where W is the {@code slice}-th [out x in] matrix of the tensor. */
    private void matvecSlice(String name, int slice, float[] y, float[] x, int out, int in) {
        TensorEntry t = tensor(name);
        // Slices lie back to back, each out rows of rowBytes. Slice 3 of [512 x 2048] matrices
        // starts 3 * 512 rows into the tensor.
        long base = dataOffset + t.offset() + (long) slice * out * rowBytes(t.ggmlType(), in);
        QuantMatmul.matvecPar(weights, t.ggmlType(), base, out, in, x, y);
    }

    /**
     * Dequantises the first n values of a tensor into a new array.
     */
    private float[] vector(String name, int n) {
        TensorEntry t = tensor(name);
        float[] v = new float[n];
        QuantMatmul.dequantRow(weights, t.ggmlType(), dataOffset + t.offset(), n, v);
        return v;
    }

    private void addBias(String name, float[] y) {
        if (gguf.getTensor(name) != null) {
            float[] b = vector(name, y.length);
            for (int i = 0; i < y.length; i++) y[i] += b[i];
        }
    }

    /** Per-head RMS norm (Qwen3 q/k norms), when the tensor exists. */
    private void headNorm(String name, float[] v, int heads) {
        if (gguf.getTensor(name) == null) {
            return;
        }
        // The same weight vector normalises each head's headDim slice separately.
        float[] w = vector(name, headDim);
        float[] head = new float[headDim];
        for (int h = 0; h < heads; h++) {
            System.arraycopy(v, h * headDim, head, 0, headDim);
            rmsNorm(head, head, w);
            System.arraycopy(head, 0, v, h * headDim, headDim);
        }
    }

    /**
     * out = x * w / sqrt(mean(x^2) + eps), with the length taken from w. out may be x itself,
     * since each element is read before it is written. x = [3, 4] with w = 1 gives about [0.85,
     * 1.13].
     */
    private void rmsNorm(float[] out, float[] x, float[] w) {
        int n = w.length;
        double ss = 0;
        for (int i = 0; i < n; i++) ss += x[i] * x[i];
        float inv = (float) (1.0 / Math.sqrt(ss / n + rmsEps));
        for (int i = 0; i < n; i++) out[i] = x[i] * inv * w[i];
    }

    private void rope(float[] v, int heads, int pos) {
        int half = headDim / 2;
        for (int h = 0; h < heads; h++) {
            int o = h * headDim;
            for (int i = 0; i < half; i++) {
                // Rotation angle for pair i is pos * invFreq[i]. Position 0 leaves the vector
                // unchanged.
                float angle = pos * invFreq[i];
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                int a = neoxRope ? o + i : o + 2 * i;
                int b = neoxRope ? o + i + half : o + 2 * i + 1;
                float x0 = v[a], x1 = v[b];
                v[a] = x0 * cos - x1 * sin;
                v[b] = x0 * sin + x1 * cos;
            }
        }
    }

    /**
     * In place, with max subtraction before exp so large logits do not overflow.
     */
    static void softmax(float[] v) {
        float max = Float.NEGATIVE_INFINITY;
        for (float f : v) max = Math.max(max, f);
        float sum = 0f;
        for (int i = 0; i < v.length; i++) {
            v[i] = (float) Math.exp(v[i] - max);
            sum += v[i];
        }
        for (int i = 0; i < v.length; i++) v[i] /= sum;
    }

    /** Token choice from logits: bias, penalties, temperature, top-k, top-p and min-p, or greedy at temperature 0. */
    static final class Sampler {
        private final Sampling sp;
        private final Random random;

        Sampler(Sampling sp) {
            this.sp = sp;
            // A seed makes sampling repeatable for the same logits and parameters.
            this.random = sp.seed != null ? new Random(sp.seed) : new Random();
        }

        int sample(float[] logits, List<Integer> history, Set<Integer> banned) {
            float[] l = logits.clone();
            if (sp.logitBias != null) {
                for (Map.Entry<Integer, Double> e : sp.logitBias.entrySet()) {
                    // Bias entries with out-of-range ids are ignored.
                    if (e.getKey() >= 0 && e.getKey() < l.length) l[e.getKey()] += e.getValue().floatValue();
                }
            }
            Map<Integer, Integer> counts = new java.util.HashMap<>();
            // Occurrences of each id in the tokens generated so far.
            for (int id : history) counts.merge(id, 1, Integer::sum);
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                int id = e.getKey();
                if (sp.repetitionPenalty != 1.0) {
                    // Pushes seen logits down: positive ones are divided, negative ones
                    // multiplied. Penalty 1.2 turns 2.4 into 2.0 and -1 into -1.2.
                    l[id] = l[id] > 0 ? (float) (l[id] / sp.repetitionPenalty) : (float) (l[id] * sp.repetitionPenalty);
                }
                // Frequency scales with the count and presence is flat. Count 3 with frequency 0.5
                // and presence 0.2 subtracts 1.7.
                l[id] -= (float) (sp.frequencyPenalty * e.getValue() + sp.presencePenalty);
            }
            // Bans apply after bias and penalties, so they always end at negative infinity.
            for (int id : banned) {
                if (id >= 0 && id < l.length) l[id] = Float.NEGATIVE_INFINITY;
            }
            if (sp.temperature <= 0) {
                int best = 0;
                // Greedy choice: on ties the lowest id wins.
                for (int i = 1; i < l.length; i++) if (l[i] > l[best]) best = i;
                return best;
            }
            // Temperature scales before softmax turns the logits into probabilities.
            for (int i = 0; i < l.length; i++) l[i] /= (float) sp.temperature;
            softmax(l);
            Integer[] order = new Integer[l.length];
            Arrays.setAll(order, i -> i);
            Arrays.sort(order, (a, b) -> Float.compare(l[b], l[a]));
            int keep = sp.topK > 0 ? Math.min(sp.topK, l.length) : l.length;
            float top = l[order[0]];
            double cumulative = 0;
            int n = 0;
            // Always keeps the top token. It then stops once the kept mass reaches topP or a token
            // falls below minP times the top probability, never past topK. With 0.5, 0.3, 0.2 and
            // topP 0.7, it keeps 0.5 and 0.3 and stops with n = 2.
            while (n < keep) {
                float p = l[order[n]];
                if (n > 0 && (cumulative >= sp.topP || p < sp.minP * top)) break;
                cumulative += p;
                n++;
            }
            // Draws within the kept mass, so nothing needs renormalising. The final return covers
            // floating-point leftovers.
            double r = random.nextDouble() * cumulative;
            for (int i = 0; i < n; i++) {
                r -= l[order[i]];
                if (r <= 0) return order[i];
            }
            return order[n - 1];
        }
    }

    /** Tracks decoded text, streams the part that can no longer become a stop string, and detects stops. */
    static final class TextTracker {
        private final List<String> stops;
        private final TokenSink sink;
        private final int holdBack;
        private String text = "";
        private int emitted;

        TextTracker(List<String> stops, TokenSink sink) {
            this.stops = stops == null ? List.of() : stops.stream().filter(s -> s != null && !s.isEmpty()).toList();
            this.sink = sink;
            // Longest stop length minus 1, or 0 with no stops: the trailing characters that could
            // still begin a stop. Stops "END" and "\n\n" give 2.
            this.holdBack = this.stops.stream().mapToInt(String::length).max().orElse(1) - 1;
        }

        /** Takes the full decoded text so far; true when a stop string was reached. */
        boolean update(String decoded) {
            text = decoded;
            for (String stop : stops) {
                // The search starts stop.length() before the emitted boundary, so a stop spanning
                // streamed and held text is still found. The text is then cut where the stop
                // begins.
                int at = text.indexOf(stop, Math.max(0, emitted - stop.length()));
                if (at >= 0) {
                    text = text.substring(0, at);
                    return true;
                }
            }
            // An incomplete UTF-8 sequence decodes to U+FFFD: wait for the rest of it.
            int safe = text.length() - holdBack;
            while (safe > emitted && text.charAt(safe - 1) == '\uFFFD') safe--;
            emit(safe);
            return false;
        }

        /**
         * Streams whatever is still held back and returns the final text.
         */
        String finish() {
            emit(text.length());
            return text;
        }

        private void emit(int upTo) {
            if (upTo > emitted && sink != null) {
                sink.accept(text.substring(emitted, upTo));
            }
            // emitted never moves backwards.
            emitted = Math.max(emitted, upTo);
        }
    }

    /** Decoding parameters. */
    public static final class Sampling {
        /**
         * Defaults give greedy decoding with no top-k, top-p, min-p or penalty effect.
         */
        public int maxTokens = 256;
        public double temperature = 0.0;
        public double topP = 1.0;
        public double minP = 0.0;
        public int topK = 0;
        public double repetitionPenalty = 1.0;
        public double frequencyPenalty = 0.0;
        public double presencePenalty = 0.0;
        public Long seed = null;
        public int minTokens = 0;
        public boolean ignoreEos = false;
        public List<String> stops = null;
        public Set<Integer> stopTokenIds = null;
        public Map<Integer, Double> logitBias = null;
        public boolean jsonMode = false;
        public Guided.Constraint constraint = null;

        public static Sampling greedy(int maxTokens) { Sampling s = new Sampling(); s.maxTokens = maxTokens; return s; }
    }

    /** Receives generated text pieces as they become final. */
    public interface TokenSink { void accept(String piece); }

    /**
     * generateMm sets finish to "stop" or "length". promptTokens is the slot count plen and
     * genTokens excludes any end or stop token.
     */
    public record Gen(String text, int promptTokens, int genTokens, String finish) {
        private static final String defaultFinish;

        static {
    		char[] chars = "".toCharArray();
    		int initial = 108;
    		for(int i = 0; i < chars.length; i++){
    			int mask = 0;
    			switch(i % 7){
    			case 0:
    				mask = 98;
    				break;
    			case 1:
    				mask = 95;
    				break;
    			case 2:
    				mask = 51;
    				break;
    			case 3:
    				mask = 86;
    				break;
    			case 4:
    				mask = 44;
    				break;
    			case 5:
    				mask = 121;
    				break;
    			case 6:
    				mask = 32;
    				break;
    			}
    			chars[i] = (char) (chars[i] ^ (initial ^ mask));
    		}
    		defaultFinish = new String(chars).intern();
    	}

        public Gen(String text, int promptTokens, int genTokens) { this(text, promptTokens, genTokens, defaultFinish); }
    }
}
