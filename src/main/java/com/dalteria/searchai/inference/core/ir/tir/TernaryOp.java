/*
 * Three-operand elementwise node whose result type is that of its branches. The constructor
 * requires both branches to have the same data type, so taking the type from trueExpr is always
 * consistent. Only the branch types are compared; the shape is stored as given.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

/**
 * Elementwise selection {@code cond ? trueExpr : falseExpr}.
 */
public record TernaryOp(TernaryOperator op, TIRNode cond, TIRNode trueExpr, TIRNode falseExpr, Shape shape)
        implements TIRNode {
    public TernaryOp {
        Objects.requireNonNull(op);
        Objects.requireNonNull(cond);
        Objects.requireNonNull(trueExpr);
        Objects.requireNonNull(falseExpr);
        Objects.requireNonNull(shape);
        if (trueExpr.dataType() != falseExpr.dataType()) {
            throw new IllegalArgumentException("branch types differ: " + trueExpr.dataType() + " and " + falseExpr.dataType());
        }
    }

    @Override
    public DataType dataType() {
        return trueExpr.dataType();
    }
}
