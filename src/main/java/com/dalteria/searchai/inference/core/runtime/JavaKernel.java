package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;

import java.lang.foreign.MemorySegment;

/**
 * Host Java implementation of a logical kernel.
 *
 * <p>Implementations run the kernel directly on host memory, using the
 * given {@link KernelArgs}.
 */
public interface JavaKernel {

    /**
     * Execute the logical kernel on host memory from {@code domain} with the
     * dispatch's {@link KernelArgs}.
     */
    void execute(MemoryDomain<MemorySegment> domain, KernelArgs args);

    /**
     * Execute the logical kernel with a host scratch buffer. By default the
     * scratch buffer is ignored and the two-argument form is called.
     */
    default void execute(MemoryDomain<MemorySegment> memoryDomain, KernelArgs args, Memory<MemorySegment> scratch) {
        execute(memoryDomain, args);
    }

    /**
     * Required host scratch size in bytes; zero by default.
     */
    default long scratchByteSize() {
        return 0L;
    }
}
