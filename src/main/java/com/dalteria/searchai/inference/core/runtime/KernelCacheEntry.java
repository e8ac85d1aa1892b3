package com.dalteria.searchai.inference.core.runtime;

import java.nio.file.Path;

/**
 * Paths of one cached kernel: its directory, device binary, and generated class files.
 */
public record KernelCacheEntry(KernelCacheKey key, String packageName, String simpleName, Path directory,
                               Path binaryPath, Path classesRoot, Path classPath) {
}
