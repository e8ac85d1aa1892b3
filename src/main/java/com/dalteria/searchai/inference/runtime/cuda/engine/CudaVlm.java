/*
 * Holds the static state and helpers of a CUDA vision-language engine. Every allocation, upload,
 * download, launch and forward helper throws IllegalStateException. The pure helpers still work:
 * block and tile counts, argmax, and token-list building, which needs a tokenizer. All state is
 * process-wide and shared by every thread, except the per-thread preset prompt ids and system
 * prompt.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.tokenizer.Tokenizer;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (no GPU is present): the shared state and helpers of the CUDA
 * vision-language engine (device buffers, kernel table, paged KV-cache bookkeeping). No CUDA device is available,
 * so nothing is ever loaded: the sizes stay zero, the device handles stay 0 and every call that would touch the
 * device fails with {@link IllegalStateException}.
 */
public final class CudaVlm {
    private static final String UNAVAILABLE = "No CUDA device is available: the CUDA vision-language engine cannot run";

    /**
     * Automatic arena: the collector frees its memory once segments are unreachable, with no
     * explicit close.
     */
    static final Arena arena = Arena.ofAuto();
    static final Object lock = new Object();
    /**
     * Maps kernel names to handles; starts empty.
     */
    static final Map<String, Long> kernels = new HashMap<>();
    /**
     * Per-thread values, so concurrent requests can each hold their own prompt ids and system
     * prompt.
     */
    static final ThreadLocal<int[]> presetPromptIds = new ThreadLocal<>();
    static final ThreadLocal<String> systemPrompt = new ThreadLocal<>();
    static Tokenizer tokenizer;
    static boolean debug, graphEnabled, prefixCacheEnabled;

    /**
     * Sizes start at 0, and eosToken of -1 marks no end token as set.
     */
    static int vocabSize, eosToken = -1, maxSeqs, blocksPerSeq, hiddenSize, layerCount, headWeightType;
    /**
     * -1 marks the turn boundary tokens as unset.
     */
    static int turnStart = -1, turnEnd = -1;
    static int decodeMode, directBlockBase = -1, chunkStart, attendLength;
    static int recurrentHeads, recurrentHeadDim, convKernelSize = 1, convChannels;
    static boolean[] attentionLayers = new boolean[0];
    static int[] blockTable = new int[0];

    /**
     * Prefix-cache bookkeeping: per-entry token arrays, block numbers and last-use clock values,
     * all starting empty.
     */
    static int prefixCacheEntries, prefixCacheEntryBlocks, prefixCacheBlockBase;
    static long prefixCacheClock;
    static int[][] prefixCacheTokens = new int[0][];
    static int[] prefixCacheBlocks = new int[0];
    static long[] prefixCacheLastUse = new long[0];

    /** Device handles (0: never allocated). */
    static long stream, a_, blockTableDev, tokensDev, slotsDev, positionsDev, hiddenDev, headInputDev, logitsDev,
            recentDev, argmaxDev, topKIdsDev, topKValuesDev, outputNormWeight, headWeight;
    /**
     * Per-layer recurrent and convolution state handles with their backups; the arrays start
     * empty, so no layer holds any.
     */
    static long[] recurrentState = new long[0], recurrentBackup = new long[0], convState = new long[0],
            convBackup = new long[0];

    private CudaVlm() {
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException(UNAVAILABLE);
    }

    /** Thread blocks of 256 for {@code n} elements. */
    static int blocks(int n) {
        // Ceiling division: blocks(257)=2, blocks(256)=1 and blocks(0)=0.
        return (n + 255) / 256;
    }

    /** Row tiles of 8 rows for {@code rows} output rows. */
    static int rowTiles(int rows) {
        // Ceiling division by 8: rowTiles(9)=2 and rowTiles(8)=1.
        return (rows + 7) / 8;
    }

    /**
     * Returns the first index of the largest value: ties keep the earlier index, an empty row
     * gives 0, and a NaN entry never replaces the current best.
     */
    static int argmax(float[] row) {
        int best = 0;
        for (int k = 1; k < row.length; k++) if (row[k] > row[best]) best = k;
        return best;
    }

    static void appendText(String text, List<Integer> out) {
        // Encodes with the static tokenizer and appends the ids in order; throws while no
        // tokenizer is set.
        if (tokenizer == null) throw unavailable();
        int[] ids = tokenizer.encode(text).toArray();
        for (int id : ids) out.add(id);
    }

    static void appendToken(int id, List<Integer> out) {
        // Appends the id without checking the tokenizer or the vocabulary.
        out.add(id);
    }

    static void finishPrompt(List<Integer> out) {
        // Only checks that a tokenizer is set; it appends nothing.
        if (tokenizer == null) throw unavailable();
    }

    /**
     * Every device helper from here on throws the same IllegalStateException before reading any
     * argument.
     */
    static long allocate(long bytes) { throw unavailable(); }
    static long a(long bytes) { throw unavailable(); }
    static long upload(float[] host) { throw unavailable(); }
    static void upload(long device, int[] host) { throw unavailable(); }
    static long uploadWeights(float[] host) { throw unavailable(); }
    static long b(float[] host) { throw unavailable(); }
    static long c(float[] host) { throw unavailable(); }
    static long uploadQuantized(GGUF gguf, MemorySegment data, long dataOffset, String name) { throw unavailable(); }
    static float[] dequantize(GGUF gguf, MemorySegment data, long dataOffset, String name) { throw unavailable(); }
    static byte[] readModuleImage(String ptxDir, String module) { throw unavailable(); }
    static float[] download(long device, int n) { throw unavailable(); }
    static float[] a(long device, int n) { throw unavailable(); }
    static float[] downloadFloats(long device, int n) { throw unavailable(); }
    static int[] downloadInts(long device, int n) { throw unavailable(); }
    static long packArgs(Object[] args) { throw unavailable(); }
    static long params(Object[] args) { throw unavailable(); }
    static long a(Object... args) { throw unavailable(); }
    static void launch(String kernel, int grid, Object[] args) { throw unavailable(); }
    static void launch(String kernel, int grid, int block, Object[] args) { throw unavailable(); }
    static void launchRows(String kernel, int rows, int block, Object[] args) { throw unavailable(); }
    static void linear(long weight, long input, long bias, long output, int rows, int outDim, int inDim, int type) {
        throw unavailable();
    }
    static void projectLogits(String kernel, long weight, long input, long output, int vocab, int hidden, int rows) {
        throw unavailable();
    }
    static void resetSlot(int slot) { throw unavailable(); }
    static void forward(int tokens) { throw unavailable(); }
    static void forwardGraph() { throw unavailable(); }
    static float[] logitsRow(int row) { throw unavailable(); }
    static float[] logits(int rows) { throw unavailable(); }
}
