/*
 * An index arithmetic node that combines two index expressions with an IndexBinaryOp. Its result
 * is always an I64 index, and its two operands are its inputs.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Index arithmetic.
 */
public record IBinary(int id, IndexBinaryOp op, LIRExprNode left, LIRExprNode right) implements LIRExprNode {
    public IBinary(IndexBinaryOp op, LIRExprNode left, LIRExprNode right) {
        this(LIRExprNode.nextId(), op, left, right);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.I_BINARY;
    }

    @Override
    public DataType dataType() {
        // Fixed to I64 for every operator; the operands' types are not checked.
        return DataType.I64;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{left, right};
    }
}
