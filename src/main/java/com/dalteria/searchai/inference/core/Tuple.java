/*
 * Stores a nested sequence of longs as an item tree plus a flattened leaf array computed once in
 * the constructor. The tree answers structural questions: rank, modes, congruence and
 * nesting-preserving edits. The flat array answers value questions: leaf access, product and
 * equality. Every edit builds a new Tuple, which is flattened again. Mode edits accept negative
 * indices through Util.wrapAround. Modes are stored through asItem, so a one-item tuple is
 * unwrapped to its single item.
 */
package com.dalteria.searchai.inference.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Immutable hierarchical tuple of longs backing {@link Shape} and {@link Stride}: each top-level mode
 * is either a single value or a nested tuple.
 */
final class Tuple {
    static final Tuple EMPTY = new Tuple(new Object[0]);

    /** Each item is a {@link Long} leaf or a nested {@link Tuple}. */
    private final Object[] items;
    /**
     * The depth-first leaf values of items, cached so that flat accessors are plain array reads.
     */
    private final long[] flat;

    private Tuple(Object[] items) {
        this.items = items;
        List<Long> values = new ArrayList<>();
        // collect visits nested tuples in order, so ((2,3),4) flattens to [2,3,4].
        collect(items, values);
        this.flat = values.stream().mapToLong(Long::longValue).toArray();
    }

    private static void collect(Object[] items, List<Long> out) {
        for (Object item : items) {
            if (item instanceof Tuple t) {
                collect(t.items, out);
            } else {
                out.add((Long) item);
            }
        }
    }

    static Tuple flat(long... values) {
        Object[] items = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            items[i] = values[i];
        }
        return new Tuple(items);
    }

    /** Concatenates the given tuples, each one becoming a single mode (a leaf when it has one flat value and no nesting). */
    static Tuple ofModes(Tuple... modes) {
        Object[] items = new Object[modes.length];
        for (int i = 0; i < modes.length; i++) {
            items[i] = modes[i].asItem();
        }
        return new Tuple(items);
    }

    private Object asItem() {
        // A one-item tuple is stored as its item itself, so a wrapped leaf becomes a plain Long
        // and a wrapped nested tuple loses one level.
        return items.length == 1 ? items[0] : this;
    }

    int rank() {
        return items.length;
    }

    int flatRank() {
        return flat.length;
    }

    long flatAt(int index) {
        return flat[index];
    }

    long[] toArray() {
        return flat.clone();
    }

    boolean isFlat() {
        for (Object item : items) {
            if (item instanceof Tuple) {
                return false;
            }
        }
        return true;
    }

    boolean isAllZeros() {
        for (long v : flat) {
            if (v != 0) {
                return false;
            }
        }
        return true;
    }

    long product() {
        long p = 1;
        for (long v : flat) {
            p = Math.multiplyExact(p, v);
        }
        return p;
    }

    Tuple modeAt(int index) {
        Object item = items[Util.wrapAround(index, items.length)];
        // A leaf is returned wrapped as a one-item tuple, so callers always receive a Tuple.
        return item instanceof Tuple t ? t : new Tuple(new Object[]{item});
    }

    /**
     * Compares nesting only, not values. Both sides need the same item count and a nested tuple
     * wherever the other has one, checked recursively.
     */
    boolean isCongruentWith(Tuple other) {
        if (items.length != other.items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            Object a = items[i];
            Object b = other.items[i];
            if (a instanceof Tuple ta) {
                if (!(b instanceof Tuple tb) || !ta.isCongruentWith(tb)) {
                    return false;
                }
            } else if (b instanceof Tuple) {
                return false;
            }
        }
        return true;
    }

    /** Same nesting as this tuple, with the given flat values. */
    Tuple withValues(long[] values) {
        if (values.length != flat.length) {
            throw new IllegalArgumentException("expected " + flat.length + " values but got " + values.length);
        }
        // A one-element array serves as a shared cursor, so the recursive rebuild consumes the
        // values left to right across all nesting levels.
        int[] cursor = {0};
        return new Tuple(rebuild(items, values, cursor));
    }

    private static Object[] rebuild(Object[] items, long[] values, int[] cursor) {
        Object[] out = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            // For structure ((a,b),c) and values [4,5,6], the nested item takes 4 and 5 and the
            // leaf takes 6.
            out[i] = items[i] instanceof Tuple t ? new Tuple(rebuild(t.items, values, cursor)) : (Object) values[cursor[0]++];
        }
        return out;
    }

    Tuple replace(int index, Tuple mode) {
        Object[] out = items.clone();
        out[Util.wrapAround(index, items.length)] = mode.asItem();
        return new Tuple(out);
    }

    Tuple remove(int index) {
        int i = Util.wrapAround(index, items.length);
        // An empty tuple fails here, because wrapAround rejects every index when the length is 0.
        Object[] out = new Object[items.length - 1];
        System.arraycopy(items, 0, out, 0, i);
        System.arraycopy(items, i + 1, out, i, items.length - i - 1);
        return new Tuple(out);
    }

    Tuple insert(int index, Tuple mode) {
        // Using length + 1 lets the index equal the current rank, which appends; -1 also appends.
        int i = Util.wrapAround(index, items.length + 1);
        Object[] out = new Object[items.length + 1];
        System.arraycopy(items, 0, out, 0, i);
        out[i] = mode.asItem();
        System.arraycopy(items, i, out, i + 1, items.length - i);
        return new Tuple(out);
    }

    Tuple permute(int... order) {
        if (order.length != items.length) {
            throw new IllegalArgumentException("permutation " + Arrays.toString(order) + " does not match rank " + items.length);
        }
        boolean[] seen = new boolean[order.length];
        Object[] out = new Object[order.length];
        for (int i = 0; i < order.length; i++) {
            int axis = Util.wrapAround(order[i], order.length);
            // Order entries may be negative. A repeat is rejected, and since the length equals the
            // rank, having no repeats means every axis appears exactly once.
            if (seen[axis]) {
                throw new IllegalArgumentException("not a permutation: " + Arrays.toString(order));
            }
            seen[axis] = true;
            out[i] = items[axis];
        }
        return new Tuple(out);
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same leaf values and the same nesting. hashCode uses the leaves and the
        // top-level count, and equality fixes both.
        return o instanceof Tuple t && Arrays.equals(flat, t.flat) && isCongruentWith(t);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(flat) + items.length;
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ", "(", ")");
        for (Object item : items) {
            joiner.add(item.toString());
        }
        return joiner.toString();
    }
}
