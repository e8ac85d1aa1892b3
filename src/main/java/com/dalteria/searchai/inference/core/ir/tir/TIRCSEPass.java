/*
 * Merges duplicate subexpressions by rewriting the graph bottom-up and looking up each rewritten
 * node in a map. The key holds the node's class, its operation parameters, its data type, its
 * shape and its children after merging. TIRRewriter rewrites children first, so by the time a
 * parent is keyed, equal subtrees below it have already been reduced to the same child objects.
 * The first node seen with a given key becomes the canonical one. Constants are keyed by
 * themselves, and inputs and random nodes pass through unchanged.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common-subexpression elimination: structurally equal computations over the same input nodes are
 * merged into one node. Graph inputs keep their identity.
 */
public final class TIRCSEPass {

    /**
     * A fresh Merger is made for each call, so the canonical map never carries nodes from one
     * graph into another.
     */
    public TIRGraph run(TIRGraph graph) {
        return new Merger().rewrite(graph);
    }

    private static final class Merger extends TIRRewriter {
        /**
         * Maps a structural key, or a constant node itself, to the first equal node seen; later
         * equal nodes are replaced by that first one.
         */
        private final Map<Object, TIRNode> canonical = new HashMap<>();

        /**
         * The key is built from the node's already-merged children, so the op value passed in must
         * carry every parameter that tells two nodes of the same class apart.
         */
        private TIRNode intern(TIRNode node, Object op) {
            TIRNode[] inputs = TIRNodes.children(node).toArray(TIRNode[]::new);
            NodeKey key = new NodeKey(node.getClass(), op, node.dataType(), node.shape(), inputs);
            return canonical.computeIfAbsent(key, k -> node);
        }

        @Override
        public TIRNode visitScalarConstant(ScalarConstant node) {
            // The constant itself is the key, so merging depends on how ScalarConstant defines
            // equality.
            return canonical.computeIfAbsent(node, k -> node);
        }

        @Override
        public TIRNode visitIotaConstant(IotaConstant node) {
            return canonical.computeIfAbsent(node, k -> node);
        }

        @Override
        public TIRNode visitUnaryOp(UnaryOp node) {
            // The superclass rewrites and merges the children first; only then is the rebuilt or
            // original node interned.
            UnaryOp n = (UnaryOp) super.visitUnaryOp(node);
            return intern(n, n.op());
        }

        @Override
        public TIRNode visitBinaryOp(BinaryOp node) {
            BinaryOp n = (BinaryOp) super.visitBinaryOp(node);
            return intern(n, n.op());
        }

        @Override
        public TIRNode visitTernaryOp(TernaryOp node) {
            TernaryOp n = (TernaryOp) super.visitTernaryOp(node);
            return intern(n, n.op());
        }

        @Override
        public TIRNode visitCastOp(CastOp node) {
            CastOp n = (CastOp) super.visitCastOp(node);
            // Casts are told apart by target type; the source type enters the key through the
            // child.
            return intern(n, n.targetDataType());
        }

        @Override
        public TIRNode visitReductionOp(ReductionOp node) {
            ReductionOp n = (ReductionOp) super.visitReductionOp(node);
            // Each axis goes through Util.wrapAround with the input's rank, then is deduplicated
            // and sorted. Axis lists that differ only in order or repetition, such as {2, 0, 2}
            // and {0, 2}, therefore give the same key.
            int rank = n.input().shape().rank();
            int[] axes = java.util.Arrays.stream(n.axes()).map(a -> com.dalteria.searchai.inference.core.Util.wrapAround(a, rank))
                    .distinct().sorted().toArray();
            // ReduceSpec bundles op, normalized axes, keepDims and accumulator type as the key's
            // op part; the interned node itself keeps its original axes.
            return intern(n, new ReduceSpec(n.op(), axes, n.keepDims(), n.accumulatorType()));
        }

        @Override
        public TIRNode visitGatherOp(GatherOp node) {
            GatherOp n = (GatherOp) super.visitGatherOp(node);
            // The axis is the op part, so gathers along different axes never merge.
            return intern(n, n.axis());
        }

        @Override
        public TIRNode visitViewTransform(ViewTransform node) {
            ViewTransform n = (ViewTransform) super.visitViewTransform(node);
            // Kind, layout and lazy-indexing flag together stand in for the op, so views that
            // differ in any of them stay separate.
            return intern(n, List.of(n.kind(), n.layout(), n.needsLazyIndexing()));
        }

        @Override
        public TIRNode visitContiguous(Contiguous node) {
            // A fixed tag is enough because a Contiguous has no parameter beyond its input and
            // shape, and both are already in the key.
            return intern(super.visitContiguous(node), "contiguous");
        }
    }
}
