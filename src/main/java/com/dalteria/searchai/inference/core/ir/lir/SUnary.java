/*
 * A scalar unary operation using the elementwise UnaryOperator set. It has one input and a result
 * type that the caller states.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOperator;
/**
 * Scalar unary operation.
 */
public record SUnary(int id, UnaryOperator op, LIRExprNode input, DataType dataType) implements LIRExprNode {
    /**
     * The result type is not inferred from the operator or from the input's type.
     */
    public SUnary(UnaryOperator op, LIRExprNode input, DataType dataType) {
        this(LIRExprNode.nextId(), op, input, dataType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_UNARY;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{input};
    }
}
