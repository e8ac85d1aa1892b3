/*
 * Static driver facade that always reports no device. isAvailable returns false. requireAvailable
 * and every allocation, copy, memset, module and launch method throw IllegalStateException with
 * one shared message. Code that checks isAvailable first never reaches the throwing methods.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.index.SBLogger;

/**
 * Stand-in for the CUDA driver binding, as no GPU is present. It reports no
 * device; every driver call fails with {@link IllegalStateException}, so callers guarded by
 * {@link #isAvailable()} / {@link #requireAvailable()} take their CPU paths.
 */
public final class CudaRuntime {
    private static final String UNAVAILABLE = "CUDA driver is not available";
    /**
     * One empty array shared by all callers: it is non-null, so null checks pass, but it holds no
     * loggers.
     */
    private static final SBLogger[] LOGGERS = new SBLogger[0];

    private CudaRuntime() {
    }

    /**
     * Constant false, so guards take their non-device paths.
     */
    public static boolean isAvailable() {
        return false;
    }

    /**
     * Throws unconditionally, so any caller that uses it as a guard stops here.
     */
    public static void requireAvailable() {
        throw new IllegalStateException(UNAVAILABLE);
    }

    /** Logger guard shared by the CUDA classes (non-null: the normal code paths apply). */
    public static SBLogger[] loggers() {
        return LOGGERS;
    }

    /**
     * Declares a device address as its return type, but never returns one.
     */
    public static long malloc(long bytes) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void free(long address) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static long loadModule(byte[] image) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static long getFunction(long module, String name) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void launchKernel(long function, int gridX, int gridY, int gridZ, int blockX, int blockY, int blockZ,
                                    int sharedBytes, long stream, long argsPointer) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void memcpyHtoD(long device, long deviceOffset, long host, long bytes) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void memcpyDtoH(long host, long device, long deviceOffset, long bytes) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void memcpyDtoD(long dst, long dstOffset, long src, long srcOffset, long bytes) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void memsetD8(long device, long offset, long count, byte value) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void memsetD16(long device, long offset, long count, short value) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void memsetD32(long device, long offset, long count, int value) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public static void memsetD64(long device, long offset, long count, long value) {
        throw new IllegalStateException(UNAVAILABLE);
    }
}
