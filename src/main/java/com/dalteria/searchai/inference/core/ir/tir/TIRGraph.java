/*
 * Immutable pair of input and output node lists, with a depth-first post-order walk that lists
 * every node reachable from the outputs exactly once.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A TIR computation: its input nodes (in argument order) and its output nodes.
 */
public record TIRGraph(List<TIRNode> inputs, List<TIRNode> outputs) {

    public TIRGraph {
        // Both lists are stored as unmodifiable copies; List.copyOf also rejects null elements.
        inputs = List.copyOf(Objects.requireNonNull(inputs, "inputs"));
        outputs = List.copyOf(Objects.requireNonNull(outputs, "outputs"));
    }

    public TIRGraph(List<TIRNode> inputs, TIRNode output) {
        this(inputs, List.of(output));
    }

    /** Every node reachable from the outputs, each once, producers before consumers. */
    public List<TIRNode> topologicalOrder() {
        List<TIRNode> order = new ArrayList<>();
        // An identity map tracks nodes by reference, so two distinct but equal nodes are both
        // listed.
        Map<TIRNode, Boolean> seen = new IdentityHashMap<>();
        for (TIRNode output : outputs) {
            visit(output, seen, order);
        }
        return order;
    }

    private static void visit(TIRNode node, Map<TIRNode, Boolean> seen, List<TIRNode> order) {
        // The node is marked before its children are visited, so a node reached twice through
        // sharing is emitted once. Inputs that no output reaches are never listed.
        if (seen.put(node, Boolean.TRUE) != null) {
            return;
        }
        for (TIRNode child : TIRNodes.children(node)) {
            visit(child, seen, order);
        }
        // The node is appended after all its children, which puts producers before consumers.
        order.add(node);
    }
}
