package com.dalteria.searchai.inference.runtime.vision;

import com.dalteria.searchai.inference.model.gguf.GGUF;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Assembles {@link VisionEncoder} weights from GGUF tensors. */
public final class GgufVisionLoader {
    private static final String[] STRINGS;

    // Decodes the packed table of metadata keys and tensor names.
    static {
        String[] decoded = new String[39];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0015';
        int pos = -1;
        outer:
        while (true) {
            int key = 75;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 114;
                            break;
                        case 1:
                            mask = 106;
                            break;
                        case 2:
                            mask = 12;
                            break;
                        case 3:
                            mask = 88;
                            break;
                        case 4:
                            mask = 66;
                            break;
                        case 5:
                            mask = 56;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u000b';
                        pos = -1;
                        break;
                }
                key = 76;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                pass = 0;
            }
        }
    }

    private GgufVisionLoader() {}

    public static VisionEncoder load(Path mmproj, FileChannel ch, Arena arena) throws IOException {
        GGUF gguf = GGUF.read(mmproj);
        MemorySegment fileSeg = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), arena);
        TensorReader tr = new TensorReader(gguf, fileSeg, gguf.getTensorDataOffset());

        int n = readInt(gguf, STRINGS[8]);
        int width = readInt(gguf, STRINGS[35]);
        int heads = readInt(gguf, STRINGS[21]);
        int ffn = readInt(gguf, STRINGS[10]);
        int patch = readInt(gguf, STRINGS[16]);
        int grid = readInt(gguf, STRINGS[28]) / patch;
        int projDim = readInt(gguf, STRINGS[19]);
        int mergeK = readInt(gguf, STRINGS[22]);
        int numPatches = grid * grid;

        boolean[] deepFlags = gguf.getValue(boolean[].class, STRINGS[36]);
        List<Integer> deepstackIdx = new ArrayList<>();
        for (int i = 0; i < deepFlags.length; i++) {
            if (!deepFlags[i]) {
                continue;
            }
            deepstackIdx.add(i);
        }

        VisionEncoder.VisionConfig cfg = new VisionEncoder.VisionConfig(
                n, width, heads, ffn, patch, mergeK, projDim, numPatches,
                deepstackIdx.stream().mapToInt(Integer::intValue).toArray(), 10000f);

        // Interleave the two temporal kernel frames per channel into one row per output filter.
        int slice = patch * patch;
        int row = 3 * slice;
        int rowTemporal = 2 * row;
        float[] pRaw0 = tr.loadTensor(STRINGS[4]);
        float[] pRaw1 = tr.loadTensor(STRINGS[0]);
        float[][] p2 = new float[width][rowTemporal];
        for (int f = 0; f < width; f++) {
            for (int ch2 = 0; ch2 < 3; ch2++) {
                int src = f * row + ch2 * slice;
                System.arraycopy(pRaw0, src, p2[f], ch2 * (2 * slice) + 0 * slice, slice);
                System.arraycopy(pRaw1, src, p2[f], ch2 * (2 * slice) + 1 * slice, slice);
            }
        }
        float[] pb = tr.loadTensor(STRINGS[24]);
        float[][] posEmbd = tr.loadMatrix(STRINGS[9], numPatches);

        EncoderBlockWeights[] encoder = new EncoderBlockWeights[n];
        for (int l = 0; l < n; l++) {
            String p = STRINGS[5] + l + "";
            encoder[l] = new EncoderBlockWeights(
                    tr.loadTensor(p + STRINGS[6]), tr.loadTensor(p + STRINGS[7]), tr.loadTensor(p + STRINGS[14]), tr.loadTensor(p + STRINGS[3]),
                    tr.loadMatrix(p + STRINGS[15], 3 * width), tr.loadTensor(p + STRINGS[27]),
                    tr.loadMatrix(p + STRINGS[18], width), tr.loadTensor(p + STRINGS[34]),
                    tr.loadMatrix(p + STRINGS[1], ffn), tr.loadTensor(p + STRINGS[29]),
                    tr.loadMatrix(p + STRINGS[13], width), tr.loadTensor(p + STRINGS[31]));
        }

        int mergeLen = width * mergeK * mergeK;
        MlpBlockWeights mergerMain = new MlpBlockWeights(
                tr.loadTensor(STRINGS[25]), tr.loadTensor(STRINGS[23]),
                tr.loadMatrix(STRINGS[26], mergeLen), tr.loadTensor(STRINGS[2]),
                tr.loadMatrix(STRINGS[37], projDim), tr.loadTensor(STRINGS[38]));

        MlpBlockWeights[] deepstackMergers = new MlpBlockWeights[deepstackIdx.size()];
        int m = 0;
        for (int l : deepstackIdx) {
            String p = STRINGS[30] + l + "";
            deepstackMergers[m++] = new MlpBlockWeights(
                    tr.loadTensor(p + STRINGS[32]), tr.loadTensor(p + STRINGS[33]),
                    tr.loadMatrix(p + STRINGS[12], mergeLen), tr.loadTensor(p + STRINGS[11]),
                    tr.loadMatrix(p + STRINGS[20], projDim), tr.loadTensor(p + STRINGS[17]));
        }

        return new VisionEncoder(cfg, p2, pb, posEmbd, encoder, mergerMain, deepstackMergers);
    }

    private static int readInt(GGUF gguf, String key) {
        return ((Number) gguf.getValue(Object.class, key)).intValue();
    }
}
