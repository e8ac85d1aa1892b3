package com.dalteria.searchai.inference.core.memory;

/**
 * {@link Memory} with a lifecycle. Scoped allocators return this
 * type so users can explicitly release segments they no longer
 * need.
 */
public interface ScopedMemory<B> extends Memory<B>, AutoCloseable {
    @Override void close();
}
