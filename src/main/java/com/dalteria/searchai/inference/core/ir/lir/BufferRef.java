/*
 * Describes a kernel buffer by element type and element count. It also gives its size in bytes by
 * asking the data type.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.Objects;

/**
 * A buffer of {@code elementCount} elements of {@code dataType} used by a kernel (input, output or scratch).
 */
public record BufferRef(int id, DataType dataType, long elementCount) implements LIRInput {
    public BufferRef {
        Objects.requireNonNull(dataType, "dataType");
        // Zero elements is allowed; only a negative count is rejected.
        if (elementCount < 0) {
            throw new IllegalArgumentException("negative element count: " + elementCount);
        }
    }

    public long byteSize() {
        // The byte count comes from DataType.byteSizeFor, so any packing or rounding for a type is
        // decided there.
        return dataType.byteSizeFor(elementCount);
    }
}
