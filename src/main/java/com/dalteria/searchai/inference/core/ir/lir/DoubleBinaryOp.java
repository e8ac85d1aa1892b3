/*
 * Single-method contract that combines two double operands into one double result.
 */
package com.dalteria.searchai.inference.core.ir.lir;

interface DoubleBinaryOp {
    double apply(double a, double b);
}
