/*
 * Holds four static int tables, one per enum, that turn a constant's ordinal into a fixed case
 * number starting at 1; a slot that is never assigned keeps Java's default of 0. Each table is
 * sized from values().length, so every ordinal has a slot. Every assignment sits in its own try
 * block that swallows NoSuchFieldError, so a constant absent at run time leaves only its own slot
 * at 0 instead of failing class initialization. The static initializers fill the tables in textual
 * order when the class is first initialized.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.ir.tir.BinaryOperator;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOperator;

/**
 * Ordinal lookup tables used to switch over the LIR expression kinds and operators.
 */
class OpcodeSwitchMap {

    /**
     * Covers the seventeen kinds listed below: S_CONST through I_FROM_SCALAR at 1 to 13, and
     * BLOCK, STORE, YIELD and STRUCTURED_FOR at 14 to 17. Any other LIRExprKind constant reads 0.
     */
    static final int[] exprKindIndex = new int[LIRExprKind.values().length];
    static {
        // Catching NoSuchFieldError per assignment, rather than around the whole block, keeps one
        // missing constant from skipping the assignments after it.
        try {
            // Example: whatever ordinal S_CONST has, exprKindIndex[LIRExprKind.S_CONST.ordinal()]
            // reads 1 after initialization.
            exprKindIndex[LIRExprKind.S_CONST.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_INPUT.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_UNARY.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_BINARY.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_TERNARY.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_CAST.ordinal()] = 6;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_LOAD.ordinal()] = 7;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_FROM_INDEX.ordinal()] = 8;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.S_REF.ordinal()] = 9;
        } catch (NoSuchFieldError ignore) { }
        try {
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
        try {
            // The last four kinds continue the numbering at 14 rather than starting a separate
            // range.
            exprKindIndex[LIRExprKind.BLOCK.ordinal()] = 14;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.STORE.ordinal()] = 15;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.YIELD.ordinal()] = 16;
        } catch (NoSuchFieldError ignore) { }
        try {
            exprKindIndex[LIRExprKind.STRUCTURED_FOR.ordinal()] = 17;
        } catch (NoSuchFieldError ignore) { }
    }
    /**
     * Ten IndexBinaryOp constants, numbered 1 to 10. Unlike the other tables, these numbers match
     * OpcodeSwitchMapInverse.indexOpIndex slot for slot.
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
     * Eighteen BinaryOperator constants. Logical, bitwise and shift operators take 1 to 9, EQUAL
     * and LESS_THAN take 10 and 11, MIN and MAX take 12 and 13, and ADD through POW take 14 to 18.
     */
    static final int[] binaryOpIndex = new int[BinaryOperator.values().length];
    static {
        try {
            // Reading a table for a constant that is not listed, or whose assignment threw, yields
            // 0, which no listed constant uses.
            binaryOpIndex[BinaryOperator.LOGICAL_AND.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.LOGICAL_OR.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.LOGICAL_XOR.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.BITWISE_AND.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.BITWISE_OR.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.BITWISE_XOR.ordinal()] = 6;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.SHIFT_LEFT.ordinal()] = 7;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.SHIFT_RIGHT.ordinal()] = 8;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.SHIFT_RIGHT_UNSIGNED.ordinal()] = 9;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.EQUAL.ordinal()] = 10;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.LESS_THAN.ordinal()] = 11;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.MIN.ordinal()] = 12;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.MAX.ordinal()] = 13;
        } catch (NoSuchFieldError ignore) { }
        try {
            // ADD reads 14 here but 1 in OpcodeSwitchMapInverse.binaryOpIndex, so a case number
            // only has meaning against the table it came from.
            binaryOpIndex[BinaryOperator.ADD.ordinal()] = 14;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.SUBTRACT.ordinal()] = 15;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.MULTIPLY.ordinal()] = 16;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.DIVIDE.ordinal()] = 17;
        } catch (NoSuchFieldError ignore) { }
        try {
            binaryOpIndex[BinaryOperator.POW.ordinal()] = 18;
        } catch (NoSuchFieldError ignore) { }
    }
    /**
     * Twelve UnaryOperator constants: LOGICAL_NOT is 1 and BITWISE_NOT is 2, then NEGATE through
     * RECIPROCAL take 3 to 12.
     */
    static final int[] unaryOpIndex = new int[UnaryOperator.values().length];
    static {
        try {
            unaryOpIndex[UnaryOperator.LOGICAL_NOT.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.BITWISE_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
        try {
            // NEGATE reads 3 here but 1 in the OpcodeSwitchMapInverse unary table.
            unaryOpIndex[UnaryOperator.NEGATE.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.ABS.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.EXP.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.LOG.ordinal()] = 6;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.SQRT.ordinal()] = 7;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.SIN.ordinal()] = 8;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.COS.ordinal()] = 9;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.TAN.ordinal()] = 10;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.TANH.ordinal()] = 11;
        } catch (NoSuchFieldError ignore) { }
        try {
            unaryOpIndex[UnaryOperator.RECIPROCAL.ordinal()] = 12;
        } catch (NoSuchFieldError ignore) { }
    }

}
