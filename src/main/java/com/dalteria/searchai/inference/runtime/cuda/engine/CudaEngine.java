/*
 * Rejects every kernel compilation: compile always throws IllegalStateException, naming the cache
 * key in the message.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.runtime.KernelCacheKey;
import com.dalteria.searchai.inference.core.runtime.KernelExecutable;
import com.dalteria.searchai.inference.core.runtime.KernelProgram;

/**
 * Stand-in for the CUDA kernel compiler, as no GPU is present. Compiling needs the CUDA driver, which is not bound, so it always fails.
 */
final class CudaEngine {

    /**
     * The program argument is never read.
     */
    KernelExecutable compile(KernelProgram program, KernelCacheKey key) {
        throw new IllegalStateException("Cannot compile CUDA kernel " + key + ": CUDA is not available");
    }
}
