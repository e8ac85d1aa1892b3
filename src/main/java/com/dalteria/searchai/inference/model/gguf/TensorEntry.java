/*
 * Describes one tensor of a GGUF file by name, shape, element type and data-section offset, and
 * derives its element count and byte size from them. The record overrides equality, hashing and
 * text form so that the shape array is compared and printed by content rather than by identity.
 */
package com.dalteria.searchai.inference.model.gguf;

import java.util.Arrays;

/**
 * A tensor descriptor of a GGUF file; {@code shape} lists ggml dimensions (innermost first) and {@code offset}
 * is relative to the tensor data section.
 */
public record TensorEntry(String name, long[] shape, GGMLType ggmlType, long offset) {

    @Override
    public long[] shape() {
        // Returns a copy so callers cannot change the shape held by this entry.
        return shape.clone();
    }

    /** Product of all dimensions. */
    public long totalNumberOfElements() {
        // Starts at 1, so an empty shape (a scalar) counts one element and any zero dimension
        // gives 0; for example a shape of [4096, 32] gives 131072.
        long n = 1;
        for (long d : shape) {
            // Math.multiplyExact throws ArithmeticException instead of wrapping if the product
            // overflows a long.
            n = Math.multiplyExact(n, d);
        }
        return n;
    }

    /** Bytes the tensor occupies in the data section. */
    public long byteSize() {
        // Passes the element count to the entry's GGMLType, which turns it into a byte count for
        // that type.
        return ggmlType.byteSizeFor(totalNumberOfElements());
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares shapes element by element; the default record equality would
        // compare the array references.
        return o instanceof TensorEntry t && name.equals(t.name) && Arrays.equals(shape, t.shape)
                && ggmlType == t.ggmlType && offset == t.offset;
    }

    @Override
    public int hashCode() {
        // The hash uses only name and shape, a subset of the fields equals checks, so equal
        // entries always hash alike; entries differing only in type or offset simply collide.
        return name.hashCode() * 31 + Arrays.hashCode(shape);
    }

    @Override
    public String toString() {
        return name + " " + ggmlType + " " + Arrays.toString(shape) + " @" + offset;
    }
}
