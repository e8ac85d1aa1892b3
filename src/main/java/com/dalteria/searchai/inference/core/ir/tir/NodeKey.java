/*
 * Keys a TIR node by its class, op, data type, shape and input array, overriding record equality
 * so that the inputs are compared element by element by reference rather than as one array
 * reference.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Objects;

record NodeKey(Class<? extends TIRNode> nodeClass,
               Object op,
               DataType dataType,
               Shape shape,
               TIRNode[] inputs) {
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NodeKey(
                var otherClass, var otherOp, var otherType, var otherShape, var otherInputs
        ))) return false;
        // Class and data type are compared by reference; op may be null, but shape must not be.
        if (nodeClass != otherClass || !Objects.equals(op, otherOp)
                || dataType != otherType || !shape.equals(otherShape)
                || inputs.length != otherInputs.length) return false;
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] != otherInputs[i]) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = nodeClass.hashCode();
        result = 31 * result + Objects.hashCode(op);
        result = 31 * result + dataType.hashCode();
        result = 31 * result + shape.hashCode();
        for (TIRNode input : inputs) {
            // The identity hash matches the reference comparison of inputs in equals, so equal
            // keys hash alike.
            result = 31 * result + System.identityHashCode(input);
        }
        return result;
    }
}
