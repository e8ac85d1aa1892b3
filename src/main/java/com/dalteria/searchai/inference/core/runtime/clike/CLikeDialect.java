/*
 * Names one C-like kernel language and renders an LIR graph, with its scratch layout, into kernel
 * source under a given kernel name.
 */
package com.dalteria.searchai.inference.core.runtime.clike;

import com.dalteria.searchai.inference.core.ir.lir.LIRGraph;
import com.dalteria.searchai.inference.core.ir.lir.scratch.ScratchLayout;

/**
 * A C-like kernel language: its name and how LIR kernels are rendered in it.
 */
public interface CLikeDialect {
    String language();

    String renderSource(LIRGraph graph, ScratchLayout scratchLayout, String kernelName);
}
