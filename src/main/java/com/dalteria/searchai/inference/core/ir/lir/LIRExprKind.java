/*
 * Tags each LIR node type for dispatch; every record that implements LIRExprNode returns exactly
 * one of these from kind().
 */
package com.dalteria.searchai.inference.core.ir.lir;

/**
 * Kinds of LIR nodes: scalar expressions (S_*), index expressions (I_*) and statements.
 */
public enum LIRExprKind {
    S_INPUT, S_REF, S_CONST, S_FROM_INDEX, S_LOAD, S_UNARY, S_BINARY, S_TERNARY, S_CAST,
    I_VAR, I_CONST, I_BINARY, I_FROM_SCALAR,
    BLOCK, STORE, YIELD, STRUCTURED_FOR
}
