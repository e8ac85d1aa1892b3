/*
 * Closes a loop body with the next values of its loop-carried variables. Those values are also its
 * inputs, in iteration-argument order.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.List;

/**
 * Ends a loop body, giving the next values of the loop's iteration arguments.
 */
public record Yield(int id, List<LIRExprNode> values) implements LIRExprNode {
    public Yield {
        // The copy is unmodifiable and rejects null values.
        values = List.copyOf(values);
    }

    public Yield(List<LIRExprNode> values) {
        this(LIRExprNode.nextId(), values);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.YIELD;
    }

    @Override
    public DataType dataType() {
        // A yield is a statement, so it has no value type.
        return null;
    }

    @Override
    public LIRExprNode[] inputs() {
        return values.toArray(LIRExprNode[]::new);
    }
}
