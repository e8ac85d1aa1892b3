/*
 * Gives ReductionOperator, UnaryOperator and BinaryOperator constants 1-based case numbers through
 * int arrays indexed by each constant's ordinal(), filled once in textual order as the class
 * initializes. Its tables have their own numbering: reduction matches ExtendedOperatorOrdinalMap,
 * binary matches OperatorOrdinalMap, and unary matches neither. A lookup therefore has to use the
 * array of the same class that assigned the number.
 */
package com.dalteria.searchai.inference.core.ir.tir;

class ReductionOperatorOrdinalMap {
    /**
     * SUM to MAX get 1 to 4. A slot stays 0 when its constant is not named, or when the try below
     * catches NoSuchFieldError because the constant is missing at run time.
     */
    static final int[] reductionOrdinals = new int[ ReductionOperator.values().length];
    static {
        try { reductionOrdinals[ReductionOperator.SUM.ordinal()  ] = 1; } catch (NoSuchFieldError e) {}
        try { reductionOrdinals[ReductionOperator.PROD.ordinal() ] = 2; } catch (NoSuchFieldError e) {}
        try { reductionOrdinals[ReductionOperator.MIN.ordinal()  ] = 3; } catch (NoSuchFieldError e) {}
        try { reductionOrdinals[ReductionOperator.MAX.ordinal()  ] = 4; } catch (NoSuchFieldError e) {}
    }
    static final int[] unaryOrdinals = new int[ UnaryOperator.values().length];
    static {
        try { unaryOrdinals[UnaryOperator.NEGATE.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.ABS.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        // SQRT comes before EXP and LOG in this table, so SQRT reads 3 and EXP reads 4, whereas
        // both other maps give EXP 3 and SQRT 5.
        try { unaryOrdinals[UnaryOperator.SQRT.ordinal()] = 3; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.EXP.ordinal()] = 4; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.LOG.ordinal()] = 5; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.SIN.ordinal()] = 6; } catch(NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.COS.ordinal()] = 7; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.TAN.ordinal()] = 8; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.TANH.ordinal()] = 9; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.RECIPROCAL.ordinal()] = 10; } catch (NoSuchFieldError e) {}
        // LOGICAL_NOT is kept here, so the numbering ends at 12 for BITWISE_NOT.
        try { unaryOrdinals[UnaryOperator.LOGICAL_NOT.ordinal()] = 11; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.BITWISE_NOT.ordinal()] = 12; } catch (NoSuchFieldError e) {}
    }
    /**
     * No logical or comparison operators are assigned, so LOGICAL_AND through LESS_THAN read 0 and
     * the bitwise group starts at 8.
     */
    static final int[] binaryOrdinals = new int[ BinaryOperator.values().length];
    static {
        try { binaryOrdinals[BinaryOperator.ADD.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SUBTRACT.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MULTIPLY.ordinal()] = 3; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.DIVIDE.ordinal()] = 4; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MIN.ordinal()] = 5; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MAX.ordinal()] = 6; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.POW.ordinal()] = 7; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_AND.ordinal()] = 8; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_OR.ordinal()] = 9; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_XOR.ordinal()] = 10; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_LEFT.ordinal()] = 11; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_RIGHT.ordinal()] = 12; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_RIGHT_UNSIGNED.ordinal()] = 13; } catch (NoSuchFieldError e) {}
    }
}
