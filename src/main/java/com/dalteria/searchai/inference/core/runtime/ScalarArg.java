/*
 * One scalar kernel argument, held as raw bits plus its data type, which must not be null.
 */
package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.DataType;

import java.util.Objects;

/**
 * A scalar kernel argument: raw bits of a value of {@code dataType}.
 */
public record ScalarArg(long rawBits, DataType dataType) {
    public ScalarArg {
        Objects.requireNonNull(dataType, "dataType");
    }
}
