/*
 * The two-operand elementwise operators. It also reports which of them give a BOOL result.
 */
package com.dalteria.searchai.inference.core.ir.tir;

/**
 * Elementwise two-operand operators.
 */
public enum BinaryOperator {
    ADD, SUBTRACT, MULTIPLY, DIVIDE, MIN, MAX, POW,
    LOGICAL_AND, LOGICAL_OR, LOGICAL_XOR,
    BITWISE_AND, BITWISE_OR, BITWISE_XOR,
    SHIFT_LEFT, SHIFT_RIGHT, SHIFT_RIGHT_UNSIGNED,
    EQUAL, LESS_THAN;

    /** True for comparisons and logical operators, whose result is BOOL. */
    public boolean producesBoolean() {
        // The five listed operators give BOOL; all other operators give a result of the operand
        // type.
        return switch (this) {
            case EQUAL, LESS_THAN, LOGICAL_AND, LOGICAL_OR, LOGICAL_XOR -> true;
            default -> false;
        };
    }
}
