/*
 * Single-method contract that combines two long operands into one long result.
 */
package com.dalteria.searchai.inference.core.ir.lir;

interface LongBinaryOp {
    long apply(long a, long b);
}
