/*
 * Record pairing a base object with its byte size, granularity and device. The compact constructor
 * rejects a null base or device, and the read-only flag is taken from the base.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.util.Objects;

/**
 * Memory over any base (array, buffer or segment) whose byte size is known up front.
 */
record HeapMemory<B>(B base, long byteSize, long memoryGranularity, Device device) implements Memory<B> {
    HeapMemory {
        Objects.requireNonNull(base);
        Objects.requireNonNull(device);
    }

    @Override
    public boolean isReadOnly() {
        // ByteBuffers and MemorySegments report their own read-only flag. Any other base, such as
        // a Java array, always counts as writable.
        return base instanceof java.nio.ByteBuffer bb ? bb.isReadOnly() : base instanceof java.lang.foreign.MemorySegment s && s.isReadOnly();
    }
}
