/*
 * Elementwise unary arithmetic, bitwise and transcendental operations that kernels may implement.
 */
package com.dalteria.searchai.inference.core.runtime;

/**
 * Elementwise unary operations a runtime may provide a dedicated kernel for.
 */
public enum UnaryOp {
    NEGATE, ABS, BITWISE_NOT, EXP, LOG, SQRT, SIN, COS, TANH, RECIPROCAL
}
