/*
 * A TIRRewriter that rebuilds a node for a kernel step. Tensor and scalar inputs are handed to the
 * InputGraphBuilder to become step arguments. Any other node is rebuilt over children that the
 * builder has remapped, so the builder holds the mapping state shared by all these calls.
 */
package com.dalteria.searchai.inference.core.ir.tir;

/**
 * Rebuilds a node for a kernel step: inputs become step arguments through the
 * {@link InputGraphBuilder}, other nodes are rebuilt over their remapped children.
 */
final class InputGraphVisitor extends TIRRewriter {
    private final InputGraphBuilder builder;

    InputGraphVisitor(InputGraphBuilder builder) {
        this.builder = builder;
    }

    @Override
    protected TIRNode rewriteChild(TIRNode node) {
        return builder.remapNode(node);
    }

    @Override
    public TIRNode visitTensorInput(TensorInput node) {
        // Inputs are not rebuilt in place but replaced by whatever the builder maps them to.
        return builder.remapTensorInput(node);
    }

    @Override
    public TIRNode visitScalarInput(ScalarInput node) {
        return builder.remapScalarInput(node);
    }
}
