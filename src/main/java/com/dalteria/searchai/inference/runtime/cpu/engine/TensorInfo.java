/*
 * Holds one tensor's dtype name, shape and data-section start offset as final fields; the shape
 * array is stored as given, not copied.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

/** A safetensors tensor descriptor: dtype name, shape and start offset in the data section. */
final class TensorInfo {
    final String dtype;
    final int[] shape;
    final long off0;

    TensorInfo(String dtype, int[] shape, long off0) {
        this.dtype = dtype;
        this.shape = shape;
        this.off0 = off0;
    }
}
