package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.ir.tir.BinaryOperator;

/**
 * Ordinal lookup table for a subset of the binary operators: ADD, MULTIPLY,
 * MIN, MAX, the logical and bitwise AND/OR/XOR operators, and EQUAL.
 *
 * <p>Ordinals are 1-based; a zero entry means the operator is not mapped.
 */
class FusableOperatorOrdinals {

    /**
     * Ordinal lookup for the mapped binary operators.
     */
    static final int[] fusableBinaryOrdinals = new int[BinaryOperator.values().length];

    static {
        fusableBinaryOrdinals[BinaryOperator.ADD.ordinal()] = 1;
        fusableBinaryOrdinals[BinaryOperator.MULTIPLY.ordinal()] = 2;
        fusableBinaryOrdinals[BinaryOperator.MIN.ordinal()] = 3;
        fusableBinaryOrdinals[BinaryOperator.MAX.ordinal()] = 4;
        fusableBinaryOrdinals[BinaryOperator.LOGICAL_AND.ordinal()] = 5;
        fusableBinaryOrdinals[BinaryOperator.LOGICAL_OR.ordinal()] = 6;
        fusableBinaryOrdinals[BinaryOperator.LOGICAL_XOR.ordinal()] = 7;
        fusableBinaryOrdinals[BinaryOperator.BITWISE_AND.ordinal()] = 8;
        fusableBinaryOrdinals[BinaryOperator.BITWISE_OR.ordinal()] = 9;
        fusableBinaryOrdinals[BinaryOperator.BITWISE_XOR.ordinal()] = 10;
        fusableBinaryOrdinals[BinaryOperator.EQUAL.ordinal()] = 11;
    }
}
