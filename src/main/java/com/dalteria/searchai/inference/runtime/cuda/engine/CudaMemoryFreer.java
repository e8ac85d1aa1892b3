/*
 * Frees a device address when run, and skips a zero address or an unavailable runtime.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

final class CudaMemoryFreer implements Runnable {
    private final long address;

    CudaMemoryFreer(long address) {
        this.address = address;
    }

    @Override
    public void run() {
        if (address != 0 && CudaRuntime.isAvailable()) {
            CudaRuntime.free(address);
        }
    }
}
