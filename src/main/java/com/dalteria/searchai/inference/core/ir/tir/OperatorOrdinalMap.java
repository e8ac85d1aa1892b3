/*
 * Maps BinaryOperator and UnaryOperator constants to 1-based case numbers through arrays indexed
 * by ordinal(), filled once by static initializers when the class is first initialized. It has no
 * reduction table and leaves out the logical and comparison operators, so its numbers are not
 * interchangeable with those of the other ordinal maps.
 */
package com.dalteria.searchai.inference.core.ir.tir;

class OperatorOrdinalMap {
    /**
     * Sized by values().length so every ordinal is a valid index. LOGICAL_AND, LOGICAL_OR,
     * LOGICAL_XOR, EQUAL and LESS_THAN are not assigned and read 0, the same as any other unnamed
     * constant.
     */
    static final int[] binaryOrdinals = new int[ BinaryOperator.values().length];
    static {
        // Each assignment sits in its own try, so a NoSuchFieldError for one missing constant
        // leaves only that slot at 0 and the later assignments still run.
        try { binaryOrdinals[BinaryOperator.ADD.ordinal()         ] = 1; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SUBTRACT.ordinal()    ] = 2; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MULTIPLY.ordinal()    ] = 3; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.DIVIDE.ordinal()      ] = 4; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MIN.ordinal()         ] = 5; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.MAX.ordinal()         ] = 6; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.POW.ordinal()         ] = 7; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_AND.ordinal() ] = 8; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_OR.ordinal()  ] = 9; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.BITWISE_XOR.ordinal() ] = 10; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_LEFT.ordinal()  ] = 11; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_RIGHT.ordinal() ] = 12; } catch (NoSuchFieldError e) {}
        try { binaryOrdinals[BinaryOperator.SHIFT_RIGHT_UNSIGNED.ordinal() ] = 13; } catch (NoSuchFieldError e) {}
    }
    static final int[] unaryOrdinals = new int[ UnaryOperator.values().length];
    static {
        try { unaryOrdinals[UnaryOperator.NEGATE.ordinal()     ] = 1; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.ABS.ordinal()        ] = 2; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.EXP.ordinal()        ] = 3; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.LOG.ordinal()        ] = 4; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.SQRT.ordinal()       ] = 5; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.SIN.ordinal()        ] = 6; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.COS.ordinal()        ] = 7; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.TAN.ordinal()        ] = 8; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.TANH.ordinal()       ] = 9; } catch (NoSuchFieldError e) {}
        try { unaryOrdinals[UnaryOperator.RECIPROCAL.ordinal() ] = 10; } catch (NoSuchFieldError e) {}
        // BITWISE_NOT gets 11 here because LOGICAL_NOT is skipped, while the other two maps give
        // it 12.
        try { unaryOrdinals[UnaryOperator.BITWISE_NOT.ordinal()] = 11; } catch (NoSuchFieldError e) {}
    }
}
