/*
 * Builds a structural key for an LIR expression node, so that nodes with the same kind, data type,
 * kind-specific payload and input ids hash and compare equal in hash-based collections. fromNode
 * reads the payload through a switch on the node's kind, casting the node to the matching node
 * class. It also collects the input ids in order. The constructor then computes the hash once.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.Arrays;
import java.util.Objects;

final class LIRExprKey {
    private final LIRExprKind kind;
    private final DataType dataType;
    private final Object value;
    private final int[] inputIds;
    /**
     * Computed once in the constructor, since every field is final and the id array is built fresh
     * in fromNode and never written afterwards.
     */
    private final int hash;

    private LIRExprKey(LIRExprKind kind, DataType dataType, Object value, int[] inputIds) {
        this.kind = kind;
        this.dataType = dataType;
        this.value = value;
        this.inputIds = inputIds;
        this.hash = computeHash(kind, dataType, value, inputIds);
    }

    static LIRExprKey fromNode(LIRExprNode node) {
        // the node-specific payload that distinguishes otherwise identical expressions
        Object value = switch (node.kind()) {
            case S_CONST -> ((SConst) node).rawBits();
            case S_INPUT -> ((SInput) node).inputId();
            case S_UNARY -> ((SUnary) node).op();
            case S_BINARY -> ((SBinary) node).op();
            // Ternary, from-index and from-scalar nodes have no payload, so they are told apart
            // only by kind, type and input ids.
            case S_TERNARY -> null;
            case S_CAST -> ((SCast) node).targetType();
            case S_LOAD -> ((SLoad) node).buffer();
            case S_FROM_INDEX -> null;
            case S_REF -> ((SRef) node).name();
            case I_CONST -> ((IConst) node).value();
            case I_VAR -> ((IVar) node).name();
            case I_BINARY -> ((IBinary) node).op();
            case I_FROM_SCALAR -> null;
            case BLOCK, STORE, YIELD, STRUCTURED_FOR -> null;
        };
        // Inputs contribute only their ids, in order, so swapped operands give different keys; for
        // example, inputs [3, 7] and [7, 3] do not match.
        int[] inputIds = java.util.Arrays.stream(node.inputs())
                .mapToInt(LIRExprNode::id)
                .toArray();
        return new LIRExprKey(node.kind(), node.dataType(), value, inputIds);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LIRExprKey that)) return false;
        // dataType is compared with ==, so only the same DataType instance matches.
        return kind == that.kind
                && dataType == that.dataType
                && Objects.equals(value, that.value)
                && Arrays.equals(inputIds, that.inputIds);
    }

    private static int computeHash(LIRExprKind kind, DataType dataType, Object value, int[] inputIds) {
        // Worked number: kind hash k, null type, null value and no inputs give 961k after three
        // steps. The last step gives 31*961k + 1 = 29791k + 1, because Arrays.hashCode of an empty
        // array is 1.
        int h = kind.hashCode();
        h = 31 * h + (dataType == null ? 0 : dataType.hashCode());
        h = 31 * h + (value == null ? 0 : value.hashCode());
        h = 31 * h + Arrays.hashCode(inputIds);
        return h;
    }
}
