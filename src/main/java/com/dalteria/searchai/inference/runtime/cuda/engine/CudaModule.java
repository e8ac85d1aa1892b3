/*
 * Holds a module handle for try-with-resources use; close releases nothing and never reads the
 * handle.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

/**
 * Stand-in (no GPU is present): a loaded CUDA module. It holds a driver handle, which is never obtained because no CUDA driver is bound;
 * closing it is a no-op.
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
