/*
 * Wraps a Tuple of dimensions and adds the tensor meaning: element counts, zero-size checks, and
 * mode edits that return new shapes. Every construction path goes through the package-private
 * constructor, so no shape can hold a negative leaf dimension. Stride uses the same Tuple form,
 * which lets the two be compared for congruence and lets Stride.template copy a shape's nesting.
 */
package com.dalteria.searchai.inference.core;

import java.util.Objects;

/**
 * Immutable, possibly hierarchical tensor shape. Each top-level mode is a dimension or a nested
 * shape; "flat" accessors address the leaf dimensions in row-major order.
 */
public final class Shape {
    /**
     * A shared zero-rank instance, returned by flat() for an empty argument list.
     */
    private static final Shape SCALAR = new Shape(Tuple.EMPTY);

    /**
     * Package-visible so that Stride.template can build strides with this shape's nesting.
     */
    final Tuple tuple;

    Shape(Tuple tuple) {
        for (int i = 0; i < tuple.flatRank(); i++) {
            if (tuple.flatAt(i) < 0) {
                throw new IllegalArgumentException("negative dimension in " + tuple);
            }
        }
        this.tuple = tuple;
    }

    public static Shape scalar() {
        return SCALAR;
    }

    public static Shape flat(long... dims) {
        return dims.length == 0 ? SCALAR : new Shape(Tuple.flat(dims));
    }

    public static Shape of(long... dims) {
        return flat(dims);
    }

    /** Concatenates shapes; each argument becomes one mode. */
    public static Shape of(Shape... modes) {
        Tuple[] tuples = new Tuple[modes.length];
        for (int i = 0; i < modes.length; i++) {
            tuples[i] = modes[i].tuple;
        }
        return new Shape(Tuple.ofModes(tuples));
    }

    /** A shape with the nesting of {@code structure} and the given leaf dimensions. */
    public static Shape template(Shape structure, long[] dims) {
        return new Shape(structure.tuple.withValues(dims));
    }

    /** Number of top-level modes. */
    public int rank() {
        return tuple.rank();
    }

    /** Number of leaf dimensions. */
    public int flatRank() {
        return tuple.flatRank();
    }

    public long flatAt(int index) {
        return tuple.flatAt(index);
    }

    /** Leaf dimensions in order. */
    public long[] toArray() {
        return tuple.toArray();
    }

    /** Total element count (1 for a scalar). */
    public long size() {
        // The product of the leaf dimensions, with overflow checks. An empty tuple gives 1, and
        // any zero dimension gives 0.
        return tuple.product();
    }

    /** Element count of one top-level mode. */
    public long size(int mode) {
        return tuple.modeAt(mode).product();
    }

    public Shape modeAt(int index) {
        // A leaf mode comes back as a rank-1 flat shape; negative indices count from the end.
        return new Shape(tuple.modeAt(index));
    }

    public boolean isFlat() {
        return tuple.isFlat();
    }

    public boolean isScalar() {
        return rank() == 0;
    }

    public boolean hasZeroElements() {
        for (int i = 0; i < flatRank(); i++) {
            if (flatAt(i) == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isCongruentWith(Shape other) {
        return tuple.isCongruentWith(other.tuple);
    }

    public boolean isCongruentWith(Stride other) {
        return tuple.isCongruentWith(other.tuple);
    }

    public Shape replace(int index, Shape mode) {
        return new Shape(tuple.replace(index, mode.tuple));
    }

    public Shape remove(int index) {
        return new Shape(tuple.remove(index));
    }

    public Shape insert(int index, Shape mode) {
        return new Shape(tuple.insert(index, mode.tuple));
    }

    public Shape permute(int... order) {
        return new Shape(tuple.permute(order));
    }

    /** Flat shape with one dimension per top-level mode (its element count). */
    public Shape flattenModes() {
        long[] dims = new long[rank()];
        for (int i = 0; i < dims.length; i++) {
            // size(i) multiplies the nested leaves, so ((2,3),4) becomes (6,4).
            dims[i] = size(i);
        }
        return flat(dims);
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs both the same leaf values and the same nesting, so (2,3) and the one-mode
        // shape ((2,3)) differ.
        return o instanceof Shape s && tuple.equals(s.tuple);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tuple);
    }

    @Override
    public String toString() {
        return tuple.toString();
    }
}
