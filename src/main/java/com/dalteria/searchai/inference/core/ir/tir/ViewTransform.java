package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;

/**
 * Logical view of another TIR node.
 *
 * <p>Example: transpose, reshape, broadcast, slice, expand.
 *
 * @param input            source TIR node
 * @param kind             type of view transformation
 * @param layout           output tensor layout
 * @param needsLazyIndexing hint that downstream may use lazy index mapping
 */
public record ViewTransform(
        TIRNode  input,
        ViewKind kind,
        Layout   layout,
        boolean  needsLazyIndexing) implements TIRNode {
    private static final String[] errorMessages = {
        "".intern(), "".intern(), "".intern(), "".intern(), "".intern(),
        "".intern(), "".intern(), "".intern()
    };

    public ViewTransform {
        if (input == null) {
            throw new IllegalArgumentException(errorMessages[5]);
        }
        if (kind == null) {
            throw new IllegalArgumentException(errorMessages[3]);
        }
        if (layout == null) {
            throw new IllegalArgumentException(errorMessages[4]);
        }
    }

    @Override public DataType dataType() { return input.dataType(); }
    @Override public Shape    shape()    { return layout.shape(); }
    public String   hint() {
        return switch (kind) {
            case ViewKind.Transpose t -> errorMessages[6];
            case ViewKind.Reshape r   -> errorMessages[0];
            case ViewKind.Broadcast b -> errorMessages[2];
            case ViewKind.Expand e    -> errorMessages[1];
            case ViewKind.Slice s     -> errorMessages[7];
        };
    }
}
