/*
 * Generates speech codec frames of 16 tokens each on a CUDA device. load maps a GGUF file,
 * dequantizes weights and uploads them, and assemblePrompt turns token ids into prefill rows on
 * the host. generate feeds those rows through the 28-layer backbone, picks each frame's first
 * token from the output head and asks predictCodes for the other 15 through the 5-layer predictor.
 * Both stacks share one set of device scratch buffers and the kernel table, so each forward call
 * overwrites what the previous one left. load must run before any other instance method, and
 * assemblePrompt before promptTtsPad is read; main either writes a WAV from text or compares each
 * stage against the CPU TtsTalker.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;
import com.dalteria.searchai.inference.runtime.cpu.engine.QuantMatmul;
import com.dalteria.searchai.inference.runtime.cpu.engine.TtsCodec;
import com.dalteria.searchai.inference.runtime.cpu.engine.TtsTalker;
import com.dalteria.searchai.inference.runtime.cpu.engine.WavWriter;
import com.dalteria.searchai.inference.tokenizer.IntSequence;
import com.dalteria.searchai.inference.tokenizer.Tokenizer;
import com.dalteria.searchai.inference.tokenizer.gguf.GGUFTokenizerLoader;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * CUDA implementation of the TTS talker: a 28-layer backbone that produces the first
 * codebook token of every frame and a 5-layer code predictor that produces the other 15.
 * Weight matrices live on the device as F16, norm weights and the RoPE table as F32;
 * the embedding tables and the prompt projection MLP stay on the host.
 */
public final class CudaTtsTalker {

    // ── Architecture ────────────────────────────────────────────────────────
    static final int hiddenSize = 2048;
    static final int numLayers = 28;
    static final int numHeads = 16;
    static final int numKvHeads = 8;
    static final int headDim = 128;
    static final int ffnSize = 6144;
    /**
     * Width of one position's K or V vector: 8 KV heads of 128, each shared by 16 / 8 = 2 query
     * heads.
     */
    static final int kvSize = numKvHeads * headDim;     // 1024
    /**
     * 64 = headDim / 2; load fills ropeInvFreq with 1 / ropeTheta^(2i / headDim) for i < 64.
     */
    static final int ropeDim = 64;
    static final float rmsEps = 1e-6f;
    static final float ropeTheta = 1_000_000.0f;

    /**
     * The predictor's stream is 1024 wide, but its Q projection still yields numHeads × headDim =
     * 2048 values and its K/V yield kvSize, so the backbone's q/k/v scratch buffers serve both
     * stacks.
     */
    static final int cpHidden = 1024;
    static final int cpLayers = 5;
    static final int cpFfnSize = 3072;
    /**
     * Width of the backbone output head; sampleToken only considers ids below 2048 plus
     * tokCodecEos, and each predictor group head fills 2048 entries of the same logits buffer.
     */
    static final int codecVocab = 3072;

    static final int textHidden = 2048;
    /**
     * One first-codebook token from the backbone plus the 15 tokens produced by predictCodes.
     */
    static final int codeGroups = 16;
    static final int promptDim = 2048;

    // ── Special token ids ───────────────────────────────────────────────────
    static final int tokRoleA = 2155;
    /**
     * The tokRole and tokCodec ids index textEmbedHost, so they must stay below codecVocab; the
     * tts ids index the separate prompt embedding table read by codecEmbedRow.
     */
    static final int tokRoleB = 2156;
    static final int tokRoleC = 2157;
    static final int tokCodecThink = 2148;
    static final int tokCodecPad = 2149;
    static final int ttsPadId = 151671;
    static final int ttsBosId = 151672;
    static final int ttsEosId = 151673;
    static final int tokCodecEos = 2150;
    static final int spkDim = 2048;

    /**
     * Shared arena that holds the mapped weight file, every host staging buffer and every kernel
     * argument block; its shared scope lets any thread reach them.
     */
    static final Arena arena;

    /** String table, decoded in the static initializer. */
    private static final String[] STRINGS;

    static {
        // 85 slots: the first block fills from index 0 and the second continues at the count the
        // first returned. Kernel names, tensor names, paths and print formats are all looked up
        // afterwards as STRINGS[i].
        String[] table = new String[85];
        int count = unpackStrings("", '\u0017', 89, table, 0);
        unpackStrings("", '\b', 28, table, count);
        STRINGS = table;
        arena = Arena.ofShared();
    }

    /**
     * Module handle from loadModule; functions maps each kernel name registered in load to its
     * handle, and launch looks names up there.
     */
    long cudaModule;
    final Map<String, Long> functions = new HashMap<>();

    GGUF gguf;
    MemorySegment weightSegment;
    /**
     * A tensor's bytes start at tensorDataOffset + entry offset inside weightSegment, the whole
     * file mapped read-only.
     */
    long tensorDataOffset;

    // Backbone weights (device pointers per layer: matrices F16, norm weights F32)
    long[] qWeights, kWeights, vWeights, oWeights;
    long[] gateWeights, upWeights, downWeights;
    long[] attnNormWeights, ffnNormWeights;
    long[] qNormWeights, kNormWeights;
    long embedDev;              // output head [codecVocab, hiddenSize], F16
    long finalNormDev;

    // Code predictor weights (device pointers per layer: matrices F16, norm weights F32)
    long[] cpQWeights, cpKWeights, cpVWeights, cpOWeights;
    long[] cpGateWeights, cpUpWeights, cpDownWeights;
    long[] cpAttnNorm, cpFfnNorm;
    long[] cpQNorm, cpKNorm;
    long projWeights;           // hidden projection [cpHidden, hiddenSize], F16
    long projBias;              // [cpHidden], F32
    long cpOutNorm;

    // Host-side tables
    float[] textEmbedHost;      // [codecVocab, hiddenSize]
    /**
     * Fifteen host tables, one per predicted group, each 2048 rows of hiddenSize floats.
     */
    float[][] cpEmbedHost;      // per group [2048, hiddenSize]
    long[] cpHeads;             // per group, device [2048, cpHidden], F16
    float[] projFc1Weights, projFc1Bias, projFc2Weights, projFc2Bias;
    /** Prompt embedding table, read row by row from the mapped file. */
    TensorEntry codecEmbedEntry;
    /**
     * Bytes per row of the prompt embedding table in its stored type; computed in load.
     */
    long codecEmbedRowBytes;

    // RoPE inverse frequencies
    float[] ropeInvFreq = new float[ropeDim];

    // Device scratch, allocated once in load() and reused by every step.
    long hiddenBuf, normBuf, qBuf, kBuf, vBuf, attnOutBuf, residualBuf;
    /**
     * These buffers are shared by the backbone and the predictor and overwritten by every forward.
     * The normBuf pointer returned by runBackbone or runCodePredictor stays meaningful only until
     * the next such call.
     */
    long gateBuf, upBuf, ffnOutBuf, logitsBuf, inputBuf;

    /** Lazily uploaded {@code ropeInvFreq}. */
    long ropeDevPtr;

    /**
     * Set by assemblePrompt to the projected tts_pad row; null until then.
     */
    public float[] promptTtsPad;

    /** Slots per layer in the backbone K/V caches; set by {@link #generate} before use. */
    int slotCount;

