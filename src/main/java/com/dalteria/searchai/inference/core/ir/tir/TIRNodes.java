package com.dalteria.searchai.inference.core.ir.tir;

import java.util.List;

/**
 * Query helpers for {@link TIRNode} implementations.
 */
final class TIRNodes {

    /** Return all direct input nodes (dependencies) of a compute node. */
    static List<TIRNode> children(TIRNode node) {
        // A null node throws NullPointerException because this pattern switch has no null case.
        // The returned list follows each node type's operand order.
        return switch (node) {
            case UnaryOp n     -> List.of(n.input());
            case BinaryOp n    -> List.of(n.left(), n.right());
            case TernaryOp n   -> List.of(n.cond(), n.trueExpr(), n.falseExpr());
            case CastOp n      -> List.of(n.input());
            case ReductionOp n -> List.of(n.input());
            case GatherOp n    -> List.of(n.input(), n.indices());
            case ViewTransform n -> List.of(n.input());
            case Contiguous n    -> List.of(n.input());
            // Input nodes, and any node type not listed above, yield an empty list.
            default            -> List.of();
        };
    }

    /** Whether this node is a compute node (produces output from an operation). */
    static boolean isComputeNode(TIRNode node) {
        return switch (node) {
            // RandomUniformOp counts as compute even though children() gives it no inputs.
            // ViewTransform has an input but is not counted here.
            case UnaryOp _, BinaryOp _, TernaryOp _, CastOp _,
                 ReductionOp _, GatherOp _, Contiguous _, RandomUniformOp _ -> true;
            default -> false;
        };
    }

    /** Whether this node is a leaf input (no children). */
    static boolean isInputNode(TIRNode node) {
        return node instanceof TensorInput || node instanceof ScalarInput;
    }
}
