package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

public record BinaryOp(BinaryOperator op, TIRNode left, TIRNode right,
                       Shape shape) implements TIRNode {
    private static final String[] MESSAGES;

    static {
        // Decodes the length-prefixed, XOR-encoded message parts.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0005';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 54;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 126;
                        break;
                    case 4:
                        key = 102;
                        break;
                    case 5:
                        key = 43;
                        break;
                    default:
                        key = 73;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (98 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
            } else {
                break;
            }
        }
        MESSAGES = decoded;
    }

    public BinaryOp(BinaryOperator op, TIRNode left, TIRNode right) {
        this(op, left, right, broadcastShape(left.shape(), right.shape()));
    }

    public BinaryOp {
        Objects.requireNonNull(op);
        Objects.requireNonNull(left);
        Objects.requireNonNull(right);
        Objects.requireNonNull(shape);
    }

    @Override
    public DataType dataType() {
        return op.producesBoolean() ? DataType.BOOL : left.dataType();
    }

    static Shape broadcastShape(Shape a, Shape b) {
        int ra = a.flatRank();
        int rb = b.flatRank();
        int rank = Math.max(ra, rb);
        var dims = new long[rank];
        for (int i = 0; i < rank; i++) {
            long da = (i < ra) ? a.flatAt(ra - 1 - i) : 1;
            long db = (i < rb) ? b.flatAt(rb - 1 - i) : 1;
            if (da == db) {
                dims[rank - 1 - i] = da;
            } else if (da == 1) {
                dims[rank - 1 - i] = db;
            } else if (db == 1) {
                dims[rank - 1 - i] = da;
            } else {
                throw new IllegalArgumentException(MESSAGES[1]
                        + a + MESSAGES[0] + b);
            }
        }
        return Shape.flat(dims);
    }
}
