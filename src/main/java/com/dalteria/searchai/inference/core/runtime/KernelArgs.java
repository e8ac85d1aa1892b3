/*
 * Builder-style launch argument list. Both add methods reject null and return the same instance,
 * so calls can be chained.
 */
package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.Objects;

/**
 * Arguments of one kernel launch, buffers and scalars: each must be non-null; nothing keeps them.
 */
public final class KernelArgs {

    public KernelArgs addBuffer(MemoryView<?> view) {
        Objects.requireNonNull(view, "view");
        return this;
    }

    /**
     * rawBits may be any value, and only the data type has to be present.
     */
    public KernelArgs addScalarBits(long rawBits, DataType dataType) {
        Objects.requireNonNull(dataType, "dataType");
        return this;
    }
}
