/*
 * The integer operators an IBinary applies to two I64 index expressions.
 */
package com.dalteria.searchai.inference.core.ir.lir;

/**
 * Integer operators of index expressions.
 */
public enum IndexBinaryOp {
    ADD, SUBTRACT, MULTIPLY, DIVIDE, MODULO, BITWISE_AND, BITWISE_XOR, SHIFT_LEFT, SHIFT_RIGHT, UNSIGNED_SHIFT_RIGHT
}
