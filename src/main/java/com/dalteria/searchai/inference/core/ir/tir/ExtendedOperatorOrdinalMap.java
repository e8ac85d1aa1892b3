/*
 * Builds three lookup tables that turn a ReductionOperator, BinaryOperator or UnaryOperator
 * constant into a small 1-based case number, by indexing an int array with the constant's
 * ordinal(). The static initializers run once, in textual order, when the class is first
 * initialized, so each array exists before its block fills it. This numbering also covers logical
 * and comparison operators, so it differs from the other ordinal maps in this package, and a value
 * from one table must not be read against another.
 */
package com.dalteria.searchai.inference.core.ir.tir;

class ExtendedOperatorOrdinalMap {
    /**
     * One slot per ReductionOperator constant. Slots left untouched keep the default 0, which
     * callers can treat as no mapping because every assigned number starts at 1.
     */
    static final int[] reductionOrdinals = new int[ ReductionOperator.values().length];
    static {
        // Catching NoSuchFieldError lets the rest of the table fill if this constant is absent
        // from the enum loaded at run time. That slot then stays 0 instead of class initialization
        // failing.
        try { reductionOrdinals[ReductionOperator.SUM.ordinal()  ] = 1; } catch (NoSuchFieldError e) {}
        try { reductionOrdinals[ReductionOperator.PROD.ordinal() ] = 2; } catch (NoSuchFieldError e) {}
        try { reductionOrdinals[ReductionOperator.MIN.ordinal()  ] = 3; } catch (NoSuchFieldError e) {}
        try { reductionOrdinals[ReductionOperator.MAX.ordinal()  ] = 4; } catch (NoSuchFieldError e) {}
    }
    static final int[] binaryOrdinals = new int[ BinaryOperator.values().length];
    static {
        try { binaryOrdinals[BinaryOperator.ADD.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SUBTRACT.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MULTIPLY.ordinal()] = 3; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.DIVIDE.ordinal()] = 4; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MIN.ordinal()] = 5; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MAX.ordinal()] = 6; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.POW.ordinal()] = 7; } catch (NoSuchFieldError e) {}
        // Logical operators take 8 to 10 here, which pushes the bitwise and shift operators up to
        // 11 to 16. For example, BITWISE_AND reads 11 from this table but 8 from
        // OperatorOrdinalMap.
        try { binaryOrdinals[BinaryOperator.LOGICAL_AND.ordinal()] = 8; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.LOGICAL_OR.ordinal()] = 9; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.LOGICAL_XOR.ordinal()] = 10; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_AND.ordinal()] = 11; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_OR.ordinal()] = 12; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_XOR.ordinal()] = 13; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_LEFT.ordinal()] = 14; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_RIGHT.ordinal()] = 15; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_RIGHT_UNSIGNED.ordinal()] = 16; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.EQUAL.ordinal()] = 17; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.LESS_THAN.ordinal()] = 18; } catch (NoSuchFieldError e) {}
    }
    /**
     * Unary numbering runs from 1 to 12, with LOGICAL_NOT at 11 and BITWISE_NOT at 12. Any
     * UnaryOperator constant not named below reads 0.
     */
    static final int[] unaryOrdinals = new int[ UnaryOperator.values().length];
    static {
        try { unaryOrdinals[UnaryOperator.NEGATE.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.ABS.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.EXP.ordinal()] = 3; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.LOG.ordinal()] = 4; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.SQRT.ordinal()] = 5; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.SIN.ordinal()] = 6; } catch(NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.COS.ordinal()] = 7; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.TAN.ordinal()] = 8; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.TANH.ordinal()] = 9; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.RECIPROCAL.ordinal()] = 10; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.LOGICAL_NOT.ordinal()] = 11; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.BITWISE_NOT.ordinal()] = 12; } catch (NoSuchFieldError e) {}
    }
}
