/*
 * Lookup tables from UnaryOp and BinaryOp ordinals to small integer codes, filled once in the
 * static block. Each array is sized by values().length, so every enum constant has a slot.
 * Assigned codes start at 1 in each table, so any constant not assigned here reads the array
 * default 0. For example, UNARY_OP[UnaryOp.EXP.ordinal()] is 4 and
 * BINARY_OP[BinaryOp.DIVIDE.ordinal()] is 4. Codes depend only on the constant, not on enum
 * declaration order.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.runtime.BinaryOp;
import com.dalteria.searchai.inference.core.runtime.UnaryOp;

class OpOrdinalMaps {
    static final int[] UNARY_OP = new int[UnaryOp.values().length];
    static final int[] BINARY_OP = new int[BinaryOp.values().length];

    static {
        UNARY_OP[UnaryOp.NEGATE.ordinal()] = 1;
        UNARY_OP[UnaryOp.ABS.ordinal()] = 2;
        UNARY_OP[UnaryOp.BITWISE_NOT.ordinal()] = 3;
        UNARY_OP[UnaryOp.EXP.ordinal()] = 4;
        UNARY_OP[UnaryOp.LOG.ordinal()] = 5;
        UNARY_OP[UnaryOp.SQRT.ordinal()] = 6;
        UNARY_OP[UnaryOp.SIN.ordinal()] = 7;
        UNARY_OP[UnaryOp.COS.ordinal()] = 8;
        UNARY_OP[UnaryOp.TANH.ordinal()] = 9;
        UNARY_OP[UnaryOp.RECIPROCAL.ordinal()] = 10;

        BINARY_OP[BinaryOp.ADD.ordinal()] = 1;
        BINARY_OP[BinaryOp.SUBTRACT.ordinal()] = 2;
        BINARY_OP[BinaryOp.MULTIPLY.ordinal()] = 3;
        BINARY_OP[BinaryOp.DIVIDE.ordinal()] = 4;
        BINARY_OP[BinaryOp.MIN.ordinal()] = 5;
        BINARY_OP[BinaryOp.MAX.ordinal()] = 6;
        BINARY_OP[BinaryOp.BITWISE_AND.ordinal()] = 7;
        BINARY_OP[BinaryOp.BITWISE_OR.ordinal()] = 8;
        BINARY_OP[BinaryOp.BITWISE_XOR.ordinal()] = 9;
        BINARY_OP[BinaryOp.LEFT_SHIFT.ordinal()] = 10;
        BINARY_OP[BinaryOp.RIGHT_SHIFT.ordinal()] = 11;
        BINARY_OP[BinaryOp.RIGHT_SHIFT_UNSIGNED.ordinal()] = 12;
    }
}
