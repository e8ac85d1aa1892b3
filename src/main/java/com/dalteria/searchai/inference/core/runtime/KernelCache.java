/*
 * Maps a kernel cache key to the entry describing its stored artefacts.
 */
package com.dalteria.searchai.inference.core.runtime;

/**
 * Where the compiled artefacts of a kernel live.
 */
public interface KernelCache {
    KernelCacheEntry entryFor(KernelCacheKey key);
}
