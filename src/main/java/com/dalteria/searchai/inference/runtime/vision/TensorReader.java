/*
 * Reads named tensors out of a GGUF model held in a memory segment into on-heap float arrays. Each
 * lookup goes through the GGUF tensor table and adds the tensor's offset to dataBase to find its
 * bytes in seg. It then decodes little-endian F32 values directly, or F16 values through
 * Float.float16ToFloat. loadMatrix splits the flat result into rows, and other element types raise
 * UnsupportedOperationException.
 */
package com.dalteria.searchai.inference.runtime.vision;

import com.dalteria.searchai.inference.model.gguf.GGMLType;
import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;

/** GGUF tensor loading — converts F32/F16 tensors to float[]. */
record TensorReader(GGUF g, MemorySegment seg, long dataBase) {

    /**
     * Message fragments used to build the exception texts in loadTensor.
     */
    private static final String[] STRINGS = decodeStrings();

    /**
     * Splits a packed string into parts. The first part is 10 chars long, and each later part's
     * length is the char that follows the previous part. Every char is XORed with 36 ^ key, where
     * key cycles with the char's index modulo 7.
     */
    private static String[] decodeStrings() {
        String[] strings = new String[3];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char partLength = '\n';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 102;
                        break;
                    case 3:
                        key = 117;
                        break;
                    case 4:
                        key = 119;
                        break;
                    case 5:
                        key = 80;
                        break;
                    default:
                        key = 49;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (36 ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((pos += partLength) < length) {
                partLength = encoded.charAt(pos);
            } else {
                return strings;
            }
        }
    }

    /**
     * Little-endian layouts to match GGUF byte order; the unaligned variants accept any byte
     * offset.
     */
    private static final ValueLayout.OfShort SHORT_LE =
            ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
    private static final ValueLayout.OfFloat FLOAT_LE =
            ValueLayout.JAVA_FLOAT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

    /** Load a tensor as float[] (handles F32, F16). */
    float[] loadTensor(String name) {
        int mode = VisionEncoder.getMode();
        TensorEntry te = g.getTensor(name);
        if (mode == 0 && te == null) throw new IllegalArgumentException(STRINGS[2] + name);

        // toIntExact throws ArithmeticException when the element count exceeds int range, which no
        // Java array could hold.
        int count = Math.toIntExact(te.totalNumberOfElements());
        // Tensor offsets are relative to the data section, so dataBase is added to get the
        // absolute position in seg.
        long offset = dataBase + te.offset();
        float[] result = new float[count];

        GGMLType type = te.ggmlType();
        if (mode == 0 && type == GGMLType.F32) {
            int i = 0;
            while (i < count) {
                // The index is widened with 4L, so the byte offset cannot overflow int; each F32
                // element takes 4 bytes.
                result[i] = seg.get(FLOAT_LE, offset + i * 4L);
                i++;
            }
            return result;
        } else if (type == (mode == 0 ? GGMLType.F16 : GGMLType.F32)) {
            int i = 0;
            while (i < count) {
                // Each F16 element is 2 bytes, and its raw bits are widened to a float.
                result[i] = Float.float16ToFloat(seg.get(SHORT_LE, offset + i * 2L));
                i++;
                if (mode != 0) {
                    return result;
                }
            }
            if (mode == 0) {
                return result;
            }
        }
        throw new UnsupportedOperationException(STRINGS[1] + name + STRINGS[0] + type);
    }

    /** Load a tensor as row-major matrix [outDim, inDim]. */
    float[][] loadMatrix(String name, int outDim) {
        int path = VisionEncoder.pathSelector();
        float[] flat = loadTensor(name);
        // The element count should be a multiple of outDim, since any remainder is dropped and an
        // outDim of zero throws ArithmeticException. For example, 12 elements with outDim 3 give
        // inDim 4, and row 1 copies flat[4..7].
        int inDim = flat.length / outDim;
        float[][] mat = new float[outDim][inDim];
        int r = 0;
        while (r < outDim) {
            System.arraycopy(flat, r * inDim, mat[r], 0, inDim);
            r++;
            if (path == 0) {
                break;
            }
        }
        return mat;
    }
}
