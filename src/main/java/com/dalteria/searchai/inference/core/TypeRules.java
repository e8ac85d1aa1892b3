/*
 * Picks the type two operands are brought to before a mixed operation, through a fixed chain of
 * checks where the first match decides.
 */
package com.dalteria.searchai.inference.core;

/**
 * Result types of mixed-type operations.
 *
 * <p>Promotion: BOOL is below every type; integers widen to the wider integer; any float beats any
 * integer; FP16 and BF16 meet at FP32; otherwise the wider float wins.
 */
public final class TypeRules {
    private TypeRules() {
    }

    public static DataType promote(DataType a, DataType b) {
        if (a == null || b == null) {
            throw new IllegalArgumentException("no promotion for " + a + " and " + b);
        }
        if (a == b) {
            return a;
        }
        if (a == DataType.BOOL) {
            return b;
        }
        if (b == DataType.BOOL) {
            return a;
        }
        if (a.isFloatingPoint() != b.isFloatingPoint()) {
            return a.isFloatingPoint() ? a : b;
        }
        // Two distinct float types of equal width get FP32 instead of either one. For float types
        // of different widths this check is skipped and width decides.
        if (a.isFloatingPoint() && a.byteSize() == b.byteSize()) {
            return DataType.FP32; // FP16 with BF16
        }
        // Ties in width keep the first argument.
        return a.byteSize() >= b.byteSize() ? a : b;
    }

    /** Common operand type for a comparison; the comparison itself yields BOOL. */
    public static DataType promoteForComparison(DataType a, DataType b) {
        return promote(a, b);
    }
}
