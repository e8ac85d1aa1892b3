/*
 * A leaf node that reads a loop-carried scalar by name. It carries the variable's type.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Reads the named loop-carried scalar variable.
 */
public record SRef(int id, String name, DataType dataType) implements LIRExprNode {
    /**
     * The name is expected to match a StructuredFor iteration argument; it is not checked here.
     */
    public SRef(String name, DataType dataType) {
        this(LIRExprNode.nextId(), name, dataType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_REF;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{};
    }
}
