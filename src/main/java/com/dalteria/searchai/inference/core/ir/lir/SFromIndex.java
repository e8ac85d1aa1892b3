/*
 * Converts an index expression into a scalar of a chosen type. The index is its only input.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * An index value converted to a scalar of {@code dataType}.
 */
public record SFromIndex(int id, LIRExprNode index, DataType dataType) implements LIRExprNode {
    /**
     * The caller picks the scalar type; the index operand itself is always I64.
     */
    public SFromIndex(LIRExprNode index, DataType dataType) {
        this(LIRExprNode.nextId(), index, dataType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_FROM_INDEX;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{index};
    }
}
