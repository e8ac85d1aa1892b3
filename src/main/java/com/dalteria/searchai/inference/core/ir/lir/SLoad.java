/*
 * Reads one element of a buffer at an index expression, giving a scalar of the stated type.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Loads element {@code index} of a buffer.
 */
public record SLoad(int id, BufferRef buffer, LIRExprNode index, DataType dataType) implements LIRExprNode {
    public SLoad(BufferRef buffer, LIRExprNode index, DataType dataType) {
        this(LIRExprNode.nextId(), buffer, index, dataType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_LOAD;
    }

    @Override
    public LIRExprNode[] inputs() {
        // Only the index is an operand; the BufferRef is not a node and so is left out of
        // inputs().
        return new LIRExprNode[]{index};
    }
}
