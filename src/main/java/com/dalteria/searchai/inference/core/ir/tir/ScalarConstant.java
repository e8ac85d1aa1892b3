/*
 * A tensor node holding one raw-bit value that is repeated over a shape. Its factories build
 * either a rank-0 constant or one spread over a given shape.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

/**
 * One value (its raw bits in {@code dataType}) broadcast over {@code shape}.
 */
public record ScalarConstant(long rawBits, DataType dataType, Shape shape) implements TIRNode {
    public ScalarConstant {
        // The raw bits are stored unchecked; only the type and shape must be present.
        Objects.requireNonNull(dataType, "dataType");
        Objects.requireNonNull(shape, "shape");
    }

    /** A rank-0 constant. */
    public static ScalarConstant of(long rawBits, DataType dataType) {
        // Uses Shape.scalar() as the shape, so the constant has rank 0.
        return new ScalarConstant(rawBits, dataType, Shape.scalar());
    }

    /** The constant repeated over {@code shape}. */
    public static ScalarConstant broadcast(long rawBits, DataType dataType, Shape shape) {
        // Gives the same result as the constructor; the name states that the value is repeated
        // over the shape.
        return new ScalarConstant(rawBits, dataType, shape);
    }
}
