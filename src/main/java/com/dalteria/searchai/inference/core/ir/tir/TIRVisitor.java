/*
 * Declares one method per TIR node type with a result type chosen by the caller. TIRNode.accept
 * selects the method, and TIRRewriter implements every method with TIRNode results to rebuild
 * graphs. A new node type needs a method here.
 */
package com.dalteria.searchai.inference.core.ir.tir;

/**
 * Visitor over the TIR node types.
 */
public interface TIRVisitor<T> {
    T visitTensorInput(TensorInput node);

    T visitScalarInput(ScalarInput node);

    T visitScalarConstant(ScalarConstant node);

    T visitIotaConstant(IotaConstant node);

    T visitRandomUniformOp(RandomUniformOp node);

    T visitUnaryOp(UnaryOp node);

    T visitBinaryOp(BinaryOp node);

    T visitTernaryOp(TernaryOp node);

    T visitCastOp(CastOp node);

    T visitReductionOp(ReductionOp node);

    T visitGatherOp(GatherOp node);

    T visitViewTransform(ViewTransform node);

    T visitContiguous(Contiguous node);
}
