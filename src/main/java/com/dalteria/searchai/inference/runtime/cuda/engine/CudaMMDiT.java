/*
 * Implements the flow-matching velocity predictor and Euler denoising loop on the GPU. load must
 * run first: it resolves kernels from three modules, maps the GGUF file, counts the transformer
 * blocks and uploads every weight, recording a type code per tensor. predictVelocity then projects
 * image tokens and text context into two hidden streams, builds a timestep embedding, runs each
 * block over both streams with joint attention, and projects the image stream back to 64 channels.
 * denoiseEdit calls predictVelocity once per scheduler step and integrates only the
 * generated-token rows.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.model.gguf.GGMLType;
import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;
import com.dalteria.searchai.inference.runtime.cpu.engine.FlowMatchScheduler;
import com.dalteria.searchai.inference.runtime.cpu.engine.QwenImageEdit;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Native CUDA path for the {@code Qwen-Image-Edit-2511} DiT denoiser.
 *
 * <p>This class only predicts flow-matching velocities through the DiT blocks.
 * Q4_K and Q6_K weights stay quantized on the device; all other weights are
 * uploaded as floats.</p>
 */
public final class CudaMMDiT implements QwenImageEdit.Denoiser {

    // <editor-fold defaultstate="collapsed" desc="Architecture Constants">
    static final int HIDDEN_SIZE = 3072;
    static final int NUM_HEADS = 24;
    static final int HEAD_DIM = 128;
    static final int MLP_DIM = 12288;
    static final int TEXT_DIM = 3584;
    static final int IN_CHANNELS = 64;
    static final float NORM_EPS = 1.0e-6f;
    /**
     * TILE_SIZE and ROW_TILE size the 2D grid of the batched matmul kernels; GROUP_SIZE is the
     * largest batch that still uses the row-tile kernels.
     */
    static final int TILE_SIZE = 64;
    static final int ROW_TILE = 64;
    static final int GROUP_SIZE = 8;
    // </editor-fold>

    private long mainModule;
    private long auxModule;
    private long normModule;
    /**
     * Kernel function handles keyed by kernel name, filled once in load and read by every launch
     * helper.
     */
    private final Map<String, Long> functionHandles = new HashMap<>();

    /**
     * GGUF metadata and the read-only mapping of the whole file; tensor bytes are located at
     * tensorDataOffset within the mapping.
     */
    private GGUF gguf;
    private MemorySegment weightSegment;
    private long tensorDataOffset;
    private int blockCount;

    /**
     * Device pointers keyed by tensor name, plus a type code per name: 12 for Q4_K, 14 for Q6_K, 0
     * for float matrices and -1 for float vectors.
     */
    private final Map<String, Long> deviceTensors = new HashMap<>();
    private final Map<String, Integer> tensorTypes = new HashMap<>();

    // Decoded once at class load; indexed by the kernel, tensor and log lookups below.
    private static final String[] STRINGS;

