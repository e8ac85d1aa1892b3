/*
 * Wraps a kernel name whose launch always throws IllegalStateException naming that kernel; close
 * holds no resources and does nothing.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.runtime.ExecutionStream;
import com.dalteria.searchai.inference.core.runtime.KernelArgs;
import com.dalteria.searchai.inference.core.runtime.KernelExecutable;
import com.dalteria.searchai.inference.core.runtime.LaunchConfig;

/**
 * Stand-in (no GPU is present): a compiled CUDA kernel function; launching it fails because no device exists.
 */
final class CudaKernelExecutable implements KernelExecutable {
    /**
     * Read only for the failure message.
     */
    final String name;

    CudaKernelExecutable(String name) {
        this.name = name;
    }

    @Override
    public void launch(LaunchConfig cfg, KernelArgs args, ExecutionStream stream) {
        throw new IllegalStateException("Cannot launch CUDA kernel " + name + ": CUDA is not available");
    }

    @Override
    public void close() {
    }
}
