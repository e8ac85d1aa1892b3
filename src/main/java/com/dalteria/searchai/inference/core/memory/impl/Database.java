/*
 * Hands out the shared byte-array MemoryAccess held by HeapDomains; the private constructor
 * prevents instances.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryAccess;

/**
 * Element access to byte[] memory.
 */
final class Database {
    private Database() {
    }

    static MemoryAccess<byte[]> instance() {
        return HeapDomains.BYTES;
    }
}
