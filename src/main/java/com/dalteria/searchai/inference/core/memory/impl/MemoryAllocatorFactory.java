/*
 * Hands out native-order ByteBuffer allocators, one for heap buffers and one for direct buffers.
 * Each is built once at class load from HeapDomains and then shared.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.MemoryAllocator;

import java.nio.ByteBuffer;

/**
 * Allocators for memory kinds that have no domain of their own.
 */
public final class MemoryAllocatorFactory {
    /**
     * Both allocators are created eagerly, so repeated calls return the same instance instead of
     * building a new domain each time.
     */
    private static final MemoryAllocator<ByteBuffer> HEAP = HeapDomains.byteBuffers(false);
    private static final MemoryAllocator<ByteBuffer> DIRECT = HeapDomains.byteBuffers(true);

    private MemoryAllocatorFactory() {
    }

    /** Native-order byte buffers, direct or on the heap. */
    public static MemoryAllocator<ByteBuffer> ofByteBuffer(boolean direct) {
        return direct ? DIRECT : HEAP;
    }
}
