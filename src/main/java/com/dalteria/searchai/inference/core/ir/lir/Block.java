/*
 * A sequence of LIR statements kept as an immutable list. Its statements are also its inputs, and
 * a loop body ends with a Yield.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.List;

/**
 * Statements run in order; a loop body ends with a {@link Yield}.
 */
public record Block(int id, List<LIRExprNode> statements) implements LIRExprNode {
    public Block {
        // List.copyOf makes the list unmodifiable and throws on null statements, so later changes
        // to the caller's list do not reach the block.
        statements = List.copyOf(statements);
    }

    public Block(List<LIRExprNode> statements) {
        this(LIRExprNode.nextId(), statements);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.BLOCK;
    }

    @Override
    public DataType dataType() {
        return null;
    }

    @Override
    public LIRExprNode[] inputs() {
        // Returns a new array on every call, so callers may change it without affecting the block.
        return statements.toArray(LIRExprNode[]::new);
    }
}
