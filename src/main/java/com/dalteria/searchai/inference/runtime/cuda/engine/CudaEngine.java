package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.runtime.KernelCacheKey;
import com.dalteria.searchai.inference.core.runtime.KernelExecutable;
import com.dalteria.searchai.inference.core.runtime.KernelProgram;

/**
 * STAND-IN (CUDA is not rebuilt here: no GPU or driver in this build): the CUDA kernel compiler. Compiling needs
 * the CUDA driver, so it always fails.
 */
final class CudaEngine {

    KernelExecutable compile(KernelProgram program, KernelCacheKey key) {
        throw new IllegalStateException("Cannot compile CUDA kernel " + key + ": CUDA is not available");
    }
}
