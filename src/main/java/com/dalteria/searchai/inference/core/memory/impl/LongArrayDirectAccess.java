/*
 * Returns the shared long[] domain from HeapDomains, typed only as element access. The class holds
 * no state.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryAccess;

/**
 * Element access to long[] memory.
 */
final class LongArrayDirectAccess {
    private LongArrayDirectAccess() {
    }

    static MemoryAccess<long[]> instance() {
        return HeapDomains.LONGS;
    }
}
