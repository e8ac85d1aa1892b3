/*
 * Returns the shared long[] domain from HeapDomains, typed only as its bulk operations. It is the
 * same object the long[] allocator returns.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryOperations;

/**
 * Bulk operations on long[] memory.
 */
final class LongArrayMemoryOperations {
    private LongArrayMemoryOperations() {
    }

    static MemoryOperations<long[]> instance() {
        return HeapDomains.LONGS;
    }
}
