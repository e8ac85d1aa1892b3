package com.dalteria.searchai.inference.runtime.cuda.engine;

/**
 * STAND-IN (CUDA is not rebuilt here: no GPU or driver in this build): a loaded CUDA module. It holds a driver
 * handle that can never be obtained in this build; closing it is a no-op.
 */
final class CudaModule implements AutoCloseable {
    final long handle;

    CudaModule(long handle) {
        this.handle = handle;
    }

    @Override
    public void close() {
    }
}
