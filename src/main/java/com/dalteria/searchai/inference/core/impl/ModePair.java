/*
 * An immutable value holding the dimensions and strides of two adjacent modes, left mode first,
 * all fixed at construction.
 */
package com.dalteria.searchai.inference.core.impl;

/**
 * Two adjacent layout modes, each reduced to a single dimension and stride.
 */
final class ModePair {
    final long leftDim;
    final long leftStride;
    final long rightDim;
    final long rightStride;

    ModePair(long leftDim, long leftStride, long rightDim, long rightStride) {
        this.leftDim = leftDim;
        this.leftStride = leftStride;
        this.rightDim = rightDim;
        this.rightStride = rightStride;
    }
}
