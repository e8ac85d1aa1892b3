/*
 * The operators a reduction applies along the reduced axes.
 */
package com.dalteria.searchai.inference.core.ir.tir;

/**
 * Operators combining the elements along reduced axes.
 */
public enum ReductionOperator {
    SUM, PROD, MIN, MAX
}