    static {
        // The first segment has a fixed length; each later segment's length is the character just
        // after the previous segment, and every character is XORed with the key combined with a
        // seven-entry mask cycled by position. When the first source runs out, a second source is
        // read the same way with its own key and starting length, then the loop stops.
        String[] decoded = new String[120];
        int[] masks = {121, 69, 17, 57, 37, 91, 67};
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 8;
        int pos = -1;
        int key = 7;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char) (chars[n] ^ (key ^ masks[n % 7]));
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = 9;
            pos = -1;
            key = 36;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public void load(Path mmditGguf, String ptxDir) throws Exception {
        // Modules are loaded before any getFunction call, because each handle is resolved from a
        // specific module.
        mainModule = CudaRuntime.loadModule(
                CudaVlm.readModuleImage(ptxDir, STRINGS[88]));
        auxModule = CudaRuntime.loadModule(
                CudaVlm.readModuleImage(ptxDir, STRINGS[33]));
        normModule = CudaRuntime.loadModule(
                CudaVlm.readModuleImage(ptxDir, STRINGS[22]));

        for (String name : new String[]{
                STRINGS[118],
                STRINGS[9],
                STRINGS[44],
                STRINGS[5],
                STRINGS[47],
                STRINGS[86],
                STRINGS[61],
                STRINGS[50],
                STRINGS[109],
                STRINGS[48],
                STRINGS[29],
        }) {
            functionHandles.put(name, CudaRuntime.getFunction(mainModule, name));
        }
        for (String name : new String[]{
                STRINGS[94],
                STRINGS[60],
                STRINGS[117],
                STRINGS[17],
                STRINGS[19],
                STRINGS[99],
        }) {
            functionHandles.put(name, CudaRuntime.getFunction(auxModule, name));
        }
        for (String name : new String[]{
                STRINGS[76],
                STRINGS[114],
        }) {
            functionHandles.put(name, CudaRuntime.getFunction(normModule, name));
        }

        // The file is mapped with an automatic arena, so the mapping stays valid as long as
        // weightSegment is reachable.
        gguf = GGUF.read(mmditGguf);
        FileChannel channel = FileChannel.open(mmditGguf, StandardOpenOption.READ);
        weightSegment = channel.map(FileChannel.MapMode.READ_ONLY, 0,
                channel.size(), Arena.ofAuto());
        tensorDataOffset = gguf.getTensorDataOffset();

        // Counts blocks by probing for one tensor per index until a name is missing; every index
        // below that count is then assumed to have its full tensor set.
        blockCount = 0;
        while (gguf.getTensor(STRINGS[45] + blockCount + STRINGS[56]) != null) {
            blockCount++;
        }

        // Uploads the global weights; a missing name throws from uploadTensor, which aborts load.
        for (String tensorName : new String[]{
                STRINGS[57], STRINGS[101],
                STRINGS[87], STRINGS[100], STRINGS[32],
                STRINGS[4],
                STRINGS[67],
                STRINGS[46],
                STRINGS[55],
                STRINGS[62], STRINGS[85],
                STRINGS[63], STRINGS[3],
        }) {
            uploadTensor(tensorName);
        }
        // Uploads each block's weights by appending every suffix to the per-index prefix;
        // blockCount must be set before this loop.
        for (int i = 0; i < blockCount; i++) {
            String prefix = STRINGS[45] + i;
            for (String suffix : new String[]{
                    STRINGS[59], STRINGS[83],
                    STRINGS[81], STRINGS[91],
                    STRINGS[15], STRINGS[116],
                    STRINGS[65], STRINGS[72],
                    STRINGS[51], STRINGS[115],
                    STRINGS[31], STRINGS[26],
                    STRINGS[18], STRINGS[64],
                    STRINGS[24], STRINGS[71],
                    STRINGS[74], STRINGS[82],
                    STRINGS[37], STRINGS[11],
                    STRINGS[41], STRINGS[68],
                    STRINGS[119], STRINGS[42],
                    STRINGS[106], STRINGS[96],
                    STRINGS[6], STRINGS[21],
                    STRINGS[20], STRINGS[1],
                    STRINGS[78], STRINGS[43],
            }) {
                uploadTensor(prefix + suffix);
            }
        }
        // Reports the block count and the number of device tensors on stderr.
        System.err.println(STRINGS[30] + blockCount
                + STRINGS[7] + deviceTensors.size() + STRINGS[36]);
    }

    /**
     * Q4_K and Q6_K tensors are uploaded still quantized. Any other type is dequantized on the
     * host and uploaded as floats through one of two helpers, depending on the shape.
     */
    private void uploadTensor(String name) {
    	TensorEntry tensor = gguf.getTensor(name);
    	if (tensor == null) throw new IllegalStateException(STRINGS[69] + name);
    	if (tensor.ggmlType() == GGMLType.Q4_K) {
    	 deviceTensors.put(name, CudaVlm.uploadQuantized(gguf, weightSegment, tensorDataOffset, name));
    	 tensorTypes.put(name, 12);
    	} else if (tensor.ggmlType() == GGMLType.Q6_K) {
    		deviceTensors.put(name, CudaVlm.uploadQuantized(gguf, weightSegment, tensorDataOffset, name));
    		tensorTypes.put(name, 14);
    		return;
    	} else {
    		float[] values = CudaVlm.dequantize(gguf, weightSegment, tensorDataOffset, name);
    		long[] shape = tensor.shape();
    		// A tensor counts as a vector when it has fewer than two dimensions or its last
    		// dimension is at most 1: shape [3072] or [3072, 1] gets code -1, while [64, 3072]
    		// gets code 0.
    		boolean bias = shape.length < 2 || shape[shape.length - 1] <= 1;
    		if (bias) {
    			deviceTensors.put(name, CudaVlm.b(values));
    		} else {
    			deviceTensors.put(name, CudaVlm.c(values));
    			tensorTypes.put(name, 0);
    			return;
            }
    		tensorTypes.put(name, -1);
    	}
    }

