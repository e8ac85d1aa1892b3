/*
 * Wraps a byte array as a map key whose hash and equality follow the array's contents, with the
 * hash computed once at construction.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

import java.util.Arrays;

final class ByteArrayKey {

    private final byte[] bytes;
    private final int hash;

    ByteArrayKey(byte[] bytes) {
        // The array is kept without copying, so changing its contents afterwards leaves the cached
        // hash out of step with equals.
        this.bytes = bytes;
        this.hash = Arrays.hashCode(bytes);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ByteArrayKey)) {
            return false;
        }
        return Arrays.equals(bytes, ((ByteArrayKey) other).bytes);
    }
}
