/*
 * Contract for an executor tied to one device that runs a TIRGraph on input tensors and returns
 * the result as a memory view. Precompilation is optional: by default it does nothing and parallel
 * precompilation is reported as unsupported.
 */
package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.ir.tir.TIRGraph;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.tensor.Tensor;

import java.util.List;

public interface ComputeEngine {

    Device device();

    MemoryView<?> execute(
            TIRGraph graph,
            List<Tensor> inputs);

    default boolean supportsParallelPrecompile() {
        return false;
    }

    default void precompile(TIRGraph graph) {
    }
}
