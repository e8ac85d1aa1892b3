/*
 * Keeps scratch arrays that grow on demand and are reused between runs, plus a stamp counter for
 * marking entries without clearing them. Callers size the arrays with reserve, then take a fresh
 * value from nextStamp for each pass and treat an entry equal to that stamp as marked.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

import java.util.Arrays;

final class IntMarkTable {
    int[] head = new int[0];
    int[] next = new int[0];
    int[] probe = new int[0];
    int[] scratch = new int[0];
    int[] order = new int[0];
    int[] degree = new int[0];
    int size;
    int count;
    int limit;

    int[] marks = new int[0];
    long[] weights = new long[0];
    int stamp = 1;

    /**
     * The six parallel arrays are replaced by new zeroed arrays of one shared size, so their old
     * contents are lost; marks and weights are copied instead.
     */
    void reserve(int count) {
        if (head.length < count) {
            int size = growSize(head.length, count);
            head = new int[size];
            next = new int[size];
            probe = new int[size];
            scratch = new int[size];
            order = new int[size];
            degree = new int[size];
        }
        ensureMarks(Math.max(8, count * 4));
    }

    int nextStamp(int[] marks) {
        // On wrap-around to zero the array is cleared, so no stale entry can equal a new stamp.
        if (++stamp == 0) {
            Arrays.fill(marks, 0);
            stamp = 1;
        }
        return stamp;
    }

    void ensureMarks(int size) {
        if (marks.length >= size) {
            return;
        }
        int capacity = growSize(marks.length, size);
        marks = Arrays.copyOf(marks, capacity);
        weights = Arrays.copyOf(weights, capacity);
    }

    private static int growSize(int current, int minimum) {
        // Grows by half from at least 8; current 0 and minimum 20 give 8, 12, 18, then 27.
        int value = Math.max(8, current);
        while (value < minimum) {
            value += value >>> 1;
        }
        return value;
    }
}
