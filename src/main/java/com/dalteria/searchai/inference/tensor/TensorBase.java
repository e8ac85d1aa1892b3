/*
 * Abstract base shared by the tensor kinds, letting callers ask whether a value is already in
 * memory or is defined by an operation; operation() simply returns asConstant(). toString builds a
 * short label from dataType(), shape() and device().
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.ir.tir.TIRNode;

import java.util.Optional;

/**
 * Common base of the tensor kinds: memory-backed, operation-backed and traced.
 */
abstract class TensorBase implements Tensor {

    /** True when the value is already held in memory. */
    abstract boolean isBacked();

    /** The operation defining this tensor's value, when it is defined by one. */
    abstract Optional<Operation> asConstant();

    Optional<Operation> operation() {
        return asConstant();
    }

    /** IR node of a traced tensor. */
    TIRNode c() {
        return TensorViews.toTirNode(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dataType() + " " + shape() + " on " + device() + "]";
    }
}
