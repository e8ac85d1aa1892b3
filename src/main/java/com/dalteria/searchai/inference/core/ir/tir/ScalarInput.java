/*
 * A TIR node record that declares a scalar runtime input by a non-negative integer id, together
 * with its element type and shape. A static initializer fills a three-entry message table at class
 * load from a packed string of length-prefixed chunks, unmasking each character with a
 * position-dependent XOR. The compact constructor draws its exception texts from that table when
 * it rejects a negative id, a null type or a null shape.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

/**
 * Declare a scalar runtime input, identified by a non-negative id, with its type and shape.
 */
public record ScalarInput(int id, DataType dataType, Shape shape) implements TIRNode {
    /**
     * Index 0 is the prefix for a negative id, which is followed by the id, index 1 is the text
     * for a null dataType, and index 2 is the text for a null shape.
     */
    private static final String[] MESSAGES;

    // Decodes the packed, length-prefixed message table.
    static {
        String[] decoded = new String[3];
        int index = 0;
        String packed = "";
        int packedLength = packed.length();
        // This constant gives only the first chunk's length; each later chunk's length is read
        // from the character that precedes it.
        char chunkLength = '*';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask = switch (pos % 7) {
                    case 0 -> 18;
                    case 1 -> 118;
                    case 2 -> 109;
                    case 3 -> 87;
                    case 4 -> 84;
                    case 5 -> 57;
                    default -> 60;
                };
                // The key depends only on pos % 7, so it repeats every seven characters within a
                // chunk.
                chars[pos] = (char) (chars[pos] ^ (84 ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        MESSAGES = decoded;
    }

    public ScalarInput {
        // An id of 0 is accepted, while -1 throws IllegalArgumentException with -1 appended to the
        // message.
        if (id < 0) throw new IllegalArgumentException(MESSAGES[0] + id);
        // These checks throw NullPointerException, not IllegalArgumentException. The shape is only
        // null-checked here, so its rank is not tested.
        Objects.requireNonNull(dataType, MESSAGES[1]);
        Objects.requireNonNull(shape, MESSAGES[2]);
    }
}
