/*
 * A scalar kernel argument with an id and a type; SInput nodes refer to it by that id.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.Objects;

/**
 * A scalar kernel argument, read by {@link SInput} nodes with the same id.
 */
public record ScalarInput(int id, DataType dataType) implements LIRInput {
    public ScalarInput {
        Objects.requireNonNull(dataType, "dataType");
    }
}
