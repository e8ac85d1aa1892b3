/*
 * A scalar binary operation using the elementwise BinaryOperator set. Its two operands are its
 * inputs, and the result type is stored on the node.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.ir.tir.BinaryOperator;
/**
 * Scalar binary operation.
 */
public record SBinary(int id, BinaryOperator op, LIRExprNode left, LIRExprNode right, DataType dataType) implements LIRExprNode {
    /**
     * The result type is supplied by the caller and not derived from the operands; a comparison
     * node needs BOOL passed in, since producesBoolean is not consulted here.
     */
    public SBinary(BinaryOperator op, LIRExprNode left, LIRExprNode right, DataType dataType) {
        this(LIRExprNode.nextId(), op, left, right, dataType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_BINARY;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{left, right};
    }
}
