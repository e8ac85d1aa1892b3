/*
 * Wraps a scalar expression so it can be used as an index. The scalar is its only input, and the
 * result type is fixed to I64.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * A scalar value converted to an index.
 */
public record IFromScalar(int id, LIRExprNode scalar) implements LIRExprNode {
    public IFromScalar(LIRExprNode scalar) {
        this(LIRExprNode.nextId(), scalar);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.I_FROM_SCALAR;
    }

    @Override
    public DataType dataType() {
        // The I64 type holds whatever scalar type the operand has; the conversion rule itself is
        // left to the code that consumes the node.
        return DataType.I64;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{scalar};
    }
}
