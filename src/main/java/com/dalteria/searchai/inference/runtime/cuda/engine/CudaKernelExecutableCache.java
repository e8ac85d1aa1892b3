/*
 * Keeps compiled kernel executables in a concurrent map keyed by cache key, so threads can look up
 * and store them without outside locking; get returns null on a miss, and put replaces any earlier
 * entry under that key.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.runtime.KernelBackend.KernelExecutableCache;
import com.dalteria.searchai.inference.core.runtime.KernelCacheKey;
import com.dalteria.searchai.inference.core.runtime.KernelExecutable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CudaKernelExecutableCache implements KernelExecutableCache {
    private final Map<KernelCacheKey, KernelExecutable> executables = new ConcurrentHashMap<>();

    @Override
    public KernelExecutable get(KernelCacheKey key) {
        return executables.get(key);
    }

    @Override
    public void put(KernelCacheKey key, KernelExecutable exec) {
        executables.put(key, exec);
    }
}
