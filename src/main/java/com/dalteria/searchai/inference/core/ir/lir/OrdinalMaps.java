/*
 * Assigns small case numbers to enum values by using each value's ordinal as an index into a
 * static int array sized to that enum's value count. All four arrays are filled once in the static
 * initializer. Any value not assigned there keeps Java's default of zero. Each array is numbered
 * on its own, so the same number means different values in different arrays.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.ir.tir.BinaryOperator;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOperator;

/**
 * Maps operator and expression-kind enum values to 1-based integer case
 * numbers. The maps are populated at class-initialisation time; a zero entry
 * means the value is not mapped.
 */
class OrdinalMaps {

    /** Ordinals for {@link BinaryOperator}. */
    static final int[] binaryOrdinals          = new int[BinaryOperator.values().length];
    /** Ordinals for {@link UnaryOperator}. */
    static final int[] unaryOrdinals           = new int[UnaryOperator.values().length];
    /** Ordinals for {@link IndexBinaryOp}. */
    static final int[] indexBinaryOrdinals     = new int[IndexBinaryOp.values().length];
    /** Ordinals for {@link LIRExprKind}. */
    static final int[] exprKindOrdinals        = new int[LIRExprKind.values().length];

    static {
        // Seven arithmetic operators get 1 to 7. Operators such as LOGICAL_AND or EQUAL, which
        // FusableOperatorOrdinals does map, stay at zero here.
        binaryOrdinals[BinaryOperator.ADD.ordinal()] = 1;
        binaryOrdinals[BinaryOperator.SUBTRACT.ordinal()] = 2;
        binaryOrdinals[BinaryOperator.MULTIPLY.ordinal()] = 3;
        binaryOrdinals[BinaryOperator.DIVIDE.ordinal()] = 4;
        binaryOrdinals[BinaryOperator.MIN.ordinal()] = 5;
        binaryOrdinals[BinaryOperator.MAX.ordinal()] = 6;
        binaryOrdinals[BinaryOperator.POW.ordinal()] = 7;

        // Numbering restarts at 1, so 1 means NEGATE in this array but ADD in binaryOrdinals.
        unaryOrdinals[UnaryOperator.NEGATE.ordinal()] = 1;
        unaryOrdinals[UnaryOperator.ABS.ordinal()] = 2;
        unaryOrdinals[UnaryOperator.EXP.ordinal()] = 3;
        unaryOrdinals[UnaryOperator.LOG.ordinal()] = 4;
        unaryOrdinals[UnaryOperator.SQRT.ordinal()] = 5;
        unaryOrdinals[UnaryOperator.TANH.ordinal()] = 6;
        unaryOrdinals[UnaryOperator.RECIPROCAL.ordinal()] = 7;

        // These numbers are separate from binaryOrdinals even where the names match. MODULO is 5
        // here, while 5 means MIN in binaryOrdinals.
        indexBinaryOrdinals[IndexBinaryOp.ADD.ordinal()] = 1;
        indexBinaryOrdinals[IndexBinaryOp.SUBTRACT.ordinal()] = 2;
        indexBinaryOrdinals[IndexBinaryOp.MULTIPLY.ordinal()] = 3;
        indexBinaryOrdinals[IndexBinaryOp.DIVIDE.ordinal()] = 4;
        indexBinaryOrdinals[IndexBinaryOp.MODULO.ordinal()] = 5;
        indexBinaryOrdinals[IndexBinaryOp.BITWISE_AND.ordinal()] = 6;
        indexBinaryOrdinals[IndexBinaryOp.BITWISE_XOR.ordinal()] = 7;
        indexBinaryOrdinals[IndexBinaryOp.SHIFT_LEFT.ordinal()] = 8;
        indexBinaryOrdinals[IndexBinaryOp.SHIFT_RIGHT.ordinal()] = 9;
        indexBinaryOrdinals[IndexBinaryOp.UNSIGNED_SHIFT_RIGHT.ordinal()] = 10;

        // The scalar kinds take 1 to 9.
        exprKindOrdinals[LIRExprKind.S_INPUT.ordinal()] = 1;
        exprKindOrdinals[LIRExprKind.S_REF.ordinal()] = 2;
        exprKindOrdinals[LIRExprKind.S_CONST.ordinal()] = 3;
        exprKindOrdinals[LIRExprKind.S_FROM_INDEX.ordinal()] = 4;
        exprKindOrdinals[LIRExprKind.S_LOAD.ordinal()] = 5;
        exprKindOrdinals[LIRExprKind.S_UNARY.ordinal()] = 6;
        exprKindOrdinals[LIRExprKind.S_BINARY.ordinal()] = 7;
        exprKindOrdinals[LIRExprKind.S_TERNARY.ordinal()] = 8;
        exprKindOrdinals[LIRExprKind.S_CAST.ordinal()] = 9;

        // The index kinds continue at 10 instead of restarting at 1, because they share
        // exprKindOrdinals with the scalar kinds. Restarting would give I_VAR the same number as
        // S_INPUT. I_FROM_SCALAR ends the range at 13.
        exprKindOrdinals[LIRExprKind.I_VAR.ordinal()] = 10;
        exprKindOrdinals[LIRExprKind.I_CONST.ordinal()] = 11;
        exprKindOrdinals[LIRExprKind.I_BINARY.ordinal()] = 12;
        exprKindOrdinals[LIRExprKind.I_FROM_SCALAR.ordinal()] = 13;
    }
}
