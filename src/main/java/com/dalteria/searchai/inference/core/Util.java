/*
 * Normalizes indices that may count from the end; Tuple edits and the lowerer's axis handling use
 * it.
 */
package com.dalteria.searchai.inference.core;

/**
 * Small helpers shared by the shape and IR code.
 */
public final class Util {
    private Util() {
    }

    /**
     * Maps a possibly negative index into {@code [0, length)}: {@code -1} is the last element.
     *
     * @throws IllegalArgumentException when the index lies outside {@code [-length, length)}
     */
    public static int wrapAround(int index, int length) {
        if (index < -length || index >= length) {
            throw new IllegalArgumentException("index " + index + " out of range for length " + length);
        }
        // For length 4, -1 maps to 3 and -4 maps to 0. A length of 0 rejects every index.
        return index < 0 ? index + length : index;
    }
}
