package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.ir.lir.LIRGraph;
import com.dalteria.searchai.inference.core.ir.lir.scratch.ScratchLayout;
import com.dalteria.searchai.inference.core.runtime.clike.CLikeDataTypeModel;
import com.dalteria.searchai.inference.core.runtime.clike.CLikeDialect;

import java.util.Map;

/**
 * CUDA-specific data type model and source generator over shared C-like LIR
 * emission logic.
 */
final class CudaDialect implements CLikeDialect {
    static final CLikeDataTypeModel dataTypeModel;
    private static final String[] S;

    // Decodes the string table, then builds the data type model from it.
    static {
        String[] strings = new String[14];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 22;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    case 4:
                        mask = 115;
                        break;
                    case 5:
                        mask = 7;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0004';
            position = -1;
            key = 109;
            secondPart = true;
        }
        S = strings;
        dataTypeModel = new CLikeDataTypeModel(
                Map.of(
                DataType.BOOL, S[5], DataType.I8, S[3],
                DataType.I16, S[7], DataType.I32, S[10],
                DataType.I64, S[11], DataType.FP16, S[1],
                DataType.BF16, S[13], DataType.FP32, S[0],
                DataType.FP64, S[2]),
                Map.of(
                DataType.I8, S[6], DataType.I16, S[8],
                DataType.I32, S[4], DataType.I64, S[9]));
    }

    @Override
    public String language() {
        return S[12];
    }

    @Override
    public String renderSource(LIRGraph graph, ScratchLayout scratchLayout, String kernelName) {
        CudaKernelSourceGenerator generator =
                new CudaKernelSourceGenerator(graph, scratchLayout, kernelName);
        return generator.generate();
    }
}
