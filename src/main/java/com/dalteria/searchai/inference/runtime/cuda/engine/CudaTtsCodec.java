/*
 * Decodes a grid of codebook indices (NQ per time step) into mono PCM samples on a CUDA device,
 * mirroring the CPU TtsCodec. load must run first. It maps the GGUF file and loads the kernel
 * module. It resolves kernel handles into kernelFunctions and uploads each tensor whose name
 * starts with a fixed prefix into devicePointers as FP32. decode then chains composite helpers,
 * each of which allocates its output on the device and launches named kernels through
 * launchKernel. packArgs marshals those kernel arguments into the shared ARENA. main runs both
 * decoders on the same synthetic codes and prints per-stage and PCM differences with timings.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;
import com.dalteria.searchai.inference.runtime.cpu.engine.QuantMatmul;
import com.dalteria.searchai.inference.runtime.cpu.engine.TtsCodec;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GPU port of {@code TtsCodec}. The codec tensors are dequantised to FP32
 * once at load and kept as device pointers; decoding runs as CUDA kernels
 * loaded from a compiled module (codebook sum, pre-conv, transformer stack,
 * two upsampling blocks, four transposed-conv stages with three residual
 * units each, final conv).
 *
 * <p>When {@code stages} is set, intermediate results are copied back under
 * stage names so they can be compared with {@link TtsCodec}'s {@code stages} map.
 */
public final class CudaTtsCodec {

    /**
     * decode uses NQ both as the number of codes per time step and as the count of quantizer
     * passes, and passes LATENT, CB_DIM and CB_SIZE to the codebook kernel; LATENT is also the
     * channel count of the summed latent.
     */
    public static final int SR = 24000, UPS = 1920, NQ = 16, CB_SIZE = 2048, CB_DIM = 256, LATENT = 512;

    /**
     * decode reads upRates[i] for i from 0 to 3 as the stride of each transposed-conv stage, uses
     * twice that rate as its kernel size, and multiplies the time length by it.
     */
    static final int[] upRates;
    /**
     * Dilation for residual unit j of each stage, passed to the three convBlock calls in order: 1,
     * 3, then 9.
     */
    static final int[] dilations;
    static final int LAYERS = 8;
    static final int MODEL_DIM = 512;
    static final int HEADS = 16;
    static final int HEAD_DIM = 64;
    /**
     * transformerLayer passes the literals 16, 64 and 72 to the attention kernel, equal to HEADS,
     * HEAD_DIM and HEAD_STRIDE.
     */
    static final int HEAD_STRIDE = 72;
    /**
     * Backs host staging buffers, packed kernel arguments and the file mapping; memory from it
     * lives until the arena is closed, so each upload, download and launch adds to it.
     */
    static final Arena ARENA;

    /**
     * Maps tensor name to the device address of its FP32 copy, filled by load; getPointer throws
     * on a missing name, while getPointerOrZero yields 0.
     */
    final Map<String, Long> devicePointers = new HashMap<>();
    /**
     * Holds the GGUF shape of each uploaded tensor, keyed like devicePointers.
     */
    final Map<String, long[]> tensorShapes = new HashMap<>();
    long moduleHandle;
    /**
     * Maps kernel name to the function handle resolved from moduleHandle in load; launchKernel
     * looks kernels up here by name.
     */
    final Map<String, Long> kernelFunctions = new HashMap<>();

    GGUF gguf;
    /**
     * Read-only mapping of the whole GGUF file; tensor offsets are relative to tensorDataOffset
     * within it.
     */
    MemorySegment mappedFile;
    long tensorDataOffset;

    /**
     * While null, captureStage does nothing; assign a map before decode to record intermediates as
     * flat row-major arrays of rows*cols floats.
     */
    public Map<String, float[]> stages = null;

    /**
     * Built once in the static initializer; kernel names, tensor-name pieces, property keys and
     * printf formats are all looked up from it by index.
     */
    private static final String[] STRINGS;

