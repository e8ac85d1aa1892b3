/*
 * Converts one scalar expression to targetType. That single expression is its only input.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Scalar conversion to {@code targetType}.
 */
public record SCast(int id, LIRExprNode input, DataType targetType) implements LIRExprNode {
    public SCast(LIRExprNode input, DataType targetType) {
        this(LIRExprNode.nextId(), input, targetType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_CAST;
    }

    @Override
    public DataType dataType() {
        // The node's type is always the target type, whatever the input's type is.
        return targetType;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{input};
    }
}
