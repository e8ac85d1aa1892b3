/*
 * A TIR node record that yields uniformly distributed random values of a fixed shape and a
 * floating-point element type, with two long key words selecting the random stream. A static
 * initializer builds a two-entry message table once, at class load. The compact constructor uses
 * that table for its exception text when the shape is null or the element type is neither FP32 nor
 * FP64.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

/**
 * Uniform random values of a given shape, drawn from the stream identified by two key words.
 *
 * <p>Only FP32 and FP64 element types are accepted.</p>
 */
public record RandomUniformOp(Shape shape, DataType dataType, long key0, long key1) implements TIRNode {
    /**
     * Index 0 is the prefix for a rejected element type, which is followed by the type, and index
     * 1 is the text for a null shape.
     */
    private static final String[] MESSAGES;

    // Decodes the packed, length-prefixed message table.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk's length comes from this constant; each later length is read from
        // the character that sits just before its chunk.
        char chunkLength = '.';
        // Starting at -1 lets the increment at the top of the loop land on index 0 for the first
        // chunk, and on later passes it steps over the length character.
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // The mask cycles through seven values by position and is XORed with a fixed
                // constant; XORing with the same key again restores the original character.
                int mask = switch (pos % 7) {
                    case 0 -> 107;
                    case 1 -> 81;
                    case 2 -> 62;
                    case 3 -> 88;
                    case 4 -> 42;
                    case 5 -> 106;
                    default -> 116;
                };
                chars[pos] = (char) (chars[pos] ^ (78 ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= packedLength) {
                break;
            }
            // The character at offset holds the next chunk's length, and the loop-top increment
            // then skips it.
            chunkLength = packed.charAt(offset);
        }
        MESSAGES = decoded;
    }

    public RandomUniformOp {
        if (shape == null) throw new IllegalArgumentException(MESSAGES[1]);
        // A null dataType also fails this test, because null equals neither constant, so it throws
        // IllegalArgumentException with "null" appended. key0 and key1 are not checked, so any
        // long is accepted.
        if (dataType != DataType.FP32 && dataType != DataType.FP64) {
            throw new IllegalArgumentException(MESSAGES[0] + dataType);
        }
    }
}
