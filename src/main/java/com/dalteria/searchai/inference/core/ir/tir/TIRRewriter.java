/*
 * Rewrites a graph by remembering, per node identity, the node that replaces it. rewriteChild
 * first checks that memo; otherwise it dispatches through accept to a visit method. Each visit
 * method rewrites its children through rewriteChild and rebuilds the node only when some child
 * object changed. Leaf visits return the node unchanged. The memo belongs to the instance, so a
 * second graph that shares nodes with the first would get the replacements computed earlier.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bottom-up rewrite of a TIR DAG. Each node is rewritten once (shared nodes stay shared); a node
 * whose children did not change is returned as is. Subclasses override the visit methods of the
 * nodes they transform and call {@link #rewriteChild} for inputs.
 */
public abstract class TIRRewriter implements TIRVisitor<TIRNode> {
    /**
     * Keyed by identity, so equal but distinct original nodes are each rewritten on their own.
     */
    private final Map<TIRNode, TIRNode> rewritten = new IdentityHashMap<>();

    /** Rewrites every output (and input) of the graph. */
    public TIRGraph rewrite(TIRGraph graph) {
        // Inputs are rewritten before outputs. A node that is both an input and part of an output
        // is therefore rewritten once, and both lists refer to the same replacement.
        List<TIRNode> inputs = graph.inputs().stream().map(this::rewriteChild).toList();
        List<TIRNode> outputs = graph.outputs().stream().map(this::rewriteChild).toList();
        return new TIRGraph(inputs, outputs);
    }

    /**
     * Memoized so a node shared by several consumers is visited once and every consumer gets the
     * same replacement, which keeps the DAG shared. The recursion runs as deep as the graph, so
     * long chains need a deep call stack.
     */
    protected TIRNode rewriteChild(TIRNode node) {
        TIRNode done = rewritten.get(node);
        if (done == null) {
            // The graph must be acyclic: the memo is written only after the visit returns, so a
            // cycle would recurse without end.
            done = node.accept(this);
            rewritten.put(node, done);
        }
        return done;
    }

    @Override
    public TIRNode visitTensorInput(TensorInput node) {
        // Leaves have no children and come back unchanged; subclasses override these methods to
        // replace them.
        return node;
    }

    @Override
    public TIRNode visitScalarInput(ScalarInput node) {
        return node;
    }

    @Override
    public TIRNode visitScalarConstant(ScalarConstant node) {
        return node;
    }

    @Override
    public TIRNode visitIotaConstant(IotaConstant node) {
        return node;
    }

    @Override
    public TIRNode visitRandomUniformOp(RandomUniformOp node) {
        return node;
    }

    @Override
    public TIRNode visitUnaryOp(UnaryOp node) {
        TIRNode input = rewriteChild(node.input());
        // Children are compared by reference, so an untouched subtree keeps its original node
        // objects. The rebuilt node keeps op and shape, and its dataType follows from the new
        // input.
        return input == node.input() ? node : new UnaryOp(node.op(), input, node.shape());
    }

    @Override
    public TIRNode visitBinaryOp(BinaryOp node) {
        TIRNode left = rewriteChild(node.left());
        TIRNode right = rewriteChild(node.right());
        // The node is kept only if both operands come back as the very same objects.
        return left == node.left() && right == node.right() ? node : new BinaryOp(node.op(), left, right, node.shape());
    }

    @Override
    public TIRNode visitTernaryOp(TernaryOp node) {
        TIRNode cond = rewriteChild(node.cond());
        TIRNode t = rewriteChild(node.trueExpr());
        TIRNode f = rewriteChild(node.falseExpr());
        return cond == node.cond() && t == node.trueExpr() && f == node.falseExpr()
                ? node : new TernaryOp(node.op(), cond, t, f, node.shape());
    }

    @Override
    public TIRNode visitCastOp(CastOp node) {
        TIRNode input = rewriteChild(node.input());
        // Target type and shape are kept; only the input is swapped.
        return input == node.input() ? node : new CastOp(input, node.targetDataType(), node.shape());
    }

    @Override
    public TIRNode visitReductionOp(ReductionOp node) {
        TIRNode input = rewriteChild(node.input());
        // The rebuilt node passes node.axes(), keepDims and accumulator type through as they are.
        return input == node.input() ? node
                : new ReductionOp(node.op(), input, node.axes(), node.keepDims(), node.accumulatorType(), node.shape());
    }

    @Override
    public TIRNode visitGatherOp(GatherOp node) {
        TIRNode input = rewriteChild(node.input());
        TIRNode indices = rewriteChild(node.indices());
        return input == node.input() && indices == node.indices() ? node
                : new GatherOp(input, indices, node.axis(), node.shape());
    }

    @Override
    public TIRNode visitViewTransform(ViewTransform node) {
        TIRNode input = rewriteChild(node.input());
        // Kind, layout and lazy-indexing flag carry over; only the input changes.
        return input == node.input() ? node
                : new ViewTransform(input, node.kind(), node.layout(), node.needsLazyIndexing());
    }

    @Override
    public TIRNode visitContiguous(Contiguous node) {
        TIRNode input = rewriteChild(node.input());
        return input == node.input() ? node : new Contiguous(input, node.shape());
    }
}
