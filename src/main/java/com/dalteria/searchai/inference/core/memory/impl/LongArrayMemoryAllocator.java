/*
 * Returns the shared long[] domain from HeapDomains, typed only as its allocator. It is the same
 * object the long[] access class returns.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryAllocator;

/**
 * Allocator of long[] memory.
 */
final class LongArrayMemoryAllocator {
    private LongArrayMemoryAllocator() {
    }

    static MemoryAllocator<long[]> instance() {
        return HeapDomains.LONGS;
    }
}
