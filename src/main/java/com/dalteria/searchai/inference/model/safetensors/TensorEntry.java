/*
 * Immutable value for one tensor's header entry. The canonical constructor and the shape accessor
 * copy the array. equals, hashCode and toString are overridden because a record's generated
 * versions would compare and print the shape array by reference.
 */
package com.dalteria.searchai.inference.model.safetensors;

import java.util.Arrays;
import java.util.Objects;

/**
 * One tensor of a safetensors file: name, element type, shape and byte offset relative to the data section.
 */
public record TensorEntry(String name, DType dtype, long[] shape, long byteOffset) {

    public TensorEntry {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(dtype, "dtype");
        // The clone stops a caller's later changes to its array from reaching this entry. A null
        // shape throws NullPointerException here.
        shape = shape.clone();
    }

    public static TensorEntry create(String name, DType dtype, long[] shape, long byteOffset) {
        return new TensorEntry(name, dtype, shape, byteOffset);
    }

    @Override
    public long[] shape() {
        // Returns a copy, so callers cannot mutate the stored shape.
        return shape.clone();
    }

    /** Number of bytes the tensor occupies in the data section. */
    public long byteSize() {
        return dtype.byteSizeForShape(shape);
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares shapes by content, so two entries built from equal but distinct
        // arrays are equal.
        return o instanceof TensorEntry t && name.equals(t.name) && dtype == t.dtype
                && Arrays.equals(shape, t.shape) && byteOffset == t.byteOffset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dtype, Arrays.hashCode(shape), byteOffset);
    }

    @Override
    public String toString() {
        return name + " " + dtype + " " + Arrays.toString(shape) + " @" + byteOffset;
    }
}
