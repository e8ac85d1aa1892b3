/*
 * Turns a KernelProgram into a launchable KernelExecutable under a cache key. The nested cache
 * interface stores and looks up executables by that same key.
 */
package com.dalteria.searchai.inference.core.runtime;

/**
 * Compiles kernel programs to executables for one device kind.
 */
public interface KernelBackend {

    KernelExecutable compile(KernelProgram program, KernelCacheKey key);

    /** In-memory executables by cache key. */
    interface KernelExecutableCache {
        KernelExecutable get(KernelCacheKey key);

        void put(KernelCacheKey key, KernelExecutable executable);
    }
}
