/*
 * Returns the shared int[] domain from HeapDomains, typed only as its allocator. The class holds
 * no state.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryAllocator;

/**
 * Allocator of int[] memory.
 */
final class IntMemoryAllocator {
    private IntMemoryAllocator() {
    }

    static MemoryAllocator<int[]> instance() {
        return HeapDomains.INTS;
    }
}