    static {
        // Each chunk's length is the character just before it in the source, and each character is
        // XORed with key ^ salt, where salt is chosen by the character index mod 7; the result is
        // interned and appended to the table.
        String[] table = new String[107];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\b';
        int pos = -1;
        decoding:
        while (true) {
            int key = 116;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int phase = -1;
            // The first pass (key 116) keeps jumping back to decoding until its source is used up;
            // then source, key (111) and chunk length are reset, and phase 0 marks the second
            // pass, which leaves the whole loop when it runs out.
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int salt;
                    switch (k % 7) {
                        case 0:
                            salt = 50;
                            break;
                        case 1:
                            salt = 63;
                            break;
                        case 2:
                            salt = 117;
                            break;
                        case 3:
                            salt = 28;
                            break;
                        case 4:
                            salt = 51;
                            break;
                        case 5:
                            salt = 111;
                            break;
                        default:
                            salt = 67;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ salt));
                }
                String decoded = new String(chars).intern();
                table[count++] = decoded;
                if (phase == 0) {
                    if ((pos += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(pos);
                    } else {
                        break decoding;
                    }
                } else {
                    if ((pos += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(pos);
                        continue decoding;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\f';
                    pos = -1;
                }
                key = 111;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                phase = 0;
            }
        }
        STRINGS = table;
        upRates = new int[]{};
        dilations = new int[]{1, 3, 9};
        ARENA = Arena.ofShared();
    }

