/*
 * Holds growable scratch arrays that a caller reuses across calls instead of allocating per call.
 * Each ensure method reallocates only when the array is too small, growing by half steps from a
 * floor of 8. bytes, ints, longs and the node arrays come back zeroed and lose their old contents
 * on growth, while slots and slotKeys are copied and keep theirs. The node arrays from hashHeads
 * to counts always share one length because they grow together.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

/** Reusable scratch arrays for tokenizers; kept out of the public API. */
final class WorkArrays {

    byte[] bytes = new byte[0];
    int[] ints = new int[0];
    long[] longs = new long[0];
    int[] hashHeads = new int[0];
    int[] chainNext = new int[0];
    int[] keyOffsets = new int[0];
    int[] keyLengths = new int[0];
    int[] valueIds = new int[0];
    int[] stamps = new int[0];
    int[] counts = new int[0];
    /**
     * Starts at 1, so a freshly zeroed stamp array matches no live generation.
     */
    int generation = 1;
    int[] slots = new int[0];
    long[] slotKeys = new long[0];
    int bucketCount;
    int entryCount;
    int freeCount;

    void ensureByteCapacity(int needed) {
        if (bytes.length < needed) {
            bytes = new byte[grownSize(bytes.length, needed)];
        }
    }

    void ensureIntCapacity(int needed) {
        if (ints.length < needed) {
            ints = new int[grownSize(ints.length, needed)];
        }
    }

    void ensureLongCapacity(int needed) {
        if (longs.length < needed) {
            longs = new long[grownSize(longs.length, needed)];
        }
    }

    void ensureNodeCapacity(int needed) {
        if (hashHeads.length < needed) {
            int size = grownSize(hashHeads.length, needed);
            hashHeads = new int[size];
            chainNext = new int[size];
            keyOffsets = new int[size];
            keyLengths = new int[size];
            valueIds = new int[size];
            stamps = new int[size];
            counts = new int[size];
        }
        // Slot capacity is requested even when the node arrays are already large enough, at four
        // times needed with a minimum of 8; needed 10 asks for at least 40 slots.
        ensureSlotCapacity(Math.max(8, needed * 4));
    }

    /**
     * Increments the counter; on wrap-around to 0, the given array is cleared and counting
     * restarts at 1, so an old stamp cannot equal the new value.
     */
    int nextGeneration(int[] array) {
        generation++;
        if (generation == 0) {
            java.util.Arrays.fill(array, 0);
            generation = 1;
        }
        return generation;
    }

    void ensureSlotCapacity(int needed) {
        if (slots.length >= needed) {
            return;
        }
        int size = grownSize(slots.length, needed);
        // copyOf keeps existing slot entries and zero-fills the added tail.
        slots = java.util.Arrays.copyOf(slots, size);
        slotKeys = java.util.Arrays.copyOf(slotKeys, size);
    }

    /**
     * Grows by half the current size until needed is reached; oldSize 0 with needed 20 goes 8, 12,
     * 18, 27 and returns 27.
     */
    private static int grownSize(int oldSize, int needed) {
        int size = Math.max(8, oldSize);
        while (size < needed) {
            size += size >>> 1;
        }
        return size;
    }

    /**
     * Reports the largest length among all scratch arrays.
     */
    int capacity() {
        return Math.max(Math.max(Math.max(bytes.length, ints.length),
                longs.length),
                Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(hashHeads.length,
                        chainNext.length), keyOffsets.length), keyLengths.length),
                        valueIds.length), stamps.length), counts.length), slots.length),
                        slotKeys.length));
    }
}
