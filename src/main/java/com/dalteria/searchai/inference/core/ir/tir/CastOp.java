/*
 * A tensor node that converts each element of its input to a target type over a given shape. Its
 * value type is that target type.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

/**
 * Elementwise conversion to {@code targetDataType}.
 */
public record CastOp(TIRNode input, DataType targetDataType, Shape shape) implements TIRNode {
    public CastOp {
        Objects.requireNonNull(input);
        Objects.requireNonNull(targetDataType);
        Objects.requireNonNull(shape);
    }

    @Override
    public DataType dataType() {
        // The result type is the target type, whatever the input's type is.
        return targetDataType;
    }
}
