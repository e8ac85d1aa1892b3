/*
 * A tensor node for a row-major copy of its input. It may take a new shape if that shape's size
 * equals the input's.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

/**
 * Materializes its input in row-major order.
 */
public record Contiguous(TIRNode input, Shape shape) implements TIRNode {
    public Contiguous {
        Objects.requireNonNull(input);
        Objects.requireNonNull(shape);
        // Only the size() values of the two shapes are compared, so dimensions may differ when the
        // sizes agree.
        if (input.shape().size() != shape.size()) {
            throw new IllegalArgumentException("shape " + shape + " does not match input " + input.shape());
        }
    }

    @Override
    public DataType dataType() {
        // Copying keeps the element type unchanged.
        return input.dataType();
    }
}
