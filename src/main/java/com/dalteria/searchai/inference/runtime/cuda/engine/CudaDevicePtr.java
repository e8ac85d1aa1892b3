package com.dalteria.searchai.inference.runtime.cuda.engine;

/**
 * An opaque device address as returned by the CUDA driver allocator.
 */
public record CudaDevicePtr(long address) {
}
