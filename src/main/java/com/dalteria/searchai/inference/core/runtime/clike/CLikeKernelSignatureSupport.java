/*
 * Builds a comma-separated kernel parameter list from an LIR graph, leaving the text of each
 * parameter to caller-supplied renderers. Buffer inputs are visited in a first pass and scalar
 * inputs in a second pass, so scalars always come after every buffer.
 */
package com.dalteria.searchai.inference.core.runtime.clike;

import com.dalteria.searchai.inference.core.ir.lir.BufferRef;
import com.dalteria.searchai.inference.core.ir.lir.LIRGraph;
import com.dalteria.searchai.inference.core.ir.lir.LIRInput;
import com.dalteria.searchai.inference.core.ir.lir.ScalarInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Kernel parameter lists. The grouped order matches {@code LIRKernelArgsBuilder.buildGrouped}:
 * input buffers, output buffers, extra buffers (workspace), then scalar inputs and extra scalars.
 */
public final class CLikeKernelSignatureSupport {
    private CLikeKernelSignatureSupport() {
    }

    @FunctionalInterface
    public interface InputArgumentRenderer {
        String render(LIRInput input, int index);
    }

    @FunctionalInterface
    public interface OutputArgumentRenderer {
        String render(BufferRef buffer, int index, int total);
    }

    /**
     * Each input keeps its index in graph.inputs(), not its position in the result. For example,
     * inputs a, s (scalar) and b, with output out, extra buffer ws and extra scalar n, give "a, b,
     * out, ws, s, n", and s is rendered with index 1.
     */
    public static String renderKernelArgumentListGrouped(LIRGraph graph, InputArgumentRenderer inputs,
                                                         OutputArgumentRenderer outputs,
                                                         String[] extraBufferParams, String[] extraScalarParams) {
        List<String> params = new ArrayList<>();
        for (int i = 0; i < graph.inputs().size(); i++) {
            if (!(graph.inputs().get(i) instanceof ScalarInput)) {
                params.add(inputs.render(graph.inputs().get(i), i));
            }
        }
        for (int i = 0; i < graph.outputs().size(); i++) {
            // Output renderers also receive the total number of outputs.
            params.add(outputs.render(graph.outputs().get(i), i, graph.outputs().size()));
        }
        // List.of rejects null elements, so a null extra parameter throws NullPointerException.
        params.addAll(List.of(extraBufferParams));
        for (int i = 0; i < graph.inputs().size(); i++) {
            if (graph.inputs().get(i) instanceof ScalarInput) {
                params.add(inputs.render(graph.inputs().get(i), i));
            }
        }
        params.addAll(List.of(extraScalarParams));
        return String.join(", ", params);
    }
}
