/*
 * Elementwise one-input node. The second constructor takes the input's shape, and the data type is
 * derived rather than stored.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

/**
 * Elementwise unary operation.
 */
public record UnaryOp(UnaryOperator op, TIRNode input, Shape shape) implements TIRNode {
    public UnaryOp {
        Objects.requireNonNull(op);
        Objects.requireNonNull(input);
        Objects.requireNonNull(shape);
    }

    public UnaryOp(UnaryOperator op, TIRNode input) {
        this(op, input, input.shape());
    }

    @Override
    public DataType dataType() {
        // LOGICAL_NOT always yields BOOL; every other operator keeps the input's type.
        return op == UnaryOperator.LOGICAL_NOT ? DataType.BOOL : input.dataType();
    }
}
