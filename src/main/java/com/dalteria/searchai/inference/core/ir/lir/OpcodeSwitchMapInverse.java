/*
 * Holds a second set of four ordinal-to-case-number tables over the same enums as OpcodeSwitchMap,
 * built with the same pattern. Each array is sized from values().length, each assignment has its
 * own try block that ignores NoSuchFieldError, and any unassigned slot stays 0. The numbering
 * differs: the arithmetic binary operators and NEGATE come first, and the expression-kind table
 * stops at the thirteen kinds S_CONST through I_FROM_SCALAR. A case number from one class
 * therefore cannot be read against the other class's tables, except for indexOpIndex, whose values
 * coincide.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.ir.tir.BinaryOperator;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOperator;

class OpcodeSwitchMapInverse {
    /**
     * ADD, SUBTRACT, MULTIPLY, DIVIDE, MIN, MAX and POW take 1 to 7. Then the logical operators
     * take 8 to 10, bitwise 11 to 13, shifts 14 to 16, EQUAL 17 and LESS_THAN 18.
     */
    static final int[] binaryOpIndex = new int[BinaryOperator.values().length];
    static {
        try {
            // Example: binaryOpIndex[BinaryOperator.ADD.ordinal()] reads 1 once the static
            // initializer has run.
            binaryOpIndex[BinaryOperator.ADD.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.SUBTRACT.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.MULTIPLY.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.DIVIDE.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) { }
        try {
            // MIN and MAX sit beside the arithmetic operators here, at 5 and 6, rather than after
            // the comparisons as in OpcodeSwitchMap.
            binaryOpIndex[BinaryOperator.MIN.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.MAX.ordinal()] = 6;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.POW.ordinal()] = 7;
        } catch (NoSuchFieldError ignore) { }
        try {
            // LOGICAL_AND through LESS_THAN keep the order they have in OpcodeSwitchMap, each
            // shifted up by 7; for example, EQUAL goes from 10 there to 17 here.
            binaryOpIndex[BinaryOperator.LOGICAL_AND.ordinal()] = 8;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.LOGICAL_OR.ordinal()] = 9;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.LOGICAL_XOR.ordinal()] = 10;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.BITWISE_AND.ordinal()] = 11;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.BITWISE_OR.ordinal()] = 12;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.BITWISE_XOR.ordinal()] = 13;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.SHIFT_LEFT.ordinal()] = 14;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.SHIFT_RIGHT.ordinal()] = 15;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.SHIFT_RIGHT_UNSIGNED.ordinal()] = 16;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.EQUAL.ordinal()] = 17;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.LESS_THAN.ordinal()] = 18;
        } catch (NoSuchFieldError ignore) { }
    }

    /**
     * Twelve UnaryOperator constants, with LOGICAL_NOT and BITWISE_NOT moved to the end at 11 and
     * 12. This is the reverse of their placement in OpcodeSwitchMap.unaryOpIndex.
     */
    static final int[] unaryOpIndex = new int[UnaryOperator.values().length];
    static {
        try {
            // NEGATE through RECIPROCAL sit 2 lower than in OpcodeSwitchMap; for example,
            // RECIPROCAL is 12 there and 10 here.
            unaryOpIndex[UnaryOperator.NEGATE.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.ABS.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.EXP.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.LOG.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.SQRT.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.SIN.ordinal()] = 6;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.COS.ordinal()] = 7;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.TAN.ordinal()] = 8;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.TANH.ordinal()] = 9;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.RECIPROCAL.ordinal()] = 10;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.LOGICAL_NOT.ordinal()] = 11;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.BITWISE_NOT.ordinal()] = 12;
        } catch (NoSuchFieldError ignore) { }
    }

    /**
     * Same ten IndexBinaryOp values and numbers as OpcodeSwitchMap.indexOpIndex, so an index-op
     * case number reads the same from either class.
     */
    static final int[] indexOpIndex = new int[IndexBinaryOp.values().length];
    static {
        try {
            indexOpIndex[IndexBinaryOp.ADD.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.SUBTRACT.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.MULTIPLY.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.DIVIDE.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.MODULO.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.BITWISE_AND.ordinal()] = 6;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.BITWISE_XOR.ordinal()] = 7;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.SHIFT_LEFT.ordinal()] = 8;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.SHIFT_RIGHT.ordinal()] = 9;
        } catch (NoSuchFieldError ignore) { }
        try {
            indexOpIndex[IndexBinaryOp.UNSIGNED_SHIFT_RIGHT.ordinal()] = 10;
        } catch (NoSuchFieldError ignore) { }
    }

    /**
     * Only thirteen kinds are assigned. BLOCK, STORE, YIELD and STRUCTURED_FOR are never listed,
     * so their slots stay 0 and read as unmapped.
     */
    static final int[] exprKindIndex = new int[LIRExprKind.values().length];
    static {
        try {
            exprKindIndex[LIRExprKind.S_CONST.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_INPUT.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
        try {
            // S_REF, S_FROM_INDEX and S_LOAD move ahead of the operator kinds to 3 through 5, so
            // S_UNARY reads 6 here but 3 in OpcodeSwitchMap.
            exprKindIndex[LIRExprKind.S_REF.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_FROM_INDEX.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_LOAD.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_UNARY.ordinal()] = 6;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_BINARY.ordinal()] = 7;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_TERNARY.ordinal()] = 8;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_CAST.ordinal()] = 9;
        } catch (NoSuchFieldError ignore) { }
        try {
            // From I_CONST on, the numbers match OpcodeSwitchMap: I_CONST 10, I_VAR 11, I_BINARY
            // 12 and I_FROM_SCALAR 13.
            exprKindIndex[LIRExprKind.I_CONST.ordinal()] = 10;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.I_VAR.ordinal()] = 11;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.I_BINARY.ordinal()] = 12;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.I_FROM_SCALAR.ordinal()] = 13;
        } catch (NoSuchFieldError ignore) { }
    }
}
