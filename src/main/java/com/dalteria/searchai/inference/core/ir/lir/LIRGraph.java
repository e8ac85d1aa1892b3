/*
 * Groups a lowered kernel into its ordered arguments, the buffers it writes, the scratch buffers
 * it needs and its body node. All three lists are stored as unmodifiable copies.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import java.util.List;
import java.util.Objects;

/**
 * A lowered kernel: its arguments (in order), the buffers it writes, scratch buffers it needs, and its body.
 */
public record LIRGraph(List<LIRInput> inputs, List<BufferRef> outputs, List<BufferRef> scratchBuffers, LIRExprNode body) {
    public LIRGraph {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
        scratchBuffers = List.copyOf(scratchBuffers);
        // List.copyOf above already throws on a null list or element; the body is the only other
        // field that must be present.
        Objects.requireNonNull(body, "body");
    }
}
