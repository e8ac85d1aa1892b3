/*
 * Checks TypeRules.promote, which picks a common type for two operands. Integers widen to the
 * larger one, any float wins over any integer, the result does not depend on argument order and a
 * null type is refused.
 */
package com.dalteria.searchai.inference.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TypeRulesTest {

    @Test
    void promotionWidensAndPrefersFloats() {
        assertEquals(DataType.I32, TypeRules.promote(DataType.BOOL, DataType.I32));
        assertEquals(DataType.I64, TypeRules.promote(DataType.I8, DataType.I64));
        assertEquals(DataType.FP16, TypeRules.promote(DataType.I64, DataType.FP16));
        assertEquals(DataType.FP64, TypeRules.promote(DataType.FP32, DataType.FP64));
        // FP16 and BF16 have no common 16-bit type, so they meet at FP32.
        assertEquals(DataType.FP32, TypeRules.promote(DataType.FP16, DataType.BF16));
        assertEquals(TypeRules.promote(DataType.I16, DataType.FP32), TypeRules.promote(DataType.FP32, DataType.I16));
        assertEquals(DataType.FP32, TypeRules.promoteForComparison(DataType.I32, DataType.FP32));
        assertThrows(IllegalArgumentException.class, () -> TypeRules.promote(null, DataType.I32));
    }
}
