/*
 * Converts between a row-major element number, its coordinate over a shape's leaf dimensions, and
 * that element's byte position in a memory view. linearToOffset chains the other two conversions:
 * it turns the number into a coordinate, then weighs each coordinate by the layout's stride. A
 * view whose stride is not row-major is therefore still enumerated in row-major logical order.
 */
package com.dalteria.searchai.inference.core;

import com.dalteria.searchai.inference.core.memory.MemoryView;

/**
 * Row-major conversions between linear indices, coordinates and byte offsets.
 */
public final class Indexing {
    private Indexing() {
    }

    /** Row-major linear index of a coordinate over the leaf dimensions of {@code shape}. */
    public static long coordToLinear(Shape shape, long[] coord) {
        if (coord.length != shape.flatRank()) {
            throw new IllegalArgumentException("coordinate rank " + coord.length + " does not match " + shape);
        }
        long linear = 0;
        for (int i = 0; i < coord.length; i++) {
            long dim = shape.flatAt(i);
            if (coord[i] < 0 || coord[i] >= dim) {
                throw new IndexOutOfBoundsException("coordinate " + coord[i] + " out of range for dimension " + dim);
            }
            // Horner step: for dims (2,3,4) and coord (1,2,3) the running value is 1, then
            // 1*3+2=5, then 5*4+3=23. Exact arithmetic throws on overflow instead of wrapping.
            linear = Math.addExact(Math.multiplyExact(linear, dim), coord[i]);
        }
        return linear;
    }

    /** Row-major coordinate of a linear index over the leaf dimensions of {@code shape}. */
    public static long[] linearToCoord(Shape shape, long linear) {
        if (linear < 0 || linear >= Math.max(shape.size(), 1)) {
            throw new IndexOutOfBoundsException("index " + linear + " out of range for " + shape);
        }
        long[] coord = new long[shape.flatRank()];
        // Dimensions are peeled from the last one: 23 over (2,3,4) gives 23%4=3, then 5%3=2, then
        // 1%2=1, which is (1,2,3).
        for (int i = coord.length - 1; i >= 0; i--) {
            long dim = shape.flatAt(i);
            coord[i] = linear % dim;
            linear /= dim;
        }
        return coord;
    }

    /** Byte offset, within the view's memory, of the element with the given row-major index. */
    public static long linearToOffset(MemoryView<?> view, long linear) {
        long[] coord = linearToCoord(view.shape(), linear);
        Stride stride = view.layout().stride();
        long elements = 0;
        for (int i = 0; i < coord.length; i++) {
            elements = Math.addExact(elements, Math.multiplyExact(coord[i], stride.flatAt(i)));
        }
        return Math.addExact(view.byteOffset(), Math.multiplyExact(elements, view.dataType().byteSize()));
    }
}
