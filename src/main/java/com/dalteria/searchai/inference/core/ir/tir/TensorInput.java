/*
 * Graph leaf for a tensor argument. The argument number must be non-negative, and the shape is not
 * stored but read from the layout, so the two can never disagree.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

/**
 * Tensor argument {@code id} of a graph, read through {@code layout}.
 */
public record TensorInput(int id, DataType dataType, Layout layout) implements TIRNode {
    public TensorInput {
        if (id < 0) {
            throw new IllegalArgumentException("negative input id: " + id);
        }
        Objects.requireNonNull(dataType, "dataType");
        Objects.requireNonNull(layout, "layout");
    }

    @Override
    public Shape shape() {
        return layout.shape();
    }
}
