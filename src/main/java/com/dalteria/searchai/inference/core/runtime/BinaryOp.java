/*
 * Elementwise binary operations, including signed and unsigned right shifts, that can map to
 * dedicated kernels.
 */
package com.dalteria.searchai.inference.core.runtime;

/**
 * Elementwise binary operations a runtime may provide a dedicated kernel for.
 */
public enum BinaryOp {
    ADD, SUBTRACT, MULTIPLY, DIVIDE, MIN, MAX, BITWISE_AND, BITWISE_OR, BITWISE_XOR, LEFT_SHIFT, RIGHT_SHIFT, RIGHT_SHIFT_UNSIGNED
}
