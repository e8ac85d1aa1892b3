/*
 * Holds per-leaf element steps in the same Tuple form as Shape, so a stride can mirror a shape's
 * nesting exactly. Unlike Shape, it accepts negative and zero values. Layout.cosize measures a
 * negative stride by its absolute value, and zeros() maps every coordinate to offset 0. All edits
 * return new instances and mirror the Shape operations, so a shape and its stride can be changed
 * in step.
 */
package com.dalteria.searchai.inference.core;

import java.util.Objects;

/**
 * Immutable, possibly hierarchical element strides, congruent with the {@link Shape} they describe.
 */
public final class Stride {
    private static final Stride SCALAR = new Stride(Tuple.EMPTY);

    final Tuple tuple;

    /**
     * No value check is done here, so negative and zero strides are allowed.
     */
    Stride(Tuple tuple) {
        this.tuple = tuple;
    }

    public static Stride scalar() {
        return SCALAR;
    }

    public static Stride flat(long... strides) {
        return strides.length == 0 ? SCALAR : new Stride(Tuple.flat(strides));
    }

    public static Stride of(long... strides) {
        return flat(strides);
    }

    /** Concatenates strides; each argument becomes one mode. */
    public static Stride of(Stride... modes) {
        Tuple[] tuples = new Tuple[modes.length];
        for (int i = 0; i < modes.length; i++) {
            tuples[i] = modes[i].tuple;
        }
        return new Stride(Tuple.ofModes(tuples));
    }

    /** Strides with the nesting of {@code shape} and the given leaf values. */
    public static Stride template(Shape shape, long[] strides) {
        // Fails when the array length differs from the shape's leaf count, because the values are
        // laid into the shape's nesting in order.
        return new Stride(shape.tuple.withValues(strides));
    }

    /** All-zero strides congruent with {@code shape} (every coordinate maps to offset 0). */
    public static Stride zeros(Shape shape) {
        // A new long array is zero-filled, which gives every leaf stride 0.
        return template(shape, new long[shape.flatRank()]);
    }

    public int rank() {
        return tuple.rank();
    }

    public int flatRank() {
        return tuple.flatRank();
    }

    public long flatAt(int index) {
        return tuple.flatAt(index);
    }

    public long[] toArray() {
        return tuple.toArray();
    }

    public Stride modeAt(int index) {
        return new Stride(tuple.modeAt(index));
    }

    public boolean isFlat() {
        return tuple.isFlat();
    }

    public boolean isAllZeros() {
        return tuple.isAllZeros();
    }

    public boolean isCongruentWith(Stride other) {
        return tuple.isCongruentWith(other.tuple);
    }

    public boolean isCongruentWith(Shape other) {
        return tuple.isCongruentWith(other.tuple);
    }

    /** Every stride multiplied by {@code factor}. */
    public Stride scale(long factor) {
        // toArray returns a copy, so scaling in place leaves this stride untouched. The exact
        // multiply throws on overflow.
        long[] values = toArray();
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.multiplyExact(values[i], factor);
        }
        // Rebuilding through withValues keeps the nesting, so ((1,2),3) scaled by 4 gives
        // ((4,8),12).
        return new Stride(tuple.withValues(values));
    }

    public Stride replace(int index, Stride mode) {
        return new Stride(tuple.replace(index, mode.tuple));
    }

    public Stride remove(int index) {
        return new Stride(tuple.remove(index));
    }

    public Stride insert(int index, Stride mode) {
        return new Stride(tuple.insert(index, mode.tuple));
    }

    public Stride permute(int... order) {
        return new Stride(tuple.permute(order));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stride s && tuple.equals(s.tuple);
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