    /**
     * Each argument goes into its own 8-byte slot of store, and ptrs holds each slot's address;
     * the return value is the address of a one-word cell holding ptrs' address. Long takes all 8
     * bytes, while Integer and Float use the low 4; any other type throws. For packArgs(p, 512,
     * 1e-5f), the slots sit at offsets 0, 8 and 16.
     */
    static long packArgs(Object... args) {
        MemorySegment store = ARENA.allocate(8L * args.length, 8);
        MemorySegment ptrs = ARENA.allocate(8L * args.length, 8);
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Long v) store.set(ValueLayout.JAVA_LONG, 8L * i, v);
            else if (args[i] instanceof Integer v) store.set(ValueLayout.JAVA_INT, 8L * i, v);
            else if (args[i] instanceof Float v) store.set(ValueLayout.JAVA_FLOAT, 8L * i, v);
            else throw new IllegalArgumentException();
            ptrs.set(ValueLayout.JAVA_LONG, 8L * i, store.address() + 8L * i);
        }
        MemorySegment out = ARENA.allocate(8, 8);
        out.set(ValueLayout.JAVA_LONG, 0, ptrs.address());
        return out.address();
    }

    /**
     * Ceiling division by 256, the block size used by the element-wise launches: 1024 elements
     * give 4 blocks and 1025 give 5.
     */
    static int blocksFor(long n) {
        return (int) ((n + 255) / 256);
    }

    long deviceAlloc(long bytes) {
        return CudaRuntime.malloc(bytes);
    }

    /**
     * Stages the floats in an arena buffer, then copies it host to device; the size is 4 bytes per
     * float.
     */
    long uploadFloats(float[] data) {
        long p = deviceAlloc((long) data.length * 4L);
        MemorySegment src = ARENA.allocate((long) data.length * 4L);
        MemorySegment.copy(data, 0, src, ValueLayout.JAVA_FLOAT, 0, data.length);
        CudaRuntime.memcpyHtoD(p, 0, src.address(), (long) data.length * 4L);
        return p;
    }

    long uploadInts(int[] data) {
        long p = deviceAlloc((long) data.length * 4L);
        MemorySegment src = ARENA.allocate((long) data.length * 4L);
        MemorySegment.copy(data, 0, src, ValueLayout.JAVA_INT, 0, data.length);
        CudaRuntime.memcpyHtoD(p, 0, src.address(), (long) data.length * 4L);
        return p;
    }

    /**
     * n counts 4-byte elements, not bytes; decode relies on the zeroing because each quantizer
     * launch adds into this buffer.
     */
    long allocZeroed(long n) {
        long p = deviceAlloc(n * 4L);
        CudaRuntime.memsetD8(p, 0, n * 4L, (byte) 0);
        return p;
    }

    /**
     * Copies device to an arena buffer, then into a new Java array of n floats.
     */
    float[] downloadFloats(long p, int n) {
        MemorySegment dst = ARENA.allocate((long) n * 4L);
        CudaRuntime.memcpyDtoH(dst.address(), p, 0, (long) n * 4L);
        float[] r = new float[n];
        MemorySegment.copy(dst, ValueLayout.JAVA_FLOAT, 0, r, 0, n);
        return r;
    }

    /**
     * The grid is gx by gy by 1 and the block is block by 1 by 1 threads; sharedMem is passed as
     * the shared-memory size, and 0L as the stream.
     */
    void launchKernel(String name, int gx, int gy, int block, int sharedMem, Object... args) {
        CudaRuntime.launchKernel(kernelFunctions.get(name), gx, gy, 1, block, 1, 1, sharedMem, 0L,
                packArgs(args));
    }

    // Copies a device buffer back to the host under the given name, only while stages are recorded.
    void captureStage(String name, long p, int rows, int cols) {
        if (stages == null)
            return;
        stages.put(name, downloadFloats(p, rows * cols));
    }

    /**
     * Used for tensors that must exist; the message is a fixed prefix followed by the missing
     * name.
     */
    long getPointer(String n) {
        Long v = devicePointers.get(n);
        if (v == null)
            throw new IllegalArgumentException(STRINGS[91] + n);
        return v;
    }

    /**
     * Yields 0 instead of throwing, for bias tensors passed to the conv kernels.
     */
    long getPointerOrZero(String n) {
        return devicePointers.getOrDefault(n, 0L);
    }

    // ====================== load ======================
    public synchronized void load(Path codecGguf) throws Exception {
        gguf = GGUF.read(codecGguf);
        FileChannel ch = FileChannel.open(codecGguf, StandardOpenOption.READ);
        // The mapping is tied to ARENA, so it stays valid after this method returns.
        mappedFile = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), ARENA);
        tensorDataOffset = gguf.getTensorDataOffset();
        // The module bytes come from a fixed file name inside a directory taken from a system
        // property, with a default directory.
        moduleHandle = CudaRuntime.loadModule(
                Files.readAllBytes(Path.of(System.getProperty(STRINGS[18], STRINGS[69]), STRINGS[7])));
        // Resolves sixteen kernel handles by name before any tensor is uploaded.
        for (String k : new String[] { STRINGS[44], STRINGS[37], STRINGS[71], STRINGS[64], STRINGS[54], STRINGS[45],
                STRINGS[94], STRINGS[22], STRINGS[4], STRINGS[17], STRINGS[106], STRINGS[60], STRINGS[50], STRINGS[47],
                STRINGS[33], STRINGS[61] }) {
            kernelFunctions.put(k, CudaRuntime.getFunction(moduleHandle, k));
        }
        // Dequant every codec tensor to FP32 once; per-op weights become
        // persistent device pointers.
        for (TensorEntry info : gguf.getTensors()) {
            String name = info.name();
            if (!name.startsWith(STRINGS[2]))
                continue;
            // The element count is the product of the dimensions, for example 524288 for a 512 by
            // 1024 tensor; the casts below require it to fit in an int.
            long total = 1;
            for (long d : info.shape())
                total *= d;
            float[] hostBuf = new float[(int) total];
            // Dequantises the whole tensor as one row, starting at its absolute offset in the
            // mapped file.
            QuantMatmul.dequantRow(mappedFile, info.ggmlType(), tensorDataOffset + info.offset(), (int) total, hostBuf);
            devicePointers.put(name, uploadFloats(hostBuf));
            tensorShapes.put(name, info.shape());
        }
        System.err.println(STRINGS[56] + devicePointers.size() + STRINGS[15]);
    }

    // ====================== codec op composites ======================
    long conv1d(long input, String prefix, int inCh, int outCh, int k, int dilation, int tBufSize) {
        long out = deviceAlloc((long) outCh * tBufSize * 4L);
        launchKernel(STRINGS[95], blocksFor((long) outCh * tBufSize), 1, 256, 0, input,
                getPointer(prefix + STRINGS[66]), getPointerOrZero(prefix + STRINGS[8]), out, inCh, outCh, tBufSize, k,
                dilation);
        return out;
    }

    /**
     * The output length is tIn * stride; for example, 10 steps at stride 2 give 20.
     */
    long convTranspose1d(long input, String prefix, int inCh, int outCh, int k, int stride, int tIn) {
        int tOut = tIn * stride;
        long out = deviceAlloc((long) outCh * tOut * 4L);
        launchKernel(STRINGS[41], blocksFor((long) outCh * tOut), 1, 256, 0, input,
                getPointer(prefix + STRINGS[85]), getPointerOrZero(prefix + STRINGS[104]), out, inCh, outCh, tIn, k,
                stride);
        return out;
    }

    /**
     * Produces outDim rows of tBufSize values; with hasBias true the bias tensor must exist, or
     * getPointer throws.
     */
    long denseLayer(long a, String p, boolean hasBias, int inDim, int outDim, int tBufSize) {
        long c = deviceAlloc((long) outDim * tBufSize * 4L);
        launchKernel(STRINGS[10], blocksFor((long) outDim * tBufSize), 1, 256, 0, a, getPointer(p + STRINGS[66]),
                hasBias ? getPointer(p + STRINGS[8]) : 0L, c, inDim, outDim, tBufSize);
        return c;
    }

    /**
     * A device-to-device copy, so that a kernel can rewrite the copy in place while the source
     * survives for the residual combine.
     */
    long cloneBuffer(long src, int totalElements) {
        long clone = deviceAlloc((long) totalElements * 4L);
        CudaRuntime.memcpyDtoD(clone, 0, src, 0, (long) totalElements * 4L);
        return clone;
    }

    /**
     * Takes 1024 channels per step, projects them to 512, runs eight transformer layers that all
     * update the same buffer, then a per-step kernel (1024 bytes shared, eps 1e-5), and projects
     * back to 1024.
     */
    long decoderStack(long input, int tBufSize) {
        long hidden = denseLayer(input, STRINGS[83], true, 1024, LATENT, tBufSize);
        for (int i = 0; i < 8; i++) hidden = transformerLayer(hidden, i, tBufSize);
        launchKernel(STRINGS[22], tBufSize, 1, 256, 1024, hidden, getPointer(STRINGS[1]), 512, tBufSize, 1e-5f);
        return denseLayer(hidden, STRINGS[28], true, 512, 1024, tBufSize);
    }

    long transformerLayer(long input, int idx, int tBufSize) {
        String b = STRINGS[36] + idx + "";
        // h is a copy, so the in-place kernel below leaves input intact for the residual step.
        long h = cloneBuffer(input, 512 * tBufSize);
        launchKernel(STRINGS[55], tBufSize, 1, 256, 1024, h, getPointer(b + STRINGS[97]), 512, tBufSize, 1e-5f);
        // Q, K and V each hold 1024 values per step, which matches 16 heads of 64.
        long Q = denseLayer(h, b + STRINGS[93], false, 512, 1024, tBufSize);
        long K = denseLayer(h, b + STRINGS[90], false, 512, 1024, tBufSize);
        long V = denseLayer(h, b + STRINGS[20], false, 512, 1024, tBufSize);
        // These two launches cover 512*tBufSize threads, half of the 1024*tBufSize elements in Q
        // or K.
        launchKernel(STRINGS[57], blocksFor(512L * tBufSize), 1, 256, 0, Q, 16, 64, tBufSize);
        launchKernel(STRINGS[60], blocksFor(512L * tBufSize), 1, 256, 0, K, 16, 64, tBufSize);
        long attnOut = deviceAlloc(1024L * tBufSize * 4L);
        // The grid has one block per head and time step (16 by tBufSize) of 128 threads, with
        // tBufSize*4 bytes of shared memory; at 10 steps that is 40 bytes.
        launchKernel(STRINGS[88], 16, tBufSize, 128, tBufSize * 4, Q, K, V, attnOut, 16, 64, tBufSize, 72);
        long attnProj = denseLayer(attnOut, b + STRINGS[48], false, 1024, 512, tBufSize);
        // Writes the combination of input, attnProj and a per-layer tensor back into input, so
        // input now carries the post-attention state.
        launchKernel(STRINGS[19], blocksFor(512L * tBufSize), 1, 256, 0, input, attnProj,
                getPointer(b + STRINGS[9]), 512, tBufSize);
        // This copy is taken after input was updated, so the feed-forward branch starts from the
        // post-attention values.
        long h2 = cloneBuffer(input, 512 * tBufSize);
        launchKernel(STRINGS[22], tBufSize, 1, 256, 1024, h2, getPointer(b + STRINGS[58]), 512, tBufSize, 1e-5f);
        long W1 = denseLayer(h2, b + STRINGS[63], false, 512, 1024, tBufSize);
        long W3 = denseLayer(h2, b + STRINGS[53], false, 512, 1024, tBufSize);
        // W2 is computed from W1 afterwards, so this kernel's result over W1 and W3 must land in
        // W1.
        launchKernel(STRINGS[21], blocksFor(1024L * tBufSize), 1, 256, 0, W1, W3, 1024L * tBufSize);
        long W2 = denseLayer(W1, b + STRINGS[26], false, 1024, 512, tBufSize);
        launchKernel(STRINGS[50], blocksFor(512L * tBufSize), 1, 256, 0, input, W2,
                getPointer(b + STRINGS[23]), 512, tBufSize);
        // Returns the same pointer it was given, updated in place.
        return input;
    }

    /**
     * Doubles the time length with a kernel-2, stride-2 transposed conv. It then runs a kernel-7
     * conv kernel, a per-step kernel with eps 1e-6, a 4x expansion, an element-wise kernel and a
     * projection back. The result is combined into the upsampled buffer. With chIn 1024 and 10
     * steps, tUp is 20 and the expansion holds 4096 by 20 floats.
     */
    long attentionBlock(long input, int blockIdx, int chIn, int tBufSize) {
        String ab = STRINGS[74] + blockIdx + "";
        long snaked = convTranspose1d(input, ab + STRINGS[80], chIn, chIn, 2, 2, tBufSize);
        int tUp = tBufSize * 2;
        captureStage(STRINGS[87] + blockIdx + STRINGS[52], snaked, chIn, tUp);
        long gainBuf = deviceAlloc((long) chIn * tUp * 4L);
        launchKernel(STRINGS[32], blocksFor((long) chIn * tUp), 1, 256, 0, snaked, getPointer(ab + STRINGS[96]),
                getPointerOrZero(ab + STRINGS[49]), gainBuf, chIn, tUp, 7);
        launchKernel(STRINGS[100], tUp, 1, 256, 1024, gainBuf, getPointer(ab + STRINGS[82]),
                getPointer(ab + STRINGS[13]), chIn, tUp, 1e-6f);
        long projOutputBuf = denseLayer(gainBuf, ab + STRINGS[14], true, chIn, 4 * chIn, tUp);
        launchKernel(STRINGS[67], blocksFor(4L * chIn * tUp), 1, 256, 0, projOutputBuf, 4L * chIn * tUp);
        long outProjBuf = denseLayer(projOutputBuf, ab + STRINGS[92], true, 4 * chIn, chIn, tUp);
        launchKernel(STRINGS[50], blocksFor((long) chIn * tUp), 1, 256, 0, snaked,
                outProjBuf, getPointer(ab + STRINGS[77]), chIn, tUp);
        captureStage(STRINGS[81] + blockIdx + STRINGS[46], snaked, chIn, tUp);
        return snaked;
    }

    /**
     * Input holds outCh rows of tBufSize. The branch works on a copy through a kernel-7 dilated
     * conv and a 1x1 conv, and the last kernel folds it back into input over outCh*tBufSize
     * elements.
     */
    long convBlock(long input, int bi, int j, int outCh, int dilation, int tBufSize) {
        String p = STRINGS[73] + bi + STRINGS[24] + j + "";
        long hLong = cloneBuffer(input, outCh * tBufSize);
        launchKernel(STRINGS[103], blocksFor((long) outCh * tBufSize), 1, 256, 0, hLong,
                getPointer(p + STRINGS[40]), getPointer(p + STRINGS[102]), outCh, tBufSize);
        long conv1Out = conv1d(hLong, p + STRINGS[79], outCh, outCh, 7, dilation, tBufSize);
        launchKernel(STRINGS[54], blocksFor((long) outCh * tBufSize), 1, 256, 0, conv1Out,
                getPointer(p + STRINGS[72]), getPointer(p + STRINGS[12]), outCh, tBufSize);
        long h1x1 = conv1d(conv1Out, p + STRINGS[59], outCh, outCh, 1, 1, tBufSize);
        launchKernel(STRINGS[38], blocksFor((long) outCh * tBufSize), 1, 256, 0, input, h1x1, (long) outCh * tBufSize);
        return input;
    }

    // ====================== decode ======================
    public float[] decode(int[][] codes) {
        int tCur = codes.length;
        // Codes are flattened row-major, so t=2, c=3 lands at index 35; each row of codes needs at
        // least NQ entries.
        int[] flatCodes = new int[tCur * NQ];
        for (int t = 0; t < tCur; t++) {
            for (int c = 0; c < NQ; c++)
                flatCodes[t * NQ + c] = codes[t][c];
        }
        long codesGpu = uploadInts(flatCodes);
        long rvqSummed = allocZeroed((long) LATENT * tCur);
        // Accumulate each quantizer's codebook contribution into the latent.
        for (int qi = 0; qi < NQ; qi++) {
            // Quantizer 0 uses its own codebook and projection tensors; quantizers 1 to 15 use
            // codebook qi-1 under another prefix and share a second projection.
            String dq = (qi == 0) ? STRINGS[16] : (STRINGS[89] + (qi - 1) + STRINGS[86]);
            String proj = (qi == 0) ? STRINGS[42] : STRINGS[65];
            launchKernel(STRINGS[43], blocksFor((long) LATENT * tCur), 1, 256, 0, getPointer(dq), getPointer(proj),
                    codesGpu, rvqSummed, LATENT, CB_DIM, CB_SIZE, tCur, qi, NQ);
        }
        captureStage(STRINGS[25], rvqSummed, LATENT, tCur);
        // Pre-conv from LATENT (512) to 1024 channels with kernel 3, keeping the time length.
        long h = conv1d(rvqSummed, STRINGS[31], LATENT, 1024, 3, 1, tCur);
        captureStage(STRINGS[0], h, 1024, tCur);

        h = decoderStack(h, tCur);
        captureStage(STRINGS[99], h, 1024, tCur);

        // Each block doubles the time length, so 10 code frames become 20 and then 40.
        for (int i = 0; i < 2; i++) {
            h = attentionBlock(h, i, 1024, tCur);
            tCur *= 2;
        }

        h = conv1d(h, STRINGS[68], 1024, 1536, 7, 1, tCur);
        int ch = 1536;
        captureStage(STRINGS[5], h, ch, tCur);

        // Each stage halves the channels, 1536 to 768, 384, 192 and then 96, and multiplies the
        // time length by upRates[i].
        for (int i = 0; i < 4; i++) {
            int stage = i + 1;
            int upRate = upRates[i];
            // The kernel size is twice the stride, so a rate of 4 gives a kernel of 8.
            int kernel = 2 * upRate;
            int chOut = ch / 2;
            launchKernel(STRINGS[54], blocksFor((long) ch * tCur), 1, 256, 0, h,
                    getPointer(STRINGS[62] + stage + STRINGS[105]), getPointer(STRINGS[62] + stage + STRINGS[27]),
                    ch, tCur);
            h = convTranspose1d(h, STRINGS[62] + stage + STRINGS[35], ch, chOut, kernel, upRate, tCur);
            ch = chOut;
            tCur *= upRate;
            for (int j = 0; j < 3; j++)
                h = convBlock(h, stage, j, ch, dilations[j], tCur);
            captureStage(STRINGS[98] + stage, h, ch, tCur);
        }

        launchKernel(STRINGS[54], blocksFor((long) ch * tCur), 1, 256, 0, h, getPointer(STRINGS[70]),
                getPointer(STRINGS[78]), ch, tCur);
        captureStage(STRINGS[51], h, ch, tCur);

        // Reduces the channels to one with kernel 7; the launch below then runs over those tCur
        // samples.
        long convF4 = conv1d(h, STRINGS[6], ch, 1, 7, 1, tCur);
        captureStage(STRINGS[11], convF4, 1, tCur);
        launchKernel(STRINGS[75], blocksFor(tCur), 1, 256, 0, convF4, (long) tCur);

        // The sample count is 4 * codes.length times the product of upRates.
        return downloadFloats(convF4, tCur);
    }

    // ====================== main: correctness vs CPU mirror + GPU timing ======================
    public static void main(String[] args) throws Exception {
        CudaRuntime.requireAvailable();
        // The model path comes from a system property, with a default path.
        Path gguf = Path.of(System.getProperty(STRINGS[34], STRINGS[84]));
        CudaTtsCodec codec = new CudaTtsCodec();
        codec.load(gguf);

        int T = 10;
        int[][] codes = new int[T][NQ];
        for (int t = 0; t < T; t++) {
            for (int c = 0; c < NQ; c++) {
                // Synthetic but deterministic codes that stay below CB_SIZE; for example, t=3, c=2
                // gives 47.
                codes[t][c] = (t * 7 + c * 13) % CB_SIZE;
            }
        }

        // Enabling capture before decode makes the GPU pass record its intermediates.
        codec.stages = new LinkedHashMap<>();
        long t0 = System.currentTimeMillis();
        float[] pcmGpu = codec.decode(codes);
        // This wall-clock time includes uploads, downloads and any stage captures, not just kernel
        // work.
        long tGpu = System.currentTimeMillis() - t0;

        TtsCodec cpu = new TtsCodec();
        cpu.load(gguf);
        cpu.stages = new LinkedHashMap<>();
        long t1 = System.currentTimeMillis();
        float[] pcmCpu = cpu.decode(codes);
        long tCpu = System.currentTimeMillis() - t1;

        for (String checkKey : codec.stages.keySet()) {
            float[][] cpuArr = cpu.stages.get(checkKey);
            // Stages that the CPU decoder did not record are skipped.
            if (cpuArr == null)
                continue;
            float[] gpuArr = codec.stages.get(checkKey);
            int nRows = cpuArr.length;
            int hiddenDim = cpuArr[0].length;
            double maxDiff = 0;
            for (int r = 0; r < nRows; r++) {
                for (int h = 0; h < hiddenDim; h++) {
                    // CPU stages are row arrays and GPU stages are flat, so element (r, h) sits at
                    // r*hiddenDim+h; a GPU array that is too short scores 1e9 there and fails the
                    // 1e-2 threshold.
                    long idx = (long) r * hiddenDim + h;
                    double d = (idx < gpuArr.length)
                            ? Math.abs(gpuArr[(int) idx] - cpuArr[r][h])
                            : 1e9;
                    if (d > maxDiff)
                        maxDiff = d;
                }
            }
            System.out.printf(STRINGS[30], checkKey, nRows, hiddenDim, maxDiff,
                    (maxDiff < 1e-2 ? STRINGS[76] : STRINGS[3]));
        }

        // Compares only the overlapping samples; the max(1, n) guard keeps the RMS defined when
        // either output is empty.
        int n = Math.min(pcmGpu.length, pcmCpu.length);
        double pcmMax = 0, rms = 0;
        for (int i = 0; i < n; i++) {
            double d = Math.abs(pcmGpu[i] - pcmCpu[i]);
            pcmMax = Math.max(pcmMax, d);
            rms += d * d;
        }
        rms = Math.sqrt(rms / Math.max(1, n));
        // A pass needs equal lengths as well as a maximum difference under 1e-2.
        System.out.printf(STRINGS[29], pcmGpu.length, tGpu,
                pcmCpu.length, tCpu, pcmMax, rms,
                (pcmGpu.length == pcmCpu.length && pcmMax < 1e-2 ? STRINGS[39] : STRINGS[101]));
    }
}
