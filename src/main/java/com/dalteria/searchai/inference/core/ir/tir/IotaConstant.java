/*
 * A TIR node record holding a count, an element DataType and a Shape. Its compact constructor
 * rejects a negative count and a null shape, and the factory derives a flat shape from the count.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

public record IotaConstant(long count, DataType dataType, Shape shape)
        implements TIRNode {
    /**
     * Messages are read by index. Entry 0 is prefixed to the rejected count, and entry 1 is used
     * for a null shape.
     */
    private static final String[] errorMessages;

    // Decodes the message table: length-prefixed chunks, each XOR-ed with a rotating key.
    static {
        String[] strings = new String[2];
        int next = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = 33;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 16;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 5;
                        break;
                    case 4:
                        key = 90;
                        break;
                    case 5:
                        key = 99;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (94 ^ key));
            }
            strings[next++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            break;
        }

        errorMessages = strings;
    }

    /**
     * The checks run before the fields are assigned. A count of zero is accepted, and dataType is
     * not checked.
     */
    public IotaConstant {
        if (count < 0L) {
            throw new IllegalArgumentException(errorMessages[0] + count);
        }
        if (shape == null) {
            throw new IllegalArgumentException(errorMessages[1]);
        }
    }

    /**
     * Shape.flat(count) is evaluated before the constructor's checks run, so a negative count
     * reaches Shape.flat before the count check does.
     */
    public static IotaConstant of(long count, DataType dataType) {
        return new IotaConstant(count, dataType, Shape.flat(count));
    }
}
