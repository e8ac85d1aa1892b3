package com.dalteria.searchai.inference.core.ir.tir;

/**
 * Elementwise three-operand operators.
 */
public enum TernaryOperator {
    /** {@code cond ? a : b}. */
    WHERE
}
