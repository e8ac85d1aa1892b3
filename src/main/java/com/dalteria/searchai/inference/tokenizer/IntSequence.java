/*
 * Immutable int sequence built either from a varargs array, which is cloned, or through Builder,
 * which grows a private buffer and copies its used prefix on build. Every empty result is the
 * shared EMPTY instance. Equality and hashing look only at the first length values, so sequences
 * with equal contents match whatever else their backing arrays hold.
 */
package com.dalteria.searchai.inference.tokenizer;

import java.util.Arrays;
import java.util.PrimitiveIterator;

/** An immutable sequence of token ids. */
public final class IntSequence implements Iterable<Integer> {
    /**
     * Returned by of() and build() for every zero-length result, so empty sequences allocate
     * nothing new.
     */
    private static final IntSequence EMPTY = new IntSequence(new int[0], 0);

    private final int[] values;
    private final int length;

    private IntSequence(int[] values, int length) {
        this.values = values;
        this.length = length;
    }

    public static IntSequence of(int... values) {
        // The clone keeps later writes to the caller's array from changing this sequence.
        return values.length == 0 ? EMPTY : new IntSequence(values.clone(), values.length);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int length() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public int intAt(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public int[] toArray() {
        return Arrays.copyOf(values, length);
    }

    @Override
    public PrimitiveIterator.OfInt iterator() {
        return new IntSequenceIterator(this, length);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the used prefix of each backing array; null or any other type gives false.
        return o instanceof IntSequence s && Arrays.equals(values, 0, length, s.values, 0, s.length);
    }

    @Override
    public int hashCode() {
        // Same 31-based formula as Arrays.hashCode over the first length values, so equal
        // sequences always hash equally.
        int h = 1;
        for (int i = 0; i < length; i++) {
            h = 31 * h + values[i];
        }
        return h;
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }

    /** Growable buffer that token ids are appended to. */
    public static final class Builder {
        private int[] values = new int[16];
        private int length;

        public Builder add(int value) {
            if (length == values.length) {
                // Doubles capacity when full: 16, then 32, then 64 slots.
                values = Arrays.copyOf(values, length * 2);
            }
            values[length++] = value;
            return this;
        }

        public Builder addAll(IntSequence sequence) {
            for (int i = 0; i < sequence.length; i++) {
                add(sequence.values[i]);
            }
            return this;
        }

        public int length() {
            return length;
        }

        public IntSequence build() {
            // Copies the used prefix, so the builder can keep appending afterwards without
            // touching a sequence it already built.
            return length == 0 ? EMPTY : new IntSequence(Arrays.copyOf(values, length), length);
        }
    }
}
