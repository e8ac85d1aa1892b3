/*
 * Supplies the default float type for a newly probed environment; its one method always returns
 * FP32.
 */
package com.dalteria.searchai.inference.core;

/**
 * Default settings of a newly probed {@link Environment}.
 */
final class Aem {
    private Aem() {
    }

    /** Default floating-point type: FP32. */
    static DataType ModelHub() {
        return DataType.FP32;
    }
}
