/*
 * Immutable view that pairs a memory with a starting byte offset, an element type and a layout.
 * Shape and byte strides are derived from the layout. Only the offset is range-checked on
 * construction, and the layout is not checked against the memory's size.
 */
package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Stride;

import java.util.Objects;

/**
 * Typed, laid-out window onto a {@link Memory}: element {@code c} lives at
 * {@code byteOffset + offset(c) * dataType.byteSize()}.
 */
public record MemoryView<B>(Memory<B> memory, long byteOffset, DataType dataType, Layout layout) {

    public MemoryView {
        Objects.requireNonNull(memory, "memory");
        Objects.requireNonNull(dataType, "dataType");
        Objects.requireNonNull(layout, "layout");
        if (byteOffset < 0) {
            throw new IllegalArgumentException("negative byte offset: " + byteOffset);
        }
    }

    public static <B> MemoryView<B> of(Memory<B> memory, DataType dataType, Layout layout) {
        return new MemoryView<>(memory, 0L, dataType, layout);
    }

    public static <B> MemoryView<B> of(Memory<B> memory, long byteOffset, DataType dataType, Layout layout) {
        return new MemoryView<>(memory, byteOffset, dataType, layout);
    }

    /**
     * A row-major layout of the shape starting at offset 0, the form used for freshly allocated
     * buffers.
     */
    public static <B> MemoryView<B> rowMajor(Memory<B> memory, DataType dataType, Shape shape) {
        return of(memory, dataType, Layout.rowMajor(shape));
    }

    public Shape shape() {
        return layout.shape();
    }

    /** The layout's strides in bytes. */
    public Stride byteStride() {
        // Element strides are scaled by the element size, so strides [3, 1] with 4-byte elements
        // become [12, 4].
        return layout.stride().scale(dataType.byteSize());
    }

    /** True when the elements are stored densely in row-major order. */
    public boolean isRowMajorContiguous() {
        // Contiguity is checked from dimension 0, that is, over the whole shape, and the
        // byte-level cross-domain copy relies on it.
        return layout.isSuffixContiguous(0);
    }

    @Override
    public String toString() {
        // Describes type, shape, stride, offset and device, but not the memory contents.
        return "MemoryView[" + dataType + " " + layout.shape() + " stride " + layout.stride() + " +" + byteOffset + " on " + memory.device() + "]";
    }
}
