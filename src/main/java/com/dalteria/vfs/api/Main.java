/*
 * Holds a decrypt method that always throws UnsupportedOperationException, whatever id it
 * receives, so every caller of it fails.
 */
package com.dalteria.vfs.api;

/**
 * Decoder of the hidden strings that {@link VfsContentType} names by id. It holds no string data:
 * every call fails, and VfsContentType fails when it loads.
 */
final class Main {

    private Main() {
    }

    static String decrypt(String id) {
        throw new UnsupportedOperationException("hidden string");
    }
}
