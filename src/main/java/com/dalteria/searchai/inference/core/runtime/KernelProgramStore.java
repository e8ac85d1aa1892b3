/*
 * Saves kernel programs under a cache key and reads them back. load returns an Optional, so a
 * missing program needs no null.
 */
package com.dalteria.searchai.inference.core.runtime;

import java.util.Optional;

/**
 * Persists kernel programs by cache key.
 */
public interface KernelProgramStore {
    void store(KernelProgram program, KernelCacheKey key);

    Optional<KernelProgram> load(KernelCacheKey key);
}
