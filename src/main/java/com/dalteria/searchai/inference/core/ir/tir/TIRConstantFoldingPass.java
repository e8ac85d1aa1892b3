/*
 * Collects the scalar constants listed among the graph inputs and passes them as the pinned set to
 * a ConstantFolder, which then rewrites the whole graph.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.HashSet;
import java.util.Set;

/**
 * Folds operations on constants into constants. Constants that are graph inputs stay as they are.
 */
public final class TIRConstantFoldingPass {

    public TIRGraph run(TIRGraph graph) {
        Set<ScalarConstant> pinned = new HashSet<>();
        for (TIRNode input : graph.inputs()) {
            if (input instanceof ScalarConstant constant) {
                pinned.add(constant);
            }
        }
        return new ConstantFolder(pinned).rewrite(graph);
    }
}
