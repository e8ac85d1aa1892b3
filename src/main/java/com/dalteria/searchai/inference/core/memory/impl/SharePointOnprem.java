/*
 * Returns the shared int[] domain from HeapDomains, typed only as element access. It is the same
 * object IntMemoryAllocator returns.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryAccess;

/**
 * Element access to int[] memory.
 */
final class SharePointOnprem {
    private SharePointOnprem() {
    }

    static MemoryAccess<int[]> instance() {
        return HeapDomains.INTS;
    }
}