    // Captures of one backbone layer's intermediates for the diagnostics (-1 = off).
    int captureLayer = -1;
    /**
     * Filled only while captureLayer equals a layer index inside runBackbone; each snapshot forces
     * a device-to-host copy, so captureLayer stays -1 outside the diagnostics.
     */
    float[] snapResidual, snapAttn, snapOut, snapNormed, snapInput, snapValue;

    /** Packs kernel arguments into native memory; returns the address of the parameter block. */
    static long packArgs(Object... args) {
        // Every argument gets its own 8-byte slot whatever its type, with an Integer or Float in
        // the slot's first four bytes. pointers[i] holds the address of slot i, and the returned
        // holder holds the address of pointers; three arguments use 24 + 24 + 8 bytes.
        MemorySegment values = arena.allocate(args.length * 8L, 8L);
        MemorySegment pointers = arena.allocate(args.length * 8L, 8L);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Long value) {
                values.set(ValueLayout.JAVA_LONG, i * 8L, value);
            } else if (arg instanceof Integer value) {
                values.set(ValueLayout.JAVA_INT, i * 8L, value);
            } else if (arg instanceof Float value) {
                values.set(ValueLayout.JAVA_FLOAT, i * 8L, value);
            } else {
                // Only Long, Integer and Float are accepted, so a Double or any other boxed type
                // throws here; device pointers must be passed as long.
                throw new IllegalArgumentException();
            }
            pointers.set(ValueLayout.JAVA_LONG, i * 8L, values.address() + i * 8L);
        }
        MemorySegment holder = arena.allocate(8L, 8L);
        holder.set(ValueLayout.JAVA_LONG, 0L, pointers.address());
        return holder.address();
    }

    /**
     * Rounds up so a partial final group of eight still gets a block: 1024 → 128, 1025 → 129, 3072
     * → 384.
     */
    static int ceilDiv8(int n) {
        return (n + 7) / 8;
    }

    /**
     * Grid size for 256-thread blocks covering n elements: 1024 → 4, 2048 → 8, 6144 → 24.
     */
    static int ceilDiv256(int n) {
        return (n + 255) / 256;
    }

    long alloc(long bytes) {
        return CudaRuntime.malloc(bytes);
    }

    /** Uploads {@code values} as F16. */
    long uploadHalf(float[] values) {
        // Storing F16 halves the device footprint: a 2048 × 2048 matrix of 4,194,304 values takes
        // 8 MiB instead of 16 MiB. Values beyond the F16 range convert to infinities.
        int n = values.length;
        short[] halves = new short[n];
        for (int i = 0; i < n; i++) halves[i] = toHalf(values[i]);
        long dev = alloc(n * 2L);
        // The halves go through native staging memory because the device copy takes a host
        // address.
        MemorySegment staging = arena.allocate(n * 2L);
        MemorySegment.copy(halves, 0, staging, ValueLayout.JAVA_SHORT, 0L, n);
        CudaRuntime.memcpyHtoD(dev, 0L, staging.address(), n * 2L);
        return dev;
    }

    /** Uploads {@code values} as F32. */
    long uploadFloat(float[] values) {
        long dev = alloc(values.length * 4L);
        MemorySegment staging = arena.allocate(values.length * 4L);
        MemorySegment.copy(values, 0, staging, ValueLayout.JAVA_FLOAT, 0L, values.length);
        CudaRuntime.memcpyHtoD(dev, 0L, staging.address(), values.length * 4L);
        return dev;
    }

    /**
     * Overwrites the first values.length floats at devPtr, so the device buffer must hold at least
     * that many: hiddenBuf takes 2048 from the backbone and 1024 from the predictor.
     */
    void writeFloats(long devPtr, float[] values) {
        MemorySegment staging = arena.allocate(values.length * 4L);
        MemorySegment.copy(values, 0, staging, ValueLayout.JAVA_FLOAT, 0L, values.length);
        CudaRuntime.memcpyHtoD(devPtr, 0L, staging.address(), values.length * 4L);
    }

    /**
     * Copies n floats back through staging memory into a new array; callers use this to read any
     * F32 device buffer.
     */
    float[] readFloats(long devPtr, int n) {
        MemorySegment staging = arena.allocate(n * 4L);
        CudaRuntime.memcpyDtoH(staging.address(), devPtr, 0L, n * 4L);
        float[] result = new float[n];
        MemorySegment.copy(staging, ValueLayout.JAVA_FLOAT, 0L, result, 0, n);
        return result;
    }

    /**
     * Rounds to the nearest F16, with ties to even.
     */
    static short toHalf(float f) {
        return Float.floatToFloat16(f);
    }

    /** Launches {@code name} with {@code grid} blocks of 256 threads. */
    void launch(String name, int grid, Object... args) {
        // Runs with no dynamic shared memory on stream 0L.
        CudaRuntime.launchKernel(functions.get(name), grid, 1, 1, 256, 1, 1, 0, 0L, packArgs(args));
    }

    /**
     * Overload resolution picks this form whenever the third argument is an int, because Integer
     * is more specific than Object. launch(name, 1, 256, hiddenBuf, ...) therefore runs one block
     * of 256 threads, and an int meant as the first kernel argument would be taken as the block
     * size.
     */
    void launch(String name, int grid, Integer block, Object... args) {
        CudaRuntime.launchKernel(functions.get(name), grid, 1, 1, block, 1, 1, 0, 0L, packArgs(args));
    }

    /** Attention over {@code seqLen} cached positions; shared memory holds one score per position. */
    void launchAttention(long q, long kCache, long vCache, long out, int seqLen) {
        // The 16 blocks match numHeads. Dynamic shared memory is seqLen × 4 bytes, so it grows
        // with the number of cached positions: seqLen 100 needs 400 bytes.
        CudaRuntime.launchKernel(functions.get(STRINGS[59]), 16, 1, 1, 256, 1, 1, seqLen * 4, 0L,
                packArgs(q, kCache, vCache, out, seqLen));
    }

    /**
     * Dequantizes n contiguous elements from the start of the named tensor, whatever its stored
     * ggml type; n must not exceed the tensor's element count.
     */
    float[] loadTensor(String name, int n) {
        TensorEntry tensor = gguf.getTensor(name);
        float[] values = new float[n];
        QuantMatmul.dequantRow(weightSegment, tensor.ggmlType(), tensorDataOffset + tensor.offset(), n, values);
        return values;
    }

    /**
     * Narrows to int; the largest count requested in load is 6144 × 2048 = 12,582,912, well under
     * Integer.MAX_VALUE.
     */
    float[] loadTensor(String name, long n) {
        TensorEntry tensor = gguf.getTensor(name);
        int count = (int) n;
        float[] values = new float[count];
        QuantMatmul.dequantRow(weightSegment, tensor.ggmlType(), tensorDataOffset + tensor.offset(), count, values);
        return values;
    }

    /** Dequantizes a tensor and uploads it as F16. */
    long uploadTensor(String name, long n) {
        return uploadHalf(loadTensor(name, n));
    }

    /**
     * The GGUF header is read and the file mapped before any loadTensor call, because both gguf
     * and weightSegment are needed to locate tensor bytes. Each per-layer array is filled in layer
     * order; the method is synchronized, so two concurrent loads on one instance do not
     * interleave.
     */
    public synchronized void load(Path talker, String ptxDir) throws Exception {
        gguf = GGUF.read(talker);
        var channel = FileChannel.open(talker, StandardOpenOption.READ);
        // The whole file is mapped into the shared arena, so every later dequantization and
        // codecEmbedRow read works on the mapped bytes directly.
        weightSegment = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size(), arena);
        tensorDataOffset = gguf.getTensorDataOffset();

        // Looks for the PTX under a subdirectory of ptxDir first and falls back to a file directly
        // under ptxDir.
        Path ptxPath = Path.of(ptxDir, STRINGS[56], STRINGS[45]);
        if (!Files.exists(ptxPath)) ptxPath = Path.of(ptxDir, STRINGS[8]);
        cudaModule = CudaRuntime.loadModule(Files.readAllBytes(ptxPath));
        // Registers eight kernel handles by name for launch to fetch later.
        for (String fn : new String[]{STRINGS[79], STRINGS[49], STRINGS[24], STRINGS[9],
                STRINGS[28], STRINGS[3], STRINGS[40], STRINGS[57]}) {
            functions.put(fn, CudaRuntime.getFunction(cudaModule, fn));
        }

        qWeights = new long[numLayers]; kWeights = new long[numLayers]; vWeights = new long[numLayers];
        oWeights = new long[numLayers]; gateWeights = new long[numLayers]; upWeights = new long[numLayers];
        downWeights = new long[numLayers]; attnNormWeights = new long[numLayers]; ffnNormWeights = new long[numLayers];
        qNormWeights = new long[numLayers]; kNormWeights = new long[numLayers];
        // Tensor names are a per-layer prefix plus the layer index plus a suffix.
        for (int l = 0; l < numLayers; l++) {
            String p = STRINGS[42] + l;
            attnNormWeights[l] = uploadFloat(loadTensor(p + STRINGS[73], hiddenSize));
            ffnNormWeights[l] = uploadFloat(loadTensor(p + STRINGS[4], hiddenSize));
            qNormWeights[l] = uploadFloat(loadTensor(p + STRINGS[36], headDim));
            kNormWeights[l] = uploadFloat(loadTensor(p + STRINGS[51], headDim));
            // Q and O are 2048 × 2048, K and V 1024 × 2048, gate and up 6144 × 2048 and down 2048
            // × 6144, all uploaded as F16.
            qWeights[l] = uploadTensor(p + STRINGS[22], (long) hiddenSize * hiddenSize);
            kWeights[l] = uploadTensor(p + STRINGS[81], (long) kvSize * hiddenSize);
            vWeights[l] = uploadTensor(p + STRINGS[60], (long) kvSize * hiddenSize);
            oWeights[l] = uploadTensor(p + STRINGS[25], (long) hiddenSize * hiddenSize);
            gateWeights[l] = uploadTensor(p + STRINGS[12], (long) ffnSize * hiddenSize);
            upWeights[l] = uploadTensor(p + STRINGS[64], (long) ffnSize * hiddenSize);
            downWeights[l] = uploadTensor(p + STRINGS[71], (long) hiddenSize * ffnSize);
        }
        finalNormDev = uploadFloat(loadTensor(STRINGS[26], hiddenSize));
        // The same [codecVocab, hiddenSize] tensor size is read twice: the F16 device copy serves
        // projectLogits, and the F32 host copy serves textEmbedRow.
        embedDev = uploadTensor(STRINGS[44], (long) codecVocab * hiddenSize);
        textEmbedHost = loadTensor(STRINGS[39], (long) codecVocab * hiddenSize);

        cpQWeights = new long[cpLayers]; cpKWeights = new long[cpLayers]; cpVWeights = new long[cpLayers];
        cpOWeights = new long[cpLayers];
        cpGateWeights = new long[cpLayers]; cpUpWeights = new long[cpLayers]; cpDownWeights = new long[cpLayers];
        cpAttnNorm = new long[cpLayers]; cpFfnNorm = new long[cpLayers];
        cpQNorm = new long[cpLayers]; cpKNorm = new long[cpLayers];
        for (int l = 0; l < cpLayers; l++) {
            String p = STRINGS[80] + l;
            cpAttnNorm[l] = uploadFloat(loadTensor(p + STRINGS[27], cpHidden));
            cpFfnNorm[l] = uploadFloat(loadTensor(p + STRINGS[41], cpHidden));
            cpQNorm[l] = uploadFloat(loadTensor(p + STRINGS[5], headDim));
            cpKNorm[l] = uploadFloat(loadTensor(p + STRINGS[46], headDim));
            // Predictor Q maps 1024 → 2048 and O maps 2048 → 1024, so its attention runs in the
            // backbone's 16 × 128 head layout.
            cpQWeights[l] = uploadTensor(p + STRINGS[7], (long) hiddenSize * cpHidden);
            cpKWeights[l] = uploadTensor(p + STRINGS[78], (long) kvSize * cpHidden);
            cpVWeights[l] = uploadTensor(p + STRINGS[23], (long) kvSize * cpHidden);
            cpOWeights[l] = uploadTensor(p + STRINGS[54], (long) cpHidden * hiddenSize);
            cpGateWeights[l] = uploadTensor(p + STRINGS[43], (long) cpFfnSize * cpHidden);
            cpUpWeights[l] = uploadTensor(p + STRINGS[32], (long) cpFfnSize * cpHidden);
            cpDownWeights[l] = uploadTensor(p + STRINGS[68], (long) cpHidden * cpFfnSize);
        }
        projWeights = uploadTensor(STRINGS[15], (long) cpHidden * hiddenSize);
        projBias = uploadFloat(loadTensor(STRINGS[0], cpHidden));
        cpOutNorm = uploadFloat(loadTensor(STRINGS[67], cpHidden));

        // One embedding table and one 2048-row output head per predicted group g = 0..14; the
        // table stays on the host and the head goes to the device.
        cpEmbedHost = new float[15][];
        cpHeads = new long[15];
        for (int g = 0; g < 15; g++) {
            cpEmbedHost[g] = loadTensor(STRINGS[63] + g + STRINGS[76], 2048L * hiddenSize);
            cpHeads[g] = uploadTensor(STRINGS[6] + g + STRINGS[65], 2048L * cpHidden);
        }

        // The prompt projection MLP stays on the host as F32: fc1 and fc2 are 2048 × 2048 each, 16
        // MiB apiece.
        projFc1Weights = loadTensor(STRINGS[69], (long) textHidden * textHidden);
        projFc1Bias = loadTensor(STRINGS[52], textHidden);
        projFc2Weights = loadTensor(STRINGS[19], (long) hiddenSize * textHidden);
        projFc2Bias = loadTensor(STRINGS[33], hiddenSize);
        // Only the entry is kept; codecEmbedRow dequantizes single rows from the mapped file on
        // demand.
        codecEmbedEntry = gguf.getTensor(STRINGS[82]);
        // Whole quant blocks per row; textHidden must divide evenly by the block size. A type with
        // 32-element blocks of 34 bytes gives 2048 / 32 = 64 blocks × 34 = 2176 bytes per row.
        codecEmbedRowBytes = (long) (textHidden / QuantMatmul.blockElems(codecEmbedEntry.ggmlType()))
                * QuantMatmul.blockBytes(codecEmbedEntry.ggmlType());

        // i = 0 gives 1.0, i = 32 gives 1e6^-0.5 = 0.001, and the frequencies keep shrinking
        // toward i = 63.
        for (int i = 0; i < ropeInvFreq.length; i++) {
            ropeInvFreq[i] = (float) (1.0 / Math.pow(ropeTheta, (2.0 * i) / headDim));
        }

        // Sized to the largest width any single launch writes into each buffer.
        hiddenBuf = alloc((long) hiddenSize * 4);
        normBuf = alloc((long) hiddenSize * 4);
        qBuf = alloc((long) hiddenSize * 4);
        kBuf = alloc((long) kvSize * 4);
        vBuf = alloc((long) kvSize * 4);
        attnOutBuf = alloc((long) hiddenSize * 4);
        residualBuf = alloc((long) hiddenSize * 4);
        // gate and up take the larger FFN width, 6144, so the predictor's 3072 fits too. logitsBuf
        // holds 3072 floats, also enough for a 2048-wide group head.
        int ffn = Math.max(ffnSize, cpFfnSize);
        gateBuf = alloc((long) ffn * 4);
        upBuf = alloc((long) ffn * 4);
        ffnOutBuf = alloc((long) hiddenSize * 4);
        logitsBuf = alloc((long) codecVocab * 4);
        inputBuf = alloc((long) hiddenSize * 4);

        System.err.println(STRINGS[13]);
    }

    /**
     * Uploads the frequencies once, then reuses the same device pointer for every RoPE launch of
     * both stacks.
     */
    long ropeDev() {
        if (ropeDevPtr == 0L) ropeDevPtr = uploadFloat(ropeInvFreq);
        return ropeDevPtr;
    }

    /**
     * Copies row tok with stride 2048; tok must be below codecVocab, so tok 2155 starts at 2155 ×
     * 2048 = 4,413,440.
     */
    float[] textEmbedRow(int tok) {
        float[] r = new float[textHidden];
        for (int d = 0; d < textHidden; d++) r[d] = textEmbedHost[tok * textHidden + d];
        return r;
    }

    /**
     * token must be below 2048, the row count of each group table.
     */
    float[] cpEmbedRow(int g, int token) {
        float[] r = new float[hiddenSize];
        for (int d = 0; d < hiddenSize; d++) r[d] = cpEmbedHost[g][token * hiddenSize + d];
        return r;
    }

    /**
     * Dequantizes one row per call instead of holding the whole table. The offset is long because
     * codecEmbedRowBytes is long; with 8192-byte rows, id 151,673 would lie 1,242,505,216 bytes
     * in.
     */
    float[] codecEmbedRow(int token) {
        float[] r = new float[textHidden];
        QuantMatmul.dequantRow(weightSegment, codecEmbedEntry.ggmlType(),
                tensorDataOffset + codecEmbedEntry.offset() + token * codecEmbedRowBytes,
                textHidden, r);
        return r;
    }

    /** {@code silu(proj_fc1 @ x + b1)} followed by {@code proj_fc2 @ h + b2}, on the host. */
    float[] projectMlp(float[] x) {
        // Two dense 2048 × 2048 passes, about 8.4 million multiply-adds per call, all on the host;
        // assemblePrompt pays this once per projected id.
        float[] h = new float[textHidden];
        for (int i = 0; i < textHidden; i++) {
            float s = projFc1Bias[i];
            int base = i * textHidden;
            for (int d = 0; d < textHidden; d++) s += projFc1Weights[base + d] * x[d];
            // SiLU as s / (1 + e^-s): s = 0 gives 0, s = 2 gives about 1.76.
            h[i] = (float) (s / (1.0 + Math.exp(-s)));
        }
        float[] out = new float[hiddenSize];
        for (int i = 0; i < hiddenSize; i++) {
            float s = projFc2Bias[i];
            int base = i * textHidden;
            for (int d = 0; d < textHidden; d++) s += projFc2Weights[base + d] * h[d];
            out[i] = s;
        }
        return out;
    }

    float[] projectCodecRow(int token) {
        return projectMlp(codecEmbedRow(token));
    }

    /**
     * The result takes a's length, so b must be at least as long.
     */
    static float[] addVec(float[] a, float[] b) {
        float[] r = new float[a.length];
        for (int i = 0; i < r.length; i++) r[i] = a[i] + b[i];
        return r;
    }

    /** {@link #assemblePrompt(int[], float[])} without a speaker embedding. */
    public float[][] assemblePrompt(int[] ids) {
        return assemblePrompt(ids, null);
    }

    /**
     * Builds the prefill rows for {@link #generate}: the first three ids as projected
     * text rows, three role rows, an optional speaker row, the tts_bos row, the remaining
     * text ids (all but the last five) each summed with the codec think row, then the
     * tts_eos and codec pad rows. The projected tts_pad row is kept in
     * {@link #promptTtsPad} for the decode loop.
     */
    public float[][] assemblePrompt(int[] ids, float[] speakerEmb) {
        // Requires at least three ids, and the last five ids are never read. With 5 ids the middle
        // loop never runs and the result has 3 + 3 + 1 + 2 = 9 rows, or 10 with a speaker row.
        // With 20 ids it adds 12 text rows, for 21 in all.
        float[] ttsPadEmbed = projectCodecRow(ttsPadId);
        float[] ttsBosEmbed = projectCodecRow(ttsBosId);
        float[] ttsEosEmbed = projectCodecRow(ttsEosId);
        // The codec think row is added to the tts_bos row, to every middle text row and to the
        // tts_eos row.
        float[] codecBosEmbed = textEmbedRow(tokCodecThink);

        List<float[]> stage1 = new ArrayList<>();
        for (int i = 0; i < 3; i++) stage1.add(projectCodecRow(ids[i]));
        stage1.add(addVec(ttsPadEmbed, textEmbedRow(tokRoleA)));
        stage1.add(addVec(ttsPadEmbed, textEmbedRow(tokRoleB)));
        stage1.add(addVec(ttsPadEmbed, textEmbedRow(tokRoleC)));
        // speakerEmb must be at least hiddenSize long, since addVec reads as many of its entries
        // as ttsPadEmbed has.
        if (speakerEmb != null) stage1.add(addVec(ttsPadEmbed, speakerEmb));
        stage1.add(addVec(ttsBosEmbed, codecBosEmbed));
        for (int i = 3; i < ids.length - 5; i++) {
            stage1.add(addVec(projectCodecRow(ids[i]), codecBosEmbed));
        }
        stage1.add(addVec(ttsEosEmbed, codecBosEmbed));
        stage1.add(addVec(ttsPadEmbed, textEmbedRow(tokCodecPad)));
        // The decode loop adds this row to every frame input once any trailing rows run out.
        this.promptTtsPad = ttsPadEmbed;
        return stage1.toArray(new float[0][]);
    }

    public float[] promptTtsPad() {
        return promptTtsPad;
    }

    /** Output head over a normed backbone hidden state: {@code codecVocab} logits. */
    float[] projectLogits(long hiddenDev) {
        // Same kernel and argument order as every weight × vector step (weights, input, output,
        // rows, cols); all 3072 logits are read back.
        launch(STRINGS[79], ceilDiv8(codecVocab), embedDev, hiddenDev, logitsBuf, codecVocab, hiddenSize);
        return readFloats(logitsBuf, codecVocab);
    }

    // Diagnostic accessors: device pointers of layer 0's attention norm and V weights.
    public long attnNorm0Dev() { return attnNormWeights[0]; }
    public long vW0Dev() { return vWeights[0]; }

    /** Reads an F16 device buffer's first {@code n} elements back as F32. */
    public float[] downH(long dev, int n) {
        // Reads n × 2 bytes and widens each half to F32; main uses it to rebuild layer 0's V
        // projection on the host.
        MemorySegment seg = arena.allocate((long) n * Short.BYTES);
        CudaRuntime.memcpyDtoH(seg.address(), dev, 0, (long) n * Short.BYTES);
        float[] result = new float[n];
        for (int i = 0; i < n; i++) {
            result[i] = Float.float16ToFloat(seg.get(ValueLayout.JAVA_SHORT, (long) i * Short.BYTES));
        }
        return result;
    }

    // ── Backbone forward (one timestep) ─────────────────────────────────────
    long runBackbone(float[] hiddenIn, int pos,
                     long cacheKDev, long cacheVDev) {
        // Runs one position: the row goes into hiddenBuf, each layer updates hiddenBuf, and the
        // final norm leaves the result in normBuf, whose pointer is returned. pos must be below
        // slotCount, and positions 0..pos-1 must already be in the caches, since attention reads
        // pos + 1 entries.
        writeFloats(hiddenBuf, hiddenIn);

        for (int l = 0; l < numLayers; l++) {
            // Caches are F16, slotCount × 1024 entries per layer; layer l starts l × slotCount ×
            // 2048 bytes in, so 524 slots make each layer 1,073,152 bytes.
            long kCacheL = cacheKDev + (long) l * slotCount * kvSize * 2;
            long vCacheL = cacheVDev + (long) l * slotCount * kvSize * 2;

            // The int 256 selects the block-size overload, giving one block of 256 threads for the
            // whole 2048-wide row.
            launch(STRINGS[18], 1, 256, hiddenBuf, attnNormWeights[l], normBuf, hiddenSize);
            if (l == captureLayer) { snapNormed = readFloats(normBuf, hiddenSize); snapInput = readFloats(hiddenBuf, hiddenSize); }
            launch(STRINGS[79], ceilDiv8(hiddenSize), qWeights[l], normBuf, qBuf, hiddenSize, hiddenSize);
            launch(STRINGS[79], ceilDiv8(kvSize), kWeights[l], normBuf, kBuf, kvSize, hiddenSize);
            launch(STRINGS[79], ceilDiv8(kvSize), vWeights[l], normBuf, vBuf, kvSize, hiddenSize);
            if (l == captureLayer) snapValue = readFloats(vBuf, kvSize);

            // One 128-thread block per head: 16 for the queries, 8 for the keys.
            launch(STRINGS[62], numHeads, 128, qBuf, qNormWeights[l], numHeads);
            launch(STRINGS[9], numKvHeads, 128, kBuf, kNormWeights[l], numKvHeads);

            launch(STRINGS[83], ceilDiv256(kvSize), qBuf, kBuf, ropeDev(), pos);

            // Stores this position's K and V at element offset pos × 1024 in the layer's cache
            // slice before attention reads it.
            launch(STRINGS[1], ceilDiv256(kvSize), kCacheL, kBuf, pos * kvSize, kvSize);
            launch(STRINGS[3], ceilDiv256(kvSize), vCacheL, vBuf, pos * kvSize, kvSize);

            // Attention covers positions 0..pos, so the entry written just above is included.
            launchAttention(qBuf, kCacheL, vCacheL, attnOutBuf, pos + 1);

            // The O projection goes to residualBuf and is then combined into hiddenBuf.
            launch(STRINGS[79], ceilDiv8(hiddenSize), oWeights[l], attnOutBuf, residualBuf, hiddenSize, hiddenSize);
            launch(STRINGS[58], ceilDiv256(hiddenSize), hiddenBuf, residualBuf, hiddenSize);

            launch(STRINGS[24], 1, 256, hiddenBuf, ffnNormWeights[l], normBuf, hiddenSize);
            launch(STRINGS[79], ceilDiv8(ffnSize), gateWeights[l], normBuf, gateBuf, ffnSize, hiddenSize);
            launch(STRINGS[79], ceilDiv8(ffnSize), upWeights[l], normBuf, upBuf, ffnSize, hiddenSize);
            // The gate/up combination is left in gateBuf, which the down projection then reads.
            launch(STRINGS[11], ceilDiv256(ffnSize), gateBuf, upBuf, ffnSize);
            launch(STRINGS[79], ceilDiv8(hiddenSize), downWeights[l], gateBuf, ffnOutBuf, hiddenSize, ffnSize);
            launch(STRINGS[40], ceilDiv256(hiddenSize), hiddenBuf, ffnOutBuf, hiddenSize);

            if (l == captureLayer) { snapResidual = readFloats(hiddenBuf, hiddenSize);
                snapAttn = readFloats(qBuf, hiddenSize); snapOut = readFloats(attnOutBuf, hiddenSize); }
        }

        // The final norm writes normBuf, so the returned pointer is valid only until the next
        // forward.
        launch(STRINGS[24], 1, 256, hiddenBuf, finalNormDev, normBuf, hiddenSize);
        return normBuf;
    }

    /**
     * Predicts the 15 remaining codebook tokens of one frame. Position 0 is the projected
     * backbone hidden state, position 1 the projected embedding of {@code codec0Token};
     * each later position is the projected embedding of the previous group's token
     * (the forced one when given). The returned codes are always the argmax predictions.
     */
    int[] predictCodes(long hEndNormedDev, int codec0Token, int[] forcedTokensIfAny) {
        // Uses 16 of the 17 slots: slot 0 for the backbone state, slot 1 for codec0Token and slots
        // 2..15 for groups 0..13. Each cache is 5 × 17 × 1024 × 2 = 174,080 bytes, allocated and
        // freed on every call.
        int slots = 17;
        long cacheK = alloc(5L * slots * 1024L * 2L);
        long cacheV = alloc(5L * slots * 1024L * 2L);
        int[] codes = new int[15];
        int slot = 0;
        // The backbone output is copied to the host first, because hEndNormedDev is normBuf when
        // called from generate and runCodePredictor overwrites it.
        runCodePredictor(projectText(readFloats(hEndNormedDev, hiddenSize)), slot++, cacheK, cacheV);
        // codec0Token is embedded with the backbone's textEmbedRow table, so it must be below
        // codecVocab.
        long inputDev = runCodePredictor(projectText(textEmbedRow(codec0Token)), slot++, cacheK, cacheV);
        for (int g = 0; g < 15; g++) {
            // 2048 = codebook size of each group head
            launch(STRINGS[79], ceilDiv8(2048), cpHeads[g], inputDev, logitsBuf, 2048, cpHidden);
            float[] logits = readFloats(logitsBuf, 2048);
            int tok = forcedTokensIfAny != null ? forcedTokensIfAny[g] : argmax(logits, 2048);
            // With forced tokens the stored code is still the model's argmax, while the forced
            // token drives the next input: forced 42 at g = 1 feeds cpEmbedRow(1, 42) even if the
            // argmax is 7, and codes[1] is 7.
            codes[g] = forcedTokensIfAny != null ? argmax(logits, 2048) : tok;
            // The last group's token needs no further position, so only 14 more runs follow the
            // first two.
            if (g < 14) {
                int embTok = forcedTokensIfAny != null ? forcedTokensIfAny[g] : tok;
                inputDev = runCodePredictor(projectText(cpEmbedRow(g, embTok)), slot++, cacheK, cacheV);
            }
        }
        CudaRuntime.free(cacheK);
        CudaRuntime.free(cacheV);
        return codes;
    }

    /** {@code proj.weight @ row} on the device plus the bias on the host: hiddenSize → cpHidden. */
    float[] projectText(float[] row) {
        // Writes a 2048-float row into inputBuf. A fresh 1024-float device buffer takes the
        // product and is freed right after, and the bias is read back from the device on every
        // call.
        writeFloats(inputBuf, row);
        long tmp = alloc((long) cpHidden * 4);
        launch(STRINGS[21], ceilDiv8(cpHidden), projWeights, inputBuf, tmp, cpHidden, hiddenSize);
        float[] projected = readFloats(tmp, cpHidden);
        CudaRuntime.free(tmp);
        float[] bias = readFloats(projBias, cpHidden);
        for (int i = 0; i < cpHidden; i++) projected[i] += bias[i];
        return projected;
    }

    /** One code-predictor position through all 5 layers; caches hold 17 slots per layer. */
    long runCodePredictor(float[] hidden, int slot, long cacheKDev, long cacheVDev) {
        // Same layer order as runBackbone, at cpHidden width for norms, residual adds and FFN,
        // while Q/K/V and attention keep the 2048/1024 widths. The result lands in normBuf. The
        // cache stride is fixed at 17 slots and must match the allocation in predictCodes.
        writeFloats(hiddenBuf, hidden);
        for (int l = 0; l < cpLayers; l++) {
            // Layer l starts l × 17 × 1024 × 2 = l × 34,816 bytes into each cache.
            long kCacheL = cacheKDev + l * 17L * kvSize * 2L;
            long vCacheL = cacheVDev + l * 17L * kvSize * 2L;

            launch(STRINGS[24], 1, 256, hiddenBuf, cpAttnNorm[l], normBuf, cpHidden);
            launch(STRINGS[79], ceilDiv8(hiddenSize), cpQWeights[l], normBuf, qBuf, hiddenSize, cpHidden);
            launch(STRINGS[79], ceilDiv8(kvSize), cpKWeights[l], normBuf, kBuf, kvSize, cpHidden);
            launch(STRINGS[79], ceilDiv8(kvSize), cpVWeights[l], normBuf, vBuf, kvSize, cpHidden);

            launch(STRINGS[9], numHeads, 128, qBuf, cpQNorm[l], numHeads);
            launch(STRINGS[9], numKvHeads, 128, kBuf, cpKNorm[l], numKvHeads);

            // The slot index serves as the RoPE position, so predictor positions restart at 0 for
            // every frame.
            launch(STRINGS[28], ceilDiv256(kvSize), qBuf, kBuf, ropeDev(), slot);

            launch(STRINGS[3], ceilDiv256(kvSize), kCacheL, kBuf, slot * kvSize, kvSize);
            launch(STRINGS[3], ceilDiv256(kvSize), vCacheL, vBuf, slot * kvSize, kvSize);

            // Attention covers slots 0..slot of the current frame only.
            launchAttention(qBuf, kCacheL, vCacheL, attnOutBuf, slot + 1);

            // O maps the 2048 attention values back to the 1024-wide stream.
            launch(STRINGS[79], ceilDiv8(cpHidden), cpOWeights[l], attnOutBuf, residualBuf, cpHidden, hiddenSize);
            launch(STRINGS[40], ceilDiv256(cpHidden), hiddenBuf, residualBuf, cpHidden);

            launch(STRINGS[24], 1, 256, hiddenBuf, cpFfnNorm[l], normBuf, cpHidden);
            launch(STRINGS[79], ceilDiv8(cpFfnSize), cpGateWeights[l], normBuf, gateBuf, cpFfnSize, cpHidden);
            launch(STRINGS[79], ceilDiv8(cpFfnSize), cpUpWeights[l], normBuf, upBuf, cpFfnSize, cpHidden);
            launch(STRINGS[57], ceilDiv256(cpFfnSize), gateBuf, upBuf, cpFfnSize);
            launch(STRINGS[79], ceilDiv8(cpHidden), cpDownWeights[l], gateBuf, ffnOutBuf, cpHidden, cpFfnSize);
            launch(STRINGS[40], ceilDiv256(cpHidden), hiddenBuf, ffnOutBuf, cpHidden);
        }
        launch(STRINGS[24], 1, 256, hiddenBuf, cpOutNorm, normBuf, cpHidden);
        return normBuf;
    }

    /**
     * Ties keep the lowest index; n must be at least 1, or index 0 is returned unchecked.
     */
    static int argmax(float[] v, int n) {
        int best = 0;
        for (int i = 1; i < n; i++) if (v[i] > v[best]) best = i;
        return best;
    }

    /** Greedy pick among the codebook ids (below 2048) and the codec EOS id. */
    int sampleToken(float[] logits) {
        // Skips ids 2048..3071 except tokCodecEos (2150); ties keep the lower id. If the EOS logit
        // is the largest allowed value, 2150 is returned and generate stops.
        int best = 0;
        float max = -1e30f;
        for (int i = 0; i < codecVocab; i++) {
            if (i >= 2048 && i != tokCodecEos) continue;
            if (logits[i] > max) {
                max = logits[i];
                best = i;
            }
        }
        return best;
    }

    /**
     * Runs {@code prefill} through the backbone, then decodes frames until the codec EOS
     * token or {@code maxFrames}. Each row holds the first-codebook token followed by the
     * 15 predicted codes. The next input sums the frame's embeddings (from {@code force}
     * when given) with {@code trailing[frame]}, or {@code ttsPad} once that runs out.
     */
    public int[][] generate(float[][] prefill, float[][] trailing,
                            float[] ttsPad, int maxFrames, int[][] force) {
        // One slot per prefill row and per decoded frame, plus two. Prefill 9 with maxFrames 48
        // gives 59 slots, so each cache takes 28 × 59 × 1024 × 2 = 3,383,296 bytes.
        slotCount = prefill.length + maxFrames + 2;
        long cacheK = alloc((long) numLayers * slotCount * kvSize * 2L);
        long cacheV = alloc((long) numLayers * slotCount * kvSize * 2L);
        int slot = 0;
        long hEnd = 0L;
        // Prefill must hold at least one row; hEnd ends as the normed state of its last row.
        for (float[] row : prefill) hEnd = runBackbone(row, slot++, cacheK, cacheV);

        List<int[]> detCodes = new ArrayList<>();
        int frameIndex = 0;
        while (detCodes.size() < maxFrames) {
            float[] logits = projectLogits(hEnd);
            // When force is given it must have a row for every frame reached, each with codeGroups
            // entries, and the model's logits are ignored for the first token.
            int tok = force != null ? force[frameIndex][0] : sampleToken(logits);
            // EOS ends decoding before a row is added, so the EOS frame never appears in the
            // result.
            if (tok == tokCodecEos) break;
            // Entries 1..15 of the forced row become the predictor's forced tokens.
            int[] forcedRest = force != null ? Arrays.copyOfRange(force[frameIndex], 1, codeGroups) : null;
            int[] codes = predictCodes(hEnd, tok, forcedRest);
            int[] row = new int[codeGroups];
            row[0] = tok;
            System.arraycopy(codes, 0, row, 1, 15);
            detCodes.add(row);

            // The next input comes from the forced row when present, otherwise from the frame just
            // predicted.
            int[] used = force != null ? force[frameIndex] : row;
            float[] frame = textEmbedRow(used[0]);
            for (int g = 0; g < 15; g++) {
                float[] e = cpEmbedRow(g, used[g + 1]);
                for (int d = 0; d < hiddenSize; d++) frame[d] += e[d];
            }
            // With three trailing rows, frames 0, 1 and 2 add them; every later frame adds ttsPad.
            float[] textAdd = frameIndex < trailing.length ? trailing[frameIndex] : ttsPad;
            for (int d = 0; d < hiddenSize; d++) frame[d] += textAdd[d];
            // Each frame takes the next slot after the prefill, so the caches grow by one position
            // per frame.
            hEnd = runBackbone(frame, slot++, cacheK, cacheV);
            frameIndex++;
        }
        CudaRuntime.free(cacheK);
        CudaRuntime.free(cacheV);
        return detCodes.toArray(new int[0][]);
    }

    /**
     * Compares only the common prefix of both arrays; returns 0 when either is empty.
     */
    static double maxAbsDiff(float[] a, float[] b) {
        double m = 0;
        for (int i = 0, n = Math.min(a.length, b.length); i < n; i++)
            m = Math.max(m, Math.abs(a[i] - b[i]));
        return m;
    }

    public static void main(String[] args) throws Exception {
        // Talker, PTX and codec paths come from system properties with built-in defaults.
        CudaRuntime.requireAvailable();
        Path talker = Path.of(System.getProperty(STRINGS[10], STRINGS[34]));
        String ptxDir = System.getProperty(STRINGS[47], STRINGS[50]);

        // ── Speak mode: synthesize a text and write it as a WAV file ─────────
        if (args.length > 0 && args[0].equals(STRINGS[84])) {
            // Speak mode takes the text from args[1], or a default when none is given.
            String text = args.length > 1 ? args[1] : STRINGS[61];
            CudaTtsTalker dev = new CudaTtsTalker();
            dev.load(talker, ptxDir);
            String codecPath = System.getProperty(STRINGS[29], STRINGS[77]);
            CudaTtsCodec codec = new CudaTtsCodec();
            codec.load(Path.of(codecPath));
            // The tokenizer is built from the same GGUF file as the talker weights.
            Tokenizer tokenizer = GGUFTokenizerLoader.createBuilderWithBuiltins().build().fromLocal(talker);
            int imStart = 151644;
            int imEnd = 151645;
            List<Integer> ids = new ArrayList<>();
            // Appends each token id of s to ids in order.
            Consumer<String> encode = s -> {
                IntSequence sequence = tokenizer.encode(s);
                for (int i = 0; i < sequence.length(); i++) ids.add(sequence.intAt(i));
            };
            // The prompt is imStart, a header, the text, imEnd, a newline, imStart and a second
            // header.
            ids.add(imStart);
            encode.accept(STRINGS[48]);
            encode.accept(text);
            ids.add(imEnd);
            encode.accept("\n");
            ids.add(imStart);
            encode.accept(STRINGS[74]);
            int[] promptIds = ids.stream().mapToInt(Integer::intValue).toArray();
            long start = System.nanoTime();
            // No trailing rows are passed, so every frame adds promptTtsPad; decoding stops at EOS
            // or after 512 frames.
            int[][] codes = dev.generate(dev.assemblePrompt(promptIds, null), new float[0][],
                    dev.promptTtsPad(), 512, null);
            float[] wav = codec.decode(codes);
            double rms = 0;
            for (float sample : wav) rms += (double) sample * sample;
            // Math.max keeps the division valid when the decoded audio is empty.
            rms = Math.sqrt(rms / Math.max(1, wav.length));
            // Audio is 24 kHz, so 48,000 samples are reported as 2.0 seconds.
            byte[] wavBytes = WavWriter.toWav(wav, 24000);
            Files.write(Path.of(STRINGS[2]), wavBytes);
            System.out.printf(STRINGS[75], text, codes.length, wav.length, wav.length / 24000.0, rms,
                    (System.nanoTime() - start) / 1e9, wavBytes.length);
            return;
        }

        CudaTtsTalker dev = new CudaTtsTalker();
        dev.load(talker, ptxDir);
        TtsTalker cpu = new TtsTalker();
        cpu.load(talker);

        // ── Phase 1: one backbone layer, CPU vs device ──────────────────────
        float[] h = new float[hiddenSize];
        // A deterministic input: values 0.05 × sin(0.013 i), all within ±0.05.
        for (int i = 0; i < h.length; i++) h[i] = (float) (0.05 * Math.sin(0.013 * i));
        cpu.capLayer = 0; cpu.capHidden = new float[1][];
        // slotCount 2 matches the two-slot caches allocated for the device step below.
        dev.captureLayer = 0; dev.slotCount = 2;
        cpu.backboneStep(h, 0, new float[numLayers][2 * kvSize],
                new float[numLayers][2 * kvSize]);
        // Each cache is 28 × 2 × 1024 × 2 = 114,688 bytes.
        dev.runBackbone(h, 0, dev.alloc((long) numLayers * 2 * kvSize * 2L),
                dev.alloc((long) numLayers * 2 * kvSize * 2L));
        float cpuMag = 0; for (float v : cpu.capHidden[0]) cpuMag = Math.max(cpuMag, Math.abs(v));
        float devMag = 0; for (float v : dev.snapAttn) devMag = Math.max(devMag, Math.abs(v));
        System.out.printf(STRINGS[16],
                maxAbsDiff(cpu.capHidden[0], dev.snapResidual), cpuMag,
                100.0 * maxAbsDiff(cpu.capHidden[0], dev.snapResidual) / Math.max(1e-6f, cpuMag),
                devMag);

        // Host rmsnorm with layer 0's attention norm weights vs the device's normed input.
        float[] convNormed = dev.readFloats(dev.attnNorm0Dev(), hiddenSize);
        float[] handNormed = new float[hiddenSize];
        double rowMeanSq = 0;
        for (float v : h) rowMeanSq += (double) v * v;
        // rmsNormScale = 1 / sqrt(mean of the 2048 squares + 1e-6), then each element is scaled by
        // it and by layer 0's norm weight.
        float rmsNormScale = (float) (1.0 / Math.sqrt(rowMeanSq / hiddenSize + 1e-6));
        for (int i = 0; i < hiddenSize; i++) handNormed[i] = h[i] * rmsNormScale * convNormed[i];
        System.out.printf(STRINGS[30], maxAbsDiff(handNormed, dev.snapNormed),
                dev.snapNormed[0], dev.snapNormed[1], handNormed[0], handNormed[1]);

        // Host V projection from the device's F16 V weights vs the device's own V output.
        float[] convVW = dev.downH(dev.vW0Dev(), hiddenSize * kvSize);
        // Multiplies the 1024 × 2048 F16 weights by the device's own normed input, so only the V
        // projection step is compared.
        float[] probeV = new float[kvSize];
        for (int i = 0; i < kvSize; i++) {
            float s = 0;
            for (int d = 0; d < hiddenSize; d++) s += convVW[i * hiddenSize + d] * dev.snapNormed[d];
            probeV[i] = s;
        }
        System.out.printf(STRINGS[70], maxAbsDiff(probeV, dev.snapValue),
                dev.snapValue[0], dev.snapValue[1], probeV[0], probeV[1]);

        // Attention output per head vs the V head shared by its KV group.
        double maxDiff = 0;
        // At position 0 attention sees a single cached entry, so each head's output must equal the
        // V head of its group, head / 2; head 5 maps to KV head 2.
        for (int head = 0; head < numHeads; head++) {
            for (int d = 0; d < headDim; d++) {
                maxDiff = Math.max(maxDiff, Math.abs(
                        dev.snapOut[head * headDim + d] - dev.snapValue[(head / (numHeads / numKvHeads)) * headDim + d]));
            }
        }
        System.out.printf(STRINGS[14], maxDiff);
        // Capture is turned off so later steps skip the snapshot copies.
        cpu.capLayer = -1; dev.captureLayer = -1;

        // Multi-step: both backbones fed the same 5-row sequence, final hidden and head compared.
        float[][] seq = new float[5][hiddenSize];
        // Each row continues the sine from where the previous one ended, so the five rows differ.
        for (int t = 0; t < seq.length; t++) for (int i = 0; i < seq[t].length; i++)
            seq[t][i] = (float) (0.05 * Math.sin(0.013 * (t * hiddenSize + i)));
        float[][] capK = new float[numLayers][(seq.length + 2) * kvSize];
        float[][] capV = new float[numLayers][(seq.length + 2) * kvSize];
        float[] cpuSeqH = null;
        for (int t = 0; t < seq.length; t++) cpuSeqH = cpu.backboneStep(seq[t], t, capK, capV);
        float[] cpuHeadLogits = cpu.codecHead(cpuSeqH);
        // Seven slots cover the five rows plus two spare.
        dev.slotCount = seq.length + 2;
        long kCacheAll = dev.alloc((long) numLayers * (seq.length + 2) * kvSize * 2L);
        long vCacheAll = dev.alloc((long) numLayers * (seq.length + 2) * kvSize * 2L);
        long seqHDev = 0;
        for (int t = 0; t < seq.length; t++) seqHDev = dev.runBackbone(seq[t], t, kCacheAll, vCacheAll);
        float[] devSeqH = dev.readFloats(seqHDev, hiddenSize);
        float[] devHeadLogits = dev.projectLogits(seqHDev);
        System.out.printf(STRINGS[17], maxAbsDiff(cpuSeqH, devSeqH), maxAbsDiff(cpuHeadLogits, devHeadLogits),
                dev.sampleToken(cpuHeadLogits), dev.sampleToken(devHeadLogits));

        // ── Phase 2: code predictor with forced tokens ──────────────────────
        int[] forced = new int[15];
        // Forced tokens are (37i + 5) mod 2048: i = 0 gives 5, i = 1 gives 42, i = 14 gives 523.
        for (int i = 0; i < forced.length; i++) forced[i] = (i * 37 + 5) % 2048;
        int[] cpuHeads = cpu.codePredict(cpuSeqH, cpu.codecEmbed(200), forced);
        int[] devHeads = dev.predictCodes(seqHDev, 200, forced);
        int mismatches = 0;
        for (int i = 0; i < 15; i++) if (cpuHeads[i] != devHeads[i]) mismatches++;
        System.out.printf(STRINGS[35], Arrays.toString(cpuHeads), Arrays.toString(devHeads), mismatches);

        // Same prediction, fed the CPU backbone's hidden state instead of the device's.
        long cpuHDev = dev.alloc(8192L);
        dev.writeFloats(cpuHDev, cpuSeqH);
        int[] cpuFedHeads = dev.predictCodes(cpuHDev, 200, forced);
        int cpuFedMismatches = 0;
        for (int i = 0; i < 15; i++) if (cpuHeads[i] != cpuFedHeads[i]) cpuFedMismatches++;
        // The pass label needs the backbone difference below 2.0 and no mismatch in the run fed
        // the CPU hidden state.
        System.out.printf(STRINGS[38], Arrays.toString(cpuHeads), Arrays.toString(cpuFedHeads), cpuFedMismatches,
                maxAbsDiff(cpuSeqH, devSeqH) < 2.0 && cpuFedMismatches == 0 ? STRINGS[31] : STRINGS[53]);

        // ── Phase 4: greedy generation, CPU vs device codes and decoded audio ─
        if (args.length == 0 || !args[0].equals(STRINGS[37])) return;
        // Greedy CPU decoding with no repetition penalty, so both sides pick tokens the same way.
        cpu.doSample = false;
        cpu.repPenalty = 1.0f;
        int[] promptIds = {151644, 9612, 151645, 151644, 9612};
        float[][] prefill = cpu.assemblePrompt(promptIds, null);
        float[] ttsPadEmbed = cpu.promptTtsPad;
        int[][] cpuCodes = cpu.generate(prefill, new float[0][], ttsPadEmbed, 48, null);
        // Both generators receive the same CPU-built prefill and pad row.
        int[][] devCodes = dev.generate(prefill, new float[0][], ttsPadEmbed, 48, null);
        // firstDiv stays -1 when every common row matches.
        int common = Math.min(cpuCodes.length, devCodes.length), firstDiv = -1, unequalRows = 0;
        for (int i = 0; i < common; i++) {
            boolean same = true;
            for (int j = 0; j < 16; j++) if (cpuCodes[i][j] != devCodes[i][j]) { same = false; break; }
            if (!same) { if (firstDiv < 0) firstDiv = i; unequalRows++; }
        }
        int firstCodeDiffs = 0;
        for (int i = 0; i < common; i++) if (cpuCodes[i][0] != devCodes[i][0]) firstCodeDiffs++;
        System.out.printf(STRINGS[55], cpuCodes.length, devCodes.length, common - unequalRows, common,
                firstDiv, firstCodeDiffs, common);

        // One codec path serves both the device and the CPU decoder.
        String codecPath = System.getProperty(STRINGS[20], STRINGS[66]);
        CudaTtsCodec devCodec = new CudaTtsCodec();
        devCodec.load(Path.of(codecPath));
        float[] devWav = devCodec.decode(devCodes);

        TtsCodec cpuCodec = new TtsCodec();
        cpuCodec.load(Path.of(codecPath));
        float[] cpuWav = cpuCodec.decode(cpuCodes);

        double devRms = 0, cpuRms = 0;
        for (float s : devWav) devRms += (double) s * s;
        for (float s : cpuWav) cpuRms += (double) s * s;
        devRms = Math.sqrt(devRms / Math.max(1, devWav.length));
        cpuRms = Math.sqrt(cpuRms / Math.max(1, cpuWav.length));
        System.out.printf(STRINGS[72], devWav.length, devRms, cpuWav.length, cpuRms);
    }

    /**
     * Decodes one packed block of length-prefixed strings into {@code table} starting at
     * {@code count}; returns the new count.
     */
    private static int unpackStrings(String packed, int firstLength, int key, String[] table, int count) {
        // Reads a packed string of blocks: each block's length comes from the previous block's
        // trailing char, or from firstLength for the first. Each char at block position i is XORed
        // with key ^ mask(i % 7), and the interned result goes into table[count].
        int length = firstLength;
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            table[count++] = new String(chars).intern();
            index += length;
            // Stops once the index passes the end; otherwise the char at index gives the next
            // block's length, and the increment at the top of the loop skips it.
            if (index >= packed.length()) {
                return count;
            }
            length = packed.charAt(index);
        }
    }

    /**
     * A seven-entry cycle; every position of 6 or more, after the modulo in unpackStrings, falls
     * to the default.
     */
    private static int mask(int position) {
        switch (position) {
            case 0:
                return 3;
            case 1:
                return 87;
            case 2:
                return 72;
            case 3:
                return 68;
            case 4:
                return 65;
            case 5:
                return 84;
            default:
                return 73;
        }
    }
}
