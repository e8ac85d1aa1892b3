package com.dalteria.vfs.api;

/**
 * Stand-in for the decoder of the hidden strings that {@link VfsContentType} names by id. The
 * first commit holds no string data, so there is nothing to decode: every call fails, and
 * VfsContentType fails when it loads (expected).
 */
final class Main {

    private Main() {
    }

    static String decrypt(String id) {
        throw new UnsupportedOperationException("hidden string");
    }
}
