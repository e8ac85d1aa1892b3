package com.dalteria.searchai.inference.runtime.cuda.engine;

/**
 * STAND-IN (CUDA is not rebuilt here: no GPU or driver in this build): an opaque device address as returned by the
 * CUDA driver allocator.
 */
public record CudaDevicePtr(long address) {
}
