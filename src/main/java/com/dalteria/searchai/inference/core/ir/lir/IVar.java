/*
 * A leaf node that reads a loop index variable by name, such as the indexName that a StructuredFor
 * declares. It always has type I64.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Reads a loop index variable.
 */
public record IVar(int id, String name) implements LIRExprNode {
    public IVar(String name) {
        // The name is not checked against any enclosing loop when the node is built.
        this(LIRExprNode.nextId(), name);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.I_VAR;
    }

    @Override
    public DataType dataType() {
        return DataType.I64;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{};
    }
}
