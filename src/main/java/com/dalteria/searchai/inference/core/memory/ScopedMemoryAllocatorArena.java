package com.dalteria.searchai.inference.core.memory;

/** Scoped, arena-owned allocator: combines {@link ScopedMemoryAllocator} and {@link MemoryArena}. */
public interface ScopedMemoryAllocatorArena<B> extends ScopedMemoryAllocator<B>, MemoryArena<B> {}
