/*
 * Picks between two scalar values by a condition. Its inputs are listed as condition, true value,
 * false value.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Scalar selection {@code cond ? trueValue : falseValue}.
 */
public record STernary(int id, LIRExprNode cond, LIRExprNode trueValue, LIRExprNode falseValue, DataType dataType) implements LIRExprNode {
    /**
     * The result type is given by the caller and is not checked against either branch.
     */
    public STernary(LIRExprNode cond, LIRExprNode trueValue, LIRExprNode falseValue, DataType dataType) {
        this(LIRExprNode.nextId(), cond, trueValue, falseValue, dataType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_TERNARY;
    }

    @Override
    public LIRExprNode[] inputs() {
        // This order is the order in which the operands appear in inputs(), so code that walks
        // inputs by position relies on it.
        return new LIRExprNode[]{cond, trueValue, falseValue};
    }
}
