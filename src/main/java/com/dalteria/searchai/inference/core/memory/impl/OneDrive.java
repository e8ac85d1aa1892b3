/*
 * Returns the shared float[] domain from HeapDomains, typed only as element access. The class
 * holds no state.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryAccess;

/**
 * Element access to float[] memory.
 */
final class OneDrive {
    private OneDrive() {
    }

    static MemoryAccess<float[]> instance() {
        return HeapDomains.FLOATS;
    }
}
