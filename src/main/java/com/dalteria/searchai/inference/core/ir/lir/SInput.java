/*
 * A leaf node that reads a kernel scalar argument. It refers to that argument through inputId.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Reads scalar input {@code inputId} of the graph.
 */
public record SInput(int id, int inputId, DataType dataType) implements LIRExprNode {
    /**
     * inputId should match the id of a ScalarInput among the graph's arguments; nothing here
     * checks that.
     */
    public SInput(int inputId, DataType dataType) {
        this(LIRExprNode.nextId(), inputId, dataType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_INPUT;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{};
    }
}
