/*
 * Operators a UnaryOp may carry; only LOGICAL_NOT changes the result type.
 */
package com.dalteria.searchai.inference.core.ir.tir;

/**
 * Elementwise one-operand operators.
 */
public enum UnaryOperator {
    NEGATE, ABS, EXP, LOG, SQRT, SIN, COS, TAN, TANH, RECIPROCAL, LOGICAL_NOT, BITWISE_NOT
}
