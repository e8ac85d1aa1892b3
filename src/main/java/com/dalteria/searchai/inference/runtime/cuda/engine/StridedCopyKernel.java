package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.core.runtime.ExecutionStream;
import com.dalteria.searchai.inference.core.runtime.KernelArgs;
import com.dalteria.searchai.inference.core.runtime.KernelCacheKey;
import com.dalteria.searchai.inference.core.runtime.KernelExecutable;
import com.dalteria.searchai.inference.core.runtime.KernelProgram;
import com.dalteria.searchai.inference.core.runtime.LaunchConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Generates and launches a CUDA kernel that copies an N-dimensional strided
 * view into another strided view.
 *
 * <p>The compiled kernel is cached by (rank, elementSize).
 */
final class StridedCopyKernel {

    private static final CudaEngine COMPILER = new CudaEngine();
    private static final ConcurrentMap<String, KernelExecutable> CACHE = new ConcurrentHashMap<>();
    private static final String[] strs;

    /**
     * Launches a 1D-indexed, N-dimensional strided copy kernel.
     */
    static void copyStrided(MemoryView<CudaDevicePtr> src, MemoryView<CudaDevicePtr> dst) {
        int rank = src.shape().flatRank();
        int elemBytes = (int) src.dataType().byteSize();
        long n0 = src.shape().size();
        if (n0 == 0) {
            return;
        }
        String key = strs[1] + rank + strs[37] + elemBytes;
        KernelExecutable kernel =
                CACHE.computeIfAbsent(
                        key,
                        k -> {
                            String source = buildKernelSource(rank, elemBytes);
                            KernelProgram program = KernelProgram.source(strs[19], source, strs[25]);
                            return COMPILER.compile(program, KernelCacheKey.of(k));
                        });

        KernelArgs args = new KernelArgs();
        args.addBuffer(src);
        args.addBuffer(dst);
        args.addScalarBits(src.byteOffset(), DataType.I64);
        args.addScalarBits(dst.byteOffset(), DataType.I64);
        args.addScalarBits(n0, DataType.I64);
        long[] shapeArr = src.shape().toArray();
        long[] srcStrides = src.byteStride().toArray();
        long[] dstStrides = dst.byteStride().toArray();
        for (int i = 0; i < rank; i++) {
            args.addScalarBits(shapeArr[i], DataType.I64);
        }
        for (int i = 0; i < rank; i++) {
            args.addScalarBits(srcStrides[i], DataType.I64);
        }
        for (int i = 0; i < rank; i++) {
            args.addScalarBits(dstStrides[i], DataType.I64);
        }

        int block = 256;
        int grid = (int) ((n0 + block - 1) / block);
        kernel.launch(LaunchConfig.grid(grid).block(block), args, new ExecutionStream(src.memory().device(), null, true));
    }

    /** Builds the kernel source for the given rank and element size. */
    private static String buildKernelSource(int rank, int elemBytes) {
        String t =
                switch (elemBytes) {
                    case 1 -> strs[4];
                    case 2 -> strs[26];
                    case 4 -> strs[10];
                    case 8 -> strs[24];
                    default -> {
                        throw new IllegalArgumentException(strs[6] + elemBytes);
                    }
                };
        StringBuilder sb = new StringBuilder();
        sb.append(strs[0]).append(strs[30]).append(strs[31]);
        sb.append(strs[23]).append(strs[32]);
        sb.append(strs[28]).append(strs[17]);
        for (int d = 0; d < rank; d++) {
            sb.append(strs[21]).append(d);
        }
        for (int d = 0; d < rank; d++) {
            sb.append(strs[14]).append(d);
        }
        for (int d = 0; d < rank; d++) {
            sb.append(strs[20]).append(d);
        }
        sb.append(strs[16]).append(strs[29]).append(strs[34]);
        for (int d = rank - 1; d >= 1; d--) {
            sb.append(strs[22]).append(d).append(strs[18]).append(d).append(strs[12]).append(d).append(strs[36]);
        }
        sb.append(strs[2]).append(strs[7]);
        for (int d = 0; d < rank; d++) {
            sb.append(strs[11]).append(d).append(strs[15]).append(d);
        }
        sb.append(strs[8]).append(strs[3]);
        for (int d = 0; d < rank; d++) {
            sb.append(strs[35]).append(d).append(strs[27]).append(d);
        }
        sb.append(strs[8])
                .append(strs[33])
                .append(t)
                .append(strs[5])
                .append(t)
                .append(strs[9]);
        sb.append(strs[13]);
        return sb.toString();
    }

    static {
        // Decodes the string table: length-prefixed chunks, each XOR-ed with a key and a 7-entry mask.
        String[] decoded = new String[38];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\u001b';
        int pos = -1;
        int key = 121;
        boolean lastBlob = false;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 14;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            chunkLength = '\u0002';
            pos = -1;
            key = 52;
            lastBlob = true;
        }
        strs = decoded;
    }
}
