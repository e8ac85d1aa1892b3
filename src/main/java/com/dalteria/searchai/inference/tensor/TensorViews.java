/*
 * Static helpers that unwrap a Tensor as a TensorBase or a NodeTensor. isConstant and
 * findOperation both go through asLeafTensor and delegate to the leaf's isBacked() and
 * operation(). toTirNode extracts the TIRNode held by a NodeTensor. Each helper checks the type
 * only while Tracer.getMarker() is non-null.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.ir.tir.TIRNode;

import java.util.Optional;

final class TensorViews {
    /**
     * Message prefixes for the two exceptions below: index 0 for asLeafTensor, index 1 for
     * toTirNode.
     */
    private static final String[] __OBFUSCATED_STRINGS;

    static {
        // Decodes length-prefixed chunks, each char xored with a position-dependent key
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '7';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0: key = 104; break;
                    case 1: key = 38; break;
                    case 2: key = 41; break;
                    case 3: key = 53; break;
                    case 4: key = 30; break;
                    case 5: key = 14; break;
                    default: key = 76; break;
                }
                chars[k] = (char) (chars[k] ^ (110 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            break;
        }
        __OBFUSCATED_STRINGS = decoded;
    }

    /**
     * Reports the leaf's isBacked() flag for a tensor that must be a TensorBase.
     */
    static boolean isConstant(Tensor tensor) { return asLeafTensor(tensor).isBacked(); }
    static Optional<Operation> findOperation(Tensor tensor) { return asLeafTensor(tensor).operation(); }
    static TIRNode toTirNode(Tensor tensor) {
        boolean flag = Tracer.getMarker() != null;
        // The instanceof check runs only when the Tracer marker is set; without it, the cast is
        // attempted directly.
        if (!flag || tensor instanceof NodeTensor) return ((NodeTensor) tensor).getNode();
        throw new IllegalArgumentException(__OBFUSCATED_STRINGS[1] + String.valueOf(tensor.getClass()));
    }
    private static TensorBase asLeafTensor(Tensor tensor) {
        boolean flag = Tracer.getMarker() != null;
        // With the marker set, a non-TensorBase input raises IllegalArgumentException whose
        // message names its runtime class.
        if (!flag || tensor instanceof TensorBase) return ((TensorBase) tensor);
        throw new IllegalArgumentException(__OBFUSCATED_STRINGS[0] + String.valueOf(tensor.getClass()));
    }
}
