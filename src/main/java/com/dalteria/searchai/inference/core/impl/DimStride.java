/*
 * An immutable dimension-stride pair whose two fields are set once by the constructor.
 */
package com.dalteria.searchai.inference.core.impl;

/**
 * One layout mode as a dimension and its stride.
 */
final class DimStride {
    final long dim;
    final long stride;

    DimStride(long dim, long stride) {
        this.dim = dim;
        this.stride = stride;
    }
}
