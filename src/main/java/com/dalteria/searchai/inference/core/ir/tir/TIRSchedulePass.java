/*
 * Turns a single-output graph into a ScheduledProgram. It walks the nodes in topological order and
 * gives each boundary node a ValueId numbered in that order; the boundaries are the root and every
 * reduction and gather. It then builds one KernelStep per boundary through InputGraphBuilder,
 * which is given the full id map. Since ids follow the topological order, each step comes after
 * the steps whose values it depends on.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a single-output graph into kernel steps. Every reduction and gather whose result feeds
 * further computation, and the output itself, ends a step; later steps read earlier results as
 * produced values. An output that is just an input needs no step.
 */
public final class TIRSchedulePass {

    public ScheduledProgram run(TIRGraph graph) {
        // Zero outputs or several outputs are both rejected.
        if (graph.outputs().size() != 1) {
            throw new IllegalArgumentException("expected one output but got " + graph.outputs().size());
        }
        TIRNode root = graph.outputs().getFirst();
        // A bare input root needs no computation: the program has no steps, and its output names
        // the input id directly.
        if (root instanceof TensorInput input) {
            return new ScheduledProgram(List.of(), new ScheduledOutputRef.TensorInputOutput(input.id()));
        }
        if (root instanceof ScalarInput input) {
            return new ScheduledProgram(List.of(), new ScheduledOutputRef.ScalarInputOutput(input.id()));
        }
        Map<TIRNode, ValueId> valueIds = new IdentityHashMap<>();
        List<TIRNode> boundaries = new ArrayList<>();
        for (TIRNode node : graph.topologicalOrder()) {
            // For a root UnaryOp(EXP, ReductionOp(SUM, x)), the reduction is visited first and
            // gets id 0, and the root gets id 1, giving two steps.
            if (node == root || node instanceof ReductionOp || node instanceof GatherOp) {
                // Ids equal positions in boundaries, so the list index and the id always agree.
                valueIds.put(node, new ValueId(boundaries.size()));
                boundaries.add(node);
            }
        }
        List<KernelStep> steps = new ArrayList<>(boundaries.size());
        for (TIRNode node : boundaries) {
            ScheduledGraph scheduled = InputGraphBuilder.buildGraph(node, valueIds);
            // Each step records the id of the boundary value it produces.
            steps.add(new KernelStep(scheduled.graph(), scheduled.inputs(), valueIds.get(node)));
        }
        return new ScheduledProgram(steps, new ScheduledOutputRef.ValueOutput(valueIds.get(root)));
    }
}
