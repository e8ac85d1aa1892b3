/*
 * Adapts the shared static model state in CudaVlm to the BatchBackend contract: turns prompts into
 * token ids, fills a slot's key/value blocks during prefill, and runs batched decode steps. Decode
 * results come back as raw logits, penalized argmax ids, top-K lists, or a verified run of
 * speculative draft tokens. Every method that touches the GPU holds CudaVlm.lock, because all of
 * them reuse the same device buffers (tokensDev, slotsDev, positionsDev, logitsDev) and globals
 * such as attendLength and decodeMode. Prefill builds and uploads the per-slot block table, which
 * later decode calls on that slot read through the device.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.runtime.batch.BatchBackend;
import com.dalteria.searchai.inference.tokenizer.IntSequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CudaBatchBackend implements BatchBackend {

    /**
     * Holds the 22 strings built by the static block below; they serve as kernel names, projection
     * variants, chat role text and debug labels.
     */
    private static final String[] STRINGS;

    // decodes the string table from two packed blocks
    static {
        // Each part's length is read from the character after the previous part, so a block is
        // walked as length, text, length, text. After the first block ends, the loop switches to
        // the second block with another key and stops when that one ends.
        String[] decoded = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\t';
        int pos = -1;
        int key = 62;
        while (true) {
            // pos starts at -1 and ++pos steps over the length character, so the substring is
            // exactly the part's text.
            char[] chars = packed.substring(++pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 70;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 98;
                        break;
                }
                // The mask cycles every seven characters and is combined with the current block's
                // key, so a part decodes correctly only with its block's key.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning makes equal decoded names share one instance.
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            if (key == 36) break;
            packed = "";
            packedLength = "".length();
            partLength = '\n';
            pos = -1;
            key = 36;
        }
        STRINGS = decoded;
    }

    @Override
    public int vocab() { return CudaVlm.vocabSize; }

    @Override
    public int eos() { return CudaVlm.eosToken; }

    @Override
    public int maxSeqs() { return CudaVlm.maxSeqs; }

    /**
     * Each block holds 16 token positions, so with 64 blocks per sequence a slot holds at most
     * 1024 tokens.
     */
    @Override
    public int maxSeqLen() { return CudaVlm.blocksPerSeq * 16; }

    @Override
    public String decodeToken(int id) {
        // The id is wrapped as a one-element sequence, so the tokenizer decodes it on its own,
        // without neighbouring context.
        return CudaVlm.tokenizer.decode(IntSequence.of(id));
    }

    @Override
    public int[] encode(String prompt, boolean chat) {
        // A preset id array replaces the whole chat prompt, and the given prompt text is ignored.
        // The array is returned as is, so callers share it.
        int[] preset = CudaVlm.presetPromptIds.get();
        if (chat && preset != null) return preset;

        List<Integer> out = new ArrayList<>();
        if (chat) {
            String system = CudaVlm.systemPrompt.get();
            // The system turn is emitted only for non-blank text; otherwise the prompt starts
            // directly with the user turn.
            if (system != null && !system.isBlank()) {
                CudaVlm.appendToken(CudaVlm.turnStart, out);
                CudaVlm.appendText(STRINGS[18], out);
                CudaVlm.appendText(system, out);
                CudaVlm.appendToken(CudaVlm.turnEnd, out);
                CudaVlm.appendText("\n", out);
            }

            CudaVlm.appendToken(CudaVlm.turnStart, out);
            CudaVlm.appendText(STRINGS[7], out);
            CudaVlm.appendText(prompt, out);
            CudaVlm.appendToken(CudaVlm.turnEnd, out);
            CudaVlm.appendText("\n", out);

            CudaVlm.appendToken(CudaVlm.turnStart, out);
            CudaVlm.appendText(STRINGS[16], out);
            // The assistant turn is left open so generation continues it; finishPrompt adds
            // whatever follows the role text.
            CudaVlm.finishPrompt(out);
        } else {
            // Non-chat input gets no turn markers at all, only the tokenized text.
            CudaVlm.appendText(prompt, out);
        }

        // Copied out of the boxed list because the interface returns a primitive array.
        int[] ids = new int[out.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = out.get(i);
        return ids;
    }

    @Override
    public float[] prefill(int slot, int[] ids) {
        synchronized (CudaVlm.lock) {
            CudaVlm.decodeMode = 0;
            int T = ids.length;
            // Only whole blocks count for caching: T = 50 gives nb = 3, and the last 2 tokens are
            // never cached.
            int nb = T / 16;
            float[] last = null;

            // Clears the slot's previous per-sequence state before the new sequence is written.
            CudaVlm.resetSlot(slot);

            // mappedBlocks is the number of leading logical blocks redirected into the prefix
            // cache region, and start is the first position that must actually be computed.
            int mappedBlocks = -1;
            int start = 0;
            int publishEntry = -1;
            int cacheBase = 0;
            CudaVlm.directBlockBase = -1;
            if (CudaVlm.prefixCacheEnabled) {
                int prefix = -1;
                int best = 0;
                for (int e = 0; e < CudaVlm.prefixCacheEntries; e++) {
                    int[] bs = CudaVlm.prefixCacheTokens[e];
                    if (bs == null) continue;
                    // The cap of T - 1 always leaves at least one token to compute, so logits
                    // exist for the last position. With a 4-block entry and T = 64 fully matching,
                    // r stops at 63, pb is 3, and positions 48..63 are recomputed.
                    int cap = Math.min(CudaVlm.prefixCacheBlocks[e] * 16, T - 1);
                    int r = 0;
                    while (r < cap && ids[r] == bs[r]) r++;
                    // Partial blocks are dropped, because a shared block cannot be half reused.
                    int pb = r / 16;
                    // The comparison is strict, so among equal matches the lowest entry index
                    // wins, and a best of 0 means nothing is reused.
                    if (pb > best) { best = pb; prefix = e; }
                }
                if (prefix >= 0) {
                    // reuse the cached blocks of the longest matching prefix
                    mappedBlocks = best;
                    start = best * 16;
                    cacheBase = prefix * CudaVlm.prefixCacheEntryBlocks;
                    // A reused entry gets a fresh clock value, so it is the last one chosen for
                    // eviction.
                    CudaVlm.prefixCacheLastUse[prefix] = ++CudaVlm.prefixCacheClock;
                } else if (T >= 32 && nb <= CudaVlm.prefixCacheEntryBlocks) {
                    // prefill straight into a free entry, or else the least recently used one
                    publishEntry = 0;
                    // The first empty entry is taken at once; if there is none, the loop keeps the
                    // entry with the smallest last-use value.
                    for (int e = 0; e < CudaVlm.prefixCacheEntries; e++) {
                        if (CudaVlm.prefixCacheTokens[e] == null) { publishEntry = e; break; }
                        if (CudaVlm.prefixCacheLastUse[e] < CudaVlm.prefixCacheLastUse[publishEntry]) publishEntry = e;
                    }
                    cacheBase = publishEntry * CudaVlm.prefixCacheEntryBlocks;
                    // All nb whole blocks of this prompt are written straight into the chosen
                    // entry's region, so publishing later needs no copy.
                    mappedBlocks = nb;
                } else {
                    // Prompts shorter than two blocks, or too long for one entry, bypass the cache
                    // and use only the slot's own blocks.
                    CudaVlm.directBlockBase = slot * CudaVlm.blocksPerSeq;
                }
            } else {
                CudaVlm.directBlockBase = slot * CudaVlm.blocksPerSeq;
            }
            if (CudaVlm.debug) {
                System.err.println(STRINGS[12] + slot + STRINGS[5] + T + STRINGS[11] + nb + STRINGS[20] + mappedBlocks
                        + STRINGS[10] + start + STRINGS[13] + publishEntry + STRINGS[17] + cacheBase + STRINGS[0]
                        + CudaVlm.directBlockBase);
            }
            // Logical block b of the slot maps either into the cache region or to its own physical
            // block. Example: slot 2, 64 blocks per slot, mappedBlocks 3, cacheBase 128: blocks
            // 0..2 map to prefixCacheBlockBase+128..130, and block 3 maps to 131.
            for (int b = 0; b < CudaVlm.blocksPerSeq; b++)
                CudaVlm.blockTable[slot * CudaVlm.blocksPerSeq + b]
                    = (mappedBlocks > 0 && b < mappedBlocks) ? CudaVlm.prefixCacheBlockBase + cacheBase + b
                                     : slot * CudaVlm.blocksPerSeq + b;
            CudaVlm.upload(CudaVlm.blockTableDev, CudaVlm.blockTable);

            // Positions before start are not fed to forward, so a reused prefix is read from the
            // cache blocks rather than recomputed. Work runs in chunks of at most 1024 tokens: T =
            // 2500 from 0 gives chunks of 1024, 1024 and 452.
            for (int p0 = start; p0 < T; p0 += 1024) {
                int B = Math.min(1024, T - p0);
                int[] t = new int[B], s = new int[B], p = new int[B];
                for (int i = 0; i < B; i++) { t[i] = ids[p0 + i]; s[i] = slot; p[i] = p0 + i; }
                CudaVlm.chunkStart = p0;
                CudaVlm.upload(CudaVlm.tokensDev, t);
                CudaVlm.upload(CudaVlm.slotsDev, s);
                CudaVlm.upload(CudaVlm.positionsDev, p);
                // Each chunk attends over every earlier position plus itself, hence p0 + B rather
                // than B.
                CudaVlm.attendLength = p0 + B;
                CudaVlm.forward(B);
                // Only the final chunk's last row is kept; its logits predict the first generated
                // token. With T = 0 the loop never runs and null is returned.
                if (p0 + B >= T) last = CudaVlm.logitsRow(B - 1);
            }

            // The check applies only when cache blocks were read or written during this prefill.
            if ((mappedBlocks > 0 || publishEntry >= 0) && last != null) {
                int first = CudaVlm.argmax(last);
                // 151643 counts as an end token as well
                if (first == CudaVlm.eosToken || first == 151643) {
                    // an immediate end token: prefill again into the slot's own blocks, without the cache
                    if (CudaVlm.debug) System.err.println(STRINGS[21]);
                    // Clearing publishEntry keeps this prompt out of the cache.
                    publishEntry = -1;
                    CudaVlm.directBlockBase = slot * CudaVlm.blocksPerSeq;
                    last = null;
                    for (int b = 0; b < CudaVlm.blocksPerSeq; b++)
                        CudaVlm.blockTable[slot * CudaVlm.blocksPerSeq + b] = slot * CudaVlm.blocksPerSeq + b;
                    CudaVlm.upload(CudaVlm.blockTableDev, CudaVlm.blockTable);

                    // The rerun starts at position 0, because the slot's own blocks hold none of
                    // the reused prefix.
                    for (int p0 = 0; p0 < T; p0 += 1024) {
                        int B = Math.min(1024, T - p0);
                        int[] t = new int[B], s = new int[B], p = new int[B];
                        for (int i = 0; i < B; i++) { t[i] = ids[p0 + i]; s[i] = slot; p[i] = p0 + i; }
                        CudaVlm.chunkStart = p0;
                        CudaVlm.upload(CudaVlm.tokensDev, t);
                        CudaVlm.upload(CudaVlm.slotsDev, s);
                        CudaVlm.upload(CudaVlm.positionsDev, p);
                        CudaVlm.attendLength = p0 + B;
                        CudaVlm.forward(B);
                        if (p0 + B >= T) last = CudaVlm.logitsRow(B - 1);
                    }
                }
            }

            // Later decode calls must not inherit a direct base from this prefill.
            CudaVlm.directBlockBase = -1;
            if (publishEntry >= 0) {
                // Only whole blocks are recorded: with T = 50 the entry stores 48 tokens and 3
                // blocks. This keeps each token array at least as long as the match cap used in
                // the search above.
                CudaVlm.prefixCacheTokens[publishEntry] = Arrays.copyOf(ids, nb * 16);
                CudaVlm.prefixCacheBlocks[publishEntry] = nb;
                CudaVlm.prefixCacheLastUse[publishEntry] = ++CudaVlm.prefixCacheClock;
            }
            return last;
        }
    }

    @Override
    public float[] decode(int[] slots, int[] tokens, int[] positions) {
        synchronized (CudaVlm.lock) {
            CudaVlm.decodeMode = 1;
            int B = slots.length;
            int maxLen = 0;
            // attendLength covers the furthest sequence in the batch: positions {7, 12} give 13.
            for (int i = 0; i < B; i++) maxLen = Math.max(maxLen, positions[i] + 1);
            CudaVlm.upload(CudaVlm.tokensDev, tokens);
            CudaVlm.upload(CudaVlm.slotsDev, slots);
            CudaVlm.upload(CudaVlm.positionsDev, positions);
            CudaVlm.attendLength = maxLen;

            // The graph path is taken only for a single sequence; larger batches use the regular
            // forward.
            if (CudaVlm.graphEnabled && B == 1) CudaVlm.forwardGraph();
            else CudaVlm.forward(B);
            // Returns one vocabulary-sized row of logits per batch entry.
            return CudaVlm.logits(B);
        }
    }

    @Override
    public int[] decodeArgmax(int[] slots, int[] tokens, int[] positions,
                              int[] recentFlat, int rln, float penalty) {
        synchronized (CudaVlm.lock) {
            CudaVlm.decodeMode = 1;
            int B = slots.length;
            int maxLen = 0;
            for (int i = 0; i < B; i++) maxLen = Math.max(maxLen, positions[i] + 1);
            CudaVlm.upload(CudaVlm.tokensDev, tokens);
            CudaVlm.upload(CudaVlm.slotsDev, slots);
            CudaVlm.upload(CudaVlm.positionsDev, positions);
            CudaVlm.attendLength = maxLen;
            CudaVlm.forward(B);
            // Normalizes each row's hidden state into headInputDev ahead of the vocabulary
            // projection.
            CudaVlm.launch(STRINGS[15], B, 256, new Object[]{CudaVlm.hiddenDev, CudaVlm.outputNormWeight,
                    CudaVlm.headInputDev, CudaVlm.hiddenSize, B});
            // The projection variant depends on the head weight's stored type, where type 14
            // selects a separate kernel.
            String arg = CudaVlm.headWeightType == 14 ? STRINGS[8] : STRINGS[2];
            CudaVlm.projectLogits(arg, CudaVlm.headWeight, CudaVlm.headInputDev, CudaVlm.logitsDev,
                    CudaVlm.vocabSize, CudaVlm.hiddenSize, B);
            // recentFlat holds rln recent ids per row, in the same row-major layout that
            // decodeLookahead builds, with -1 marking empty places.
            CudaVlm.upload(CudaVlm.recentDev, recentFlat);
            // One block of 256 threads per row applies the penalty to recent tokens and writes a
            // single best id per row into argmaxDev.
            CudaRuntime.launchKernel(CudaVlm.kernels.get(STRINGS[1]), B, 1, 1, 256, 1, 1,
                    0, CudaVlm.stream, CudaVlm.packArgs(new Object[]{
                    CudaVlm.logitsDev, CudaVlm.recentDev, rln, penalty,
                    CudaVlm.argmaxDev, CudaVlm.vocabSize}));
            return CudaVlm.downloadInts(CudaVlm.argmaxDev, B);
        }
    }

    @Override
    public BatchBackend.TopK decodeTopK(int[] slots, int[] tokens, int[] positions,
                                        int[] recentFlat, int rln, float penalty, int S) {
        synchronized (CudaVlm.lock) {
            CudaVlm.decodeMode = 1;
            // The kernel is looked up before any upload or forward pass, so a missing kernel fails
            // without changing device state.
            Long k = CudaVlm.kernels.get(STRINGS[19]);
            if (k == null || k == 0L) {
                throw new UnsupportedOperationException(STRINGS[14]);
            }
            int B = slots.length;
            int maxLen = 0;
            for (int i = 0; i < B; i++) maxLen = Math.max(maxLen, positions[i] + 1);
            CudaVlm.upload(CudaVlm.tokensDev, tokens);
            CudaVlm.upload(CudaVlm.slotsDev, slots);
            CudaVlm.upload(CudaVlm.positionsDev, positions);
            CudaVlm.attendLength = maxLen;
            CudaVlm.forward(B);
            CudaVlm.launch(STRINGS[15], B, 256, new Object[]{CudaVlm.hiddenDev, CudaVlm.outputNormWeight,
                    CudaVlm.headInputDev, CudaVlm.hiddenSize, B});
            String arg = CudaVlm.headWeightType == 14 ? STRINGS[8] : STRINGS[2];
            CudaVlm.projectLogits(arg, CudaVlm.headWeight, CudaVlm.headInputDev, CudaVlm.logitsDev,
                    CudaVlm.vocabSize, CudaVlm.hiddenSize, B);
            CudaVlm.upload(CudaVlm.recentDev, recentFlat);
            // Writes S ids and S values per row.
            CudaRuntime.launchKernel(
                    k, B, 1, 1, 256, 1, 1, 0, CudaVlm.stream, CudaVlm.packArgs(new Object[]{
                    CudaVlm.logitsDev, CudaVlm.recentDev, rln, penalty, S, CudaVlm.topKIdsDev,
                            CudaVlm.topKValuesDev, CudaVlm.vocabSize
                    }));
            // Both arrays are flat: row i occupies indices i*S through i*S+S-1.
            return new BatchBackend.TopK(
                    CudaVlm.downloadInts(CudaVlm.topKIdsDev, B * S),
                    CudaVlm.downloadFloats(CudaVlm.topKValuesDev, B * S), S);
        }
    }

    @Override
    public int[] decodeLookahead(int slot, int[] draft, int basePos,
                                 int[] recentBefore, int rln, float penalty) {
        synchronized (CudaVlm.lock) {
            CudaVlm.decodeMode = 0;
            int T = draft.length;
            // draft[0] is the token fed at basePos, and the rest are guesses, so at least one
            // guess is needed to verify anything.
            if (T < 2) return null;
            // Per-slot byte sizes of 4-byte values: 16 heads of dimension 128 give 16*128*128*4 =
            // 1,048,576 bytes of recurrent state. The slot's offsets are these sizes times the
            // slot index.
            long sizeK = (long) CudaVlm.recurrentHeads * CudaVlm.recurrentHeadDim * CudaVlm.recurrentHeadDim * 4L;
            long sizeV = (long) (CudaVlm.convKernelSize - 1) * CudaVlm.convChannels * 4L;
            long offK = slot * sizeK, offV = slot * sizeV;
            // back up the per-slot state of the non-attention layers before the speculative pass
            for (int b = 0; b < CudaVlm.layerCount; b++) {
                if (!CudaVlm.attentionLayers[b]) {
                    CudaRuntime.memcpyDtoD(CudaVlm.recurrentBackup[b], 0L, CudaVlm.recurrentState[b], offK, sizeK);
                    CudaRuntime.memcpyDtoD(CudaVlm.convBackup[b], 0L, CudaVlm.convState[b], offV, sizeV);
                }
            }
            // All draft tokens go to the same slot at consecutive positions starting at basePos,
            // so one pass scores every guess.
            int[] fp = new int[T], sp = new int[T];
            for (int c = 0; c < T; c++) { fp[c] = slot; sp[c] = basePos + c; }
            CudaVlm.upload(CudaVlm.tokensDev, draft);
            CudaVlm.upload(CudaVlm.slotsDev, fp);
            CudaVlm.upload(CudaVlm.positionsDev, sp);
            CudaVlm.attendLength = basePos + T;
            CudaVlm.forward(T);
            CudaVlm.launch(STRINGS[9], T, 256, new Object[]{CudaVlm.hiddenDev, CudaVlm.outputNormWeight,
                    CudaVlm.headInputDev, CudaVlm.hiddenSize, T});
            String arg = CudaVlm.headWeightType == 14 ? STRINGS[4] : STRINGS[3];
            CudaVlm.projectLogits(arg, CudaVlm.headWeight, CudaVlm.headInputDev, CudaVlm.logitsDev,
                    CudaVlm.vocabSize, CudaVlm.hiddenSize, T);
            // Row c gets the rln most recent ids before prediction c, newest first, taken from
            // recentBefore followed by draft[1..c]. With recentBefore [a,b,c] and rln 2, row 1
            // holds draft[1] then c. Places before the start of history stay -1.
            int[] roll = new int[T * rln];
            Arrays.fill(roll, -1);
            for (int c = 0; c < T; c++) {
                int end = recentBefore.length + c;
                for (int j = 0; j < rln; j++) {
                    int h = end - 1 - j;
                    if (h < 0) break;
                    roll[c * rln + j] = h < recentBefore.length
                            ? recentBefore[h]
                            : draft[1 + (h - recentBefore.length)];
                }
            }
            CudaVlm.upload(CudaVlm.recentDev, roll);
            CudaRuntime.launchKernel(CudaVlm.kernels.get(STRINGS[6]), T, 1, 1, 256, 1, 1,
                    0, CudaVlm.stream, CudaVlm.packArgs(new Object[]{
                    CudaVlm.logitsDev, CudaVlm.recentDev, rln, penalty, CudaVlm.argmaxDev, CudaVlm.vocabSize}));
            // pred[c] is the model's choice after draft[0..c].
            int[] pred = CudaVlm.downloadInts(CudaVlm.argmaxDev, T);
            int acc = 0;
            while (acc < T - 1 && draft[acc + 1] == pred[acc]) acc++;
            int[] out = new int[acc + 1];
            System.arraycopy(pred, 0, out, 0, acc + 1);
            // When every guess matched, the recurrent state already reflects all T tokens, so no
            // replay is needed.
            if (acc < T - 1) {
                // restore the state and replay only the accepted tokens
                for (int b = 0; b < CudaVlm.layerCount; b++) {
                    if (CudaVlm.attentionLayers[b]) continue;
                    CudaRuntime.memcpyDtoD(CudaVlm.recurrentState[b], offK, CudaVlm.recurrentBackup[b], 0L, sizeK);
                    CudaRuntime.memcpyDtoD(CudaVlm.convState[b], offV, CudaVlm.convBackup[b], 0L, sizeV);
                }
                // Replays draft[0..acc] so that the recurrent and convolution state ends after
                // exactly the accepted tokens. The attention layers are not restored, and this
                // replay's attendLength stops at basePos + n.
                int n = acc + 1;
                int[] t = new int[n], s = new int[n], p = new int[n];
                for (int i = 0; i < n; i++) { t[i] = draft[i]; s[i] = slot; p[i] = basePos + i; }
                CudaVlm.upload(CudaVlm.tokensDev, t); CudaVlm.upload(CudaVlm.slotsDev, s); CudaVlm.upload(CudaVlm.positionsDev, p);
                CudaVlm.attendLength = basePos + n;
                CudaVlm.forward(n);
            }
            // Leaves the backend in prefill mode, as it was set at the start of this call.
            CudaVlm.decodeMode = 0;
            return out;
        }
    }

}
