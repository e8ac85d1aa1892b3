/*
 * Pairs a launchable executable with the module it came from. launch passes its arguments on to
 * the executable unchanged, while close releases the module.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.runtime.ExecutionStream;
import com.dalteria.searchai.inference.core.runtime.KernelArgs;
import com.dalteria.searchai.inference.core.runtime.KernelExecutable;
import com.dalteria.searchai.inference.core.runtime.LaunchConfig;

import java.util.Objects;

/**
 * Wrapper that pairs a {@link CudaKernelExecutable} with its {@link CudaModule}.
 * Calling {@link #close()} closes the module.
 */
class CudaKernelWrapper implements KernelExecutable {
    final CudaKernelExecutable executable;
    final CudaModule module;

    CudaKernelWrapper(CudaEngine engine, CudaKernelExecutable executable, CudaModule module) {
        this.executable = executable;
        this.module = module;
        // The engine is only checked for null and never kept; a null engine throws
        // NullPointerException after both fields are already set.
        Objects.requireNonNull(engine);
    }

    @Override
    public void launch(LaunchConfig cfg, KernelArgs args, ExecutionStream stream) {
        executable.launch(cfg, args, stream);
    }

    @Override
    public void close() {
        module.close();
    }
}
