/*
 * Common interface of all TIR node types. Every node reports its element type and shape, and
 * accept routes a visitor to the matching method through a pattern-matching switch on the runtime
 * type.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

/**
 * A node of the tensor IR: an immutable expression producing a tensor of one data type and shape.
 */
public interface TIRNode {

    DataType dataType();

    Shape shape();

    /** Dispatches to the visitor method for this node's type. */
    default <T> T accept(TIRVisitor<T> visitor) {
        // This switch is the only place that maps node classes to visitor methods. A new node type
        // must be added both here and to TIRVisitor, or accept throws for it.
        return switch (this) {
            case TensorInput n -> visitor.visitTensorInput(n);
            case ScalarInput n -> visitor.visitScalarInput(n);
            case ScalarConstant n -> visitor.visitScalarConstant(n);
            case IotaConstant n -> visitor.visitIotaConstant(n);
            case RandomUniformOp n -> visitor.visitRandomUniformOp(n);
            case UnaryOp n -> visitor.visitUnaryOp(n);
            case BinaryOp n -> visitor.visitBinaryOp(n);
            case TernaryOp n -> visitor.visitTernaryOp(n);
            case CastOp n -> visitor.visitCastOp(n);
            case ReductionOp n -> visitor.visitReductionOp(n);
            case GatherOp n -> visitor.visitGatherOp(n);
            case ViewTransform n -> visitor.visitViewTransform(n);
            case Contiguous n -> visitor.visitContiguous(n);
            // Reached by any TIRNode implementation that is not one of the listed types.
            default -> throw new IllegalArgumentException("unknown TIR node " + getClass().getName());
        };
    }
}
