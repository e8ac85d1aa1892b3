package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.runtime.ExecutionStream;
import com.dalteria.searchai.inference.core.runtime.KernelArgs;
import com.dalteria.searchai.inference.core.runtime.KernelExecutable;
import com.dalteria.searchai.inference.core.runtime.LaunchConfig;

import java.util.Objects;

/**
 * Wrapper that pairs a {@link CudaKernelExecutable} with its owning {@link CudaModule}.
 *
 * <p>Closing a handle also closes the underlying module.
 */
class CudaKernelHandle implements KernelExecutable {
    final CudaKernelExecutable executable;
    final CudaModule module;

    /**
     * Creates a handle that wraps the given executable and module together.
     *
     * @param engine the parent engine, must not be null
     * @param executable the compiled kernel that can be launched
     * @param module the module that provides the executable
     */
    CudaKernelHandle(CudaEngine engine, CudaKernelExecutable executable, CudaModule module) {
        this.executable = executable;
        this.module = module;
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
