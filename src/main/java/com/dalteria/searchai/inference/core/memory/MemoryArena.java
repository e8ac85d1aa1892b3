package com.dalteria.searchai.inference.core.memory;

/**
 * {@link MemoryAllocator} that can also be closed.
 */
public interface MemoryArena<B> extends MemoryAllocator<B>, AutoCloseable {
    @Override void close();
}