    /**
     * Launches one-dimensional blocks of 256 threads; grid is the block count the caller computes,
     * and params are marshalled in order.
     */
    private void launchKernel1D(String name, int grid, Object... params) {
        CudaRuntime.launchKernel(functionHandles.get(name), grid, 1, 1, 256, 1, 1, 0, CudaVlm.a_, CudaVlm.a(params));
    }

    private void launchKernelBlocks(String name, int gx, int block, int shared, Object... params) {
        CudaRuntime.launchKernel(functionHandles.get(name), gx, 1, 1, block, 1, 1, shared, CudaVlm.a_, CudaVlm.a(params));
    }

    /**
     * Chooses a kernel from the weight's type code and the batch size; codes 0 and -1 both fall to
     * the float kernel.
     */
    private void matmulWeight(String name, long input, long output, int rows, int cols, int batch) {
        long weight = deviceTensors.get(name);
        int type = tensorTypes.get(name);
        // Small batches (8 or fewer rows) use the row-tile kernels, with a grid computed from rows
        // alone.
        if (batch <= GROUP_SIZE) {
            String kernel;
            if (type == 14) {
                kernel = STRINGS[28];
            } else if (type == 12) {
                kernel = STRINGS[35];
            } else {
                kernel = STRINGS[70];
            }
            launchKernel1D(kernel, CudaVlm.rowTiles(rows), weight, input, output, rows, cols, batch);
            return;
        }

        String kernel;
        if (type == 14) {
            kernel = STRINGS[14];
        } else if (type == 12) {
            kernel = STRINGS[107];
        } else {
            kernel = STRINGS[0];
        }
        // Larger batches use a 2D grid; for rows=3072 and batch=4096 this gives gx=48 and gy=64.
        int gx = (rows + ROW_TILE - 1) / ROW_TILE;
        int gy = (batch + TILE_SIZE - 1) / TILE_SIZE;
        CudaRuntime.launchKernel(functionHandles.get(kernel), gx, gy, 1, 256, 1, 1, 0, CudaVlm.a_, CudaVlm.a(weight, input, output, rows, cols, batch));
    }

