package com.dalteria.searchai.inference.runtime.cuda.engine;

/**
 * Stand-in (no GPU is present): an opaque device address as returned by the CUDA driver allocator.
 */
public record CudaDevicePtr(long address) {
}
