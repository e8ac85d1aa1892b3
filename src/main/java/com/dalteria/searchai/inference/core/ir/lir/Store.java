/*
 * A statement that writes a scalar value at an index of a buffer. It has no value type of its own.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Writes {@code value} (converted to the buffer's type) to element {@code index} of a buffer.
 */
public record Store(int id, BufferRef buffer, LIRExprNode index, LIRExprNode value) implements LIRExprNode {
    public Store(BufferRef buffer, LIRExprNode index, LIRExprNode value) {
        this(LIRExprNode.nextId(), buffer, index, value);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.STORE;
    }

    @Override
    public DataType dataType() {
        // Null marks a statement: a store produces no value.
        return null;
    }

    @Override
    public LIRExprNode[] inputs() {
        // The buffer is not a node, so only index then value are listed.
        return new LIRExprNode[]{index, value};
    }
}
