/*
 * Returns the shared byte[] domain from HeapDomains, typed only as its bulk operations. The class
 * holds no state.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryOperations;

/**
 * Bulk operations on byte[] memory.
 */
final class Dropbox {
    private Dropbox() {
    }

    static MemoryOperations<byte[]> instance() {
        return HeapDomains.BYTES;
    }
}