    /**
     * Projects through the weight tensor named from name, then launches the bias kernel only when
     * the companion bias tensor was uploaded, so blocks without a bias skip the extra launch.
     */
    private void applyBias(String name, long input, long output, int rows, int cols, int batch) {
        matmulWeight(name + STRINGS[95], input, output, rows, cols, batch);
        if (deviceTensors.containsKey(name + STRINGS[98])) {
            launchKernel1D(STRINGS[104], CudaVlm.blocks(rows * batch),
                    output, deviceTensors.get(name + STRINGS[92]), rows, batch);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Forward Pass">
    float[][] predictVelocity(float[][] tokens, float[][] context, double ts,
                              int[][] positionIds) {
        // T_img counts all rows passed in, generated tokens and condition tokens alike, and the
        // output has one 64-channel row per input row.
        int T_img = tokens.length;
        int T_txt = context.length;
        int total = T_img + T_txt;

        long imageInput = CudaVlm.b(flatten(tokens));
        long textInput = CudaVlm.b(flatten(context));
        long imageHidden = CudaVlm.a((long) T_img * HIDDEN_SIZE * Float.BYTES);
        long textHidden = CudaVlm.a((long) T_txt * HIDDEN_SIZE * Float.BYTES);
        applyBias(STRINGS[112], imageInput, imageHidden, HIDDEN_SIZE, IN_CHANNELS, T_img);
        CudaVlm.a((long) T_txt * HIDDEN_SIZE * Float.BYTES);
        // Normalizes each context row in place across TEXT_DIM (3584) features, one block per row,
        // before the context projection reads textInput.
        launchKernelBlocks(STRINGS[40], T_txt, 256, 0,
                textInput, deviceTensors.get(STRINGS[16]), textInput, TEXT_DIM, T_txt, NORM_EPS);
        applyBias(STRINGS[108], textInput, textHidden, HIDDEN_SIZE, TEXT_DIM, T_txt);
        long timeEmbed = CudaVlm.a((long) HIDDEN_SIZE * Float.BYTES);
        // Builds a table from the timestep, projects it from 256 to HIDDEN_SIZE, applies an
        // elementwise kernel, then projects again to form timeEmbed.
        long ropeTable = CudaVlm.b(RotaryTables.buildPositionTable(ts));

        long timeHidden = CudaVlm.a((long) HIDDEN_SIZE * Float.BYTES);
        applyBias(STRINGS[13], ropeTable, timeHidden, HIDDEN_SIZE, 256, 1);
        launchKernel1D(STRINGS[90], CudaVlm.blocks(HIDDEN_SIZE), timeHidden, HIDDEN_SIZE);
        applyBias(STRINGS[23], timeHidden, timeEmbed, HIDDEN_SIZE, HIDDEN_SIZE, 1);

        // Returns four tables: cosine and sine for the text stream, then for the image stream.
        float[][] mropeTables = RotaryTables.buildMropeTables(positionIds, T_txt);
        long txtCos = CudaVlm.b(mropeTables[0]);
        long txtSin = CudaVlm.b(mropeTables[1]);
        long imgCos = CudaVlm.b(mropeTables[2]);
        long imgSin = CudaVlm.b(mropeTables[3]);

        // Work buffers are sized for total rows once and reused by every block, so blocks must run
        // one after another.
        CudaMMDiTBuffers buffers = new CudaMMDiTBuffers(this, total, T_img, T_txt);
        for (int i = 0; i < blockCount; i++) {
            runBlock(i, imageHidden, textHidden, timeEmbed, txtCos, txtSin, imgCos, imgSin, T_img, T_txt, buffers);
        }

        // Final modulation: timeEmbed goes through a kernel into scratch, then a projection to 2 *
        // HIDDEN_SIZE values that are read back to the host.
        long finalAdaOut = CudaVlm.a(2L * HIDDEN_SIZE * Float.BYTES);
        long finalAdalnScratch = CudaVlm.a((long) HIDDEN_SIZE * Float.BYTES);
        launchKernel1D(STRINGS[86], CudaVlm.blocks(HIDDEN_SIZE),
                finalAdalnScratch, timeEmbed, HIDDEN_SIZE);
        applyBias(STRINGS[75], finalAdalnScratch, finalAdaOut, 2 * HIDDEN_SIZE, HIDDEN_SIZE, 1);
        float[] finalAdaOutHost = CudaVlm.a(finalAdaOut, 2 * HIDDEN_SIZE);
        // Swaps the two halves of the final modulation output.
        float[] reordered = new float[3 * HIDDEN_SIZE];
        System.arraycopy(finalAdaOutHost, HIDDEN_SIZE, reordered, 0, HIDDEN_SIZE);
        System.arraycopy(finalAdaOutHost, 0, reordered, HIDDEN_SIZE, HIDDEN_SIZE);
        long finalAda = CudaVlm.b(reordered);
        long modulatedOut = CudaVlm.a((long) HIDDEN_SIZE * Float.BYTES);
        // Normalizes the image stream in place, modulates it with finalAda, and then projects it
        // down to IN_CHANNELS.
        launchKernelBlocks(STRINGS[50], T_img, 256, 0,
                imageHidden, imageHidden, HIDDEN_SIZE, T_img, NORM_EPS);
        launchKernel1D(STRINGS[9], CudaVlm.blocks(HIDDEN_SIZE * T_img),
                imageHidden, finalAda, modulatedOut, HIDDEN_SIZE, T_img);

        long out = CudaVlm.a((long) T_img * IN_CHANNELS * Float.BYTES);
        applyBias(STRINGS[97], imageHidden, out, IN_CHANNELS, HIDDEN_SIZE, T_img);
        return toRows(CudaVlm.a(out, T_img * IN_CHANNELS), T_img, IN_CHANNELS);
    }

    /**
     * Runs one transformer block in place on imgH (T_img rows) and txtH (T_txt rows), using
     * buffers as scratch.
     */
    private void runBlock(int idx, long imgH, long txtH, long timeEmbed,
                          long txtCos, long txtSin,
                          long imgCos, long imgSin, int T_img, int T_txt,
                          CudaMMDiTBuffers buffers) {
        String prefix = STRINGS[73] + idx;
        int total = T_img + T_txt;

        launchKernel1D(STRINGS[79], CudaVlm.blocks(HIDDEN_SIZE),
                buffers.timeEmbed, timeEmbed, HIDDEN_SIZE);
        // Each stream gets its own 6 * HIDDEN_SIZE modulation vector: scratchA for the image
        // stream and scratchB for the text stream.
        applyBias(prefix + STRINGS[84], buffers.timeEmbed, buffers.scratchA, 6 * HIDDEN_SIZE, HIDDEN_SIZE, 1);
        applyBias(prefix + STRINGS[111], buffers.timeEmbed, buffers.scratchB, 6 * HIDDEN_SIZE, HIDDEN_SIZE, 1);
        launchKernelBlocks(STRINGS[89], T_img, 256, 0,
                imgH, buffers.textTokens, HIDDEN_SIZE, T_img, NORM_EPS);
        launchKernel1D(STRINGS[25], CudaVlm.blocks(HIDDEN_SIZE * T_img),
                buffers.textTokens, buffers.scratchA, buffers.pooled, HIDDEN_SIZE, T_img);
        launchKernelBlocks(STRINGS[50], T_txt, 256, 0,
                txtH, buffers.imageTokens, HIDDEN_SIZE, T_txt, NORM_EPS);
        launchKernel1D(STRINGS[9], CudaVlm.blocks(HIDDEN_SIZE * T_txt),
                buffers.imageTokens, buffers.scratchB, buffers.shiftScale, HIDDEN_SIZE, T_txt);
        applyBias(prefix + STRINGS[58], buffers.textTokens, buffers.textNorm, HIDDEN_SIZE, HIDDEN_SIZE, T_img);
        applyBias(prefix + STRINGS[66], buffers.textTokens, buffers.textQ, HIDDEN_SIZE, HIDDEN_SIZE, T_img);
        applyBias(prefix + STRINGS[2], buffers.textTokens, buffers.textK, HIDDEN_SIZE, HIDDEN_SIZE, T_img);
        applyBias(prefix + STRINGS[105], buffers.imageTokens, buffers.imageQ, HIDDEN_SIZE, HIDDEN_SIZE, T_txt);
        applyBias(prefix + STRINGS[102], buffers.imageTokens, buffers.imageK, HIDDEN_SIZE, HIDDEN_SIZE, T_txt);
        applyBias(prefix + STRINGS[34], buffers.imageTokens, buffers.imageV, HIDDEN_SIZE, HIDDEN_SIZE, T_txt);
        // Per-head normalization and rotary embedding run on the query and key projections only,
        // never on the value projections.
        normHeads(buffers.textNorm, prefix + STRINGS[54], T_img);
        normHeads(buffers.textQ, prefix + STRINGS[49], T_img);
        normHeads(buffers.imageQ, prefix + STRINGS[10], T_txt);
        normHeads(buffers.imageK, prefix + STRINGS[93], T_txt);
        applyRope(buffers.textNorm, txtCos, txtSin, T_img);
        applyRope(buffers.textQ, txtCos, txtSin, T_img);
        applyRope(buffers.imageQ, imgCos, imgSin, T_txt);
        applyRope(buffers.imageK, imgCos, imgSin, T_txt);

        // Concatenates each projection pair into one total-row buffer, with the T_txt text-stream
        // rows first and the T_img image-stream rows after them.
        launchKernel1D(STRINGS[12], CudaVlm.blocks(total * HIDDEN_SIZE),
                buffers.contextA, buffers.imageQ, buffers.textNorm, T_txt, T_img, HIDDEN_SIZE);
        launchKernel1D(STRINGS[61], CudaVlm.blocks(total * HIDDEN_SIZE),
                buffers.contextB, buffers.imageK, buffers.textQ, T_txt, T_img, HIDDEN_SIZE);
        launchKernel1D(STRINGS[61], CudaVlm.blocks(total * HIDDEN_SIZE),
                buffers.contextC, buffers.imageV, buffers.textK, T_txt, T_img, HIDDEN_SIZE);
        // Attention uses one block per (row, head) pair and total floats of shared memory; with
        // T_txt=100 and T_img=4096 that is 100704 blocks and 16784 bytes.
        launchKernelBlocks(STRINGS[39], total * NUM_HEADS, 256, total * Float.BYTES,
                buffers.contextA, buffers.contextB, buffers.contextC, buffers.contextD,
                total, NUM_HEADS, HEAD_DIM, total);

        long joint = buffers.contextD;
        // Image-stream attention rows start after the T_txt text rows in contextD, so the offset
        // is T_txt * HIDDEN_SIZE * 4 bytes.
        long textAttnOut = buffers.contextD + (long) T_txt * HIDDEN_SIZE * Float.BYTES;
        applyBias(prefix + STRINGS[77], textAttnOut, buffers.textV, HIDDEN_SIZE, HIDDEN_SIZE, T_img);
        applyBias(prefix + STRINGS[8], joint, buffers.imageOut, HIDDEN_SIZE, HIDDEN_SIZE, T_txt);
        // The attention outputs are projected per stream and added into imgH and txtH before the
        // feed-forward half reads them.
        launchKernel1D(STRINGS[80], CudaVlm.blocks(HIDDEN_SIZE * T_img),
                imgH, buffers.pooled, buffers.textV, HIDDEN_SIZE, T_img);
        launchKernel1D(STRINGS[44], CudaVlm.blocks(HIDDEN_SIZE * T_txt),
                txtH, buffers.shiftScale, buffers.imageOut, HIDDEN_SIZE, T_txt);

        launchKernelBlocks(STRINGS[50], T_img, 256, 0,
                imgH, buffers.textTokens, HIDDEN_SIZE, T_img, NORM_EPS);
        launchKernel1D(STRINGS[9], CudaVlm.blocks(HIDDEN_SIZE * T_img),
                buffers.textTokens, buffers.scratchA + 3L * HIDDEN_SIZE * Float.BYTES,
                buffers.gateBuffer, HIDDEN_SIZE, T_img);
        runFeedForward(prefix + STRINGS[113], buffers.textTokens, buffers.textOut, T_img, buffers);
        launchKernel1D(STRINGS[44], CudaVlm.blocks(HIDDEN_SIZE * T_img),
                imgH, buffers.gateBuffer, buffers.textOut, HIDDEN_SIZE, T_img);

        launchKernelBlocks(STRINGS[50], T_txt, 256, 0,
                txtH, buffers.imageTokens, HIDDEN_SIZE, T_txt, NORM_EPS);
        launchKernel1D(STRINGS[9], CudaVlm.blocks(HIDDEN_SIZE * T_txt),
                buffers.imageTokens, buffers.scratchB + 3L * HIDDEN_SIZE * Float.BYTES,
                buffers.residual, HIDDEN_SIZE, T_txt);
        runFeedForward(prefix + STRINGS[38], buffers.imageTokens, buffers.imageMlp, T_txt, buffers);
        launchKernel1D(STRINGS[44], CudaVlm.blocks(HIDDEN_SIZE * T_txt),
                txtH, buffers.residual, buffers.imageMlp, HIDDEN_SIZE, T_txt);
    }
    /**
     * Projects up to MLP_DIM (12288), applies an elementwise kernel in place over MLP_DIM * n
     * values, then projects back to HIDDEN_SIZE; attentionScores is reused as the wide
     * intermediate buffer.
     */
    private void runFeedForward(String name, long input, long output, int n, CudaMMDiTBuffers buffers) {
        applyBias(name + STRINGS[52], input, buffers.attentionScores, MLP_DIM, HIDDEN_SIZE, n);
        launchKernel1D(STRINGS[27], CudaVlm.blocks(MLP_DIM * n),
                buffers.attentionScores, MLP_DIM * n);
        applyBias(name + STRINGS[53], buffers.attentionScores, output, HIDDEN_SIZE, MLP_DIM, n);
    }

    /**
     * One block of HEAD_DIM (128) threads per token and head, so each head vector is normalized on
     * its own with its own weight.
     */
    private void normHeads(long data, String weightName, int T) {
        launchKernelBlocks(STRINGS[103], T * NUM_HEADS, HEAD_DIM, 0,
                data, deviceTensors.get(weightName), NUM_HEADS, HEAD_DIM, T, NORM_EPS);
    }

    /**
     * One thread per rotated pair: T * 24 * 64 threads, because each pair covers two of the 128
     * head dimensions.
     */
    private void applyRope(long data, long cos, long sin, int T) {
        launchKernel1D(STRINGS[110], CudaVlm.blocks(T * NUM_HEADS * (HEAD_DIM / 2)),
                data, cos, sin, NUM_HEADS, HEAD_DIM, T);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Denoise Loop">
    /**
    Runs the edit-conditioned denoising loop.

    Token row layout:
    [0 .. T_noise-1] = generated image tokens
    [T_noise .. T_noise+T_cond-1] = condition image tokens

    Only generated-token outputs are consumed by the scheduler; condition-token
    outputs are ignored.
     */
    @Override
    public void denoiseEdit(float[][] noiseTok, float[][] imgCond, float[][] txt,
                            int gH, int gW, int steps) {
        // setTimesteps receives the token grid area gH * gW; sigmas must have steps + 1 entries,
        // because each step also reads the next sigma.
        FlowMatchScheduler sched = FlowMatchScheduler.qwenImageEdit2511();
        sched.setTimesteps(steps, gH * gW);
        int nNoise = noiseTok.length;
        int nCond = imgCond.length;
        // Position ids stay the same across steps, since they depend only on the grid size.
        int[][] positionIds = {{1, gH, gW}, {1, gH, gW}};
        for (int step = 0; step < steps; step++) {
            // Rows are copied as references, not duplicated, so the in-place updates to noiseTok
            // show up in the next step's combined array.
            float[][] combined = new float[nNoise + nCond][];
            System.arraycopy(noiseTok, 0, combined, 0, nNoise);
            System.arraycopy(imgCond, 0, combined, nNoise, nCond);
            float[][] velocity = predictVelocity(combined, txt,
                    sched.sigmas[step], positionIds);
            // Euler step: with sigmas 1.0 then 0.95, dt = -0.05, and each generated value moves by
            // -0.05 times its velocity.
            double dt = sched.sigmas[step + 1] - sched.sigmas[step];
            for (int i = 0; i < nNoise; i++) {
                for (int j = 0; j < IN_CHANNELS; j++) {
                    noiseTok[i][j] += (float) (dt * velocity[i][j]);
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Utilities">
    private static float[] flatten(float[][] rows) {
        // Width comes from the first row, so an empty input throws and every row must have at
        // least that many values.
        int dim = rows.length;
        int width = rows[0].length;
        float[] flat = new float[dim * width];
        for (int i = 0; i < dim; i++) {
            System.arraycopy(rows[i], 0, flat, i * width, width);
        }
        return flat;
    }

    /**
     * Splits a flat row-major array into dim rows of width values; data must hold at least dim *
     * width entries.
     */
    private static float[][] toRows(float[] data, int dim, int width) {
        float[][] rows = new float[dim][width];
        for (int i = 0; i < dim; i++) {
            System.arraycopy(data, i * width, rows[i], 0, width);
        }
        return rows;
    }

// </editor-fold>

}
