/*
 * Turns existing float arrays and memory segments into Memory values. It also exposes one shared
 * string constant under two accessor names.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.lang.foreign.MemorySegment;

/**
 * Wraps existing arrays and segments as {@link Memory}.
 */
public final class MemoryFactory {
    private static final String TOKEN = "memory";

    private MemoryFactory() {
    }

    /** Token the array-memory implementations check before doing their work; always present. */
    public static String guardToken() {
        return TOKEN;
    }

    /** Same as {@link #guardToken()}, read by the byte-array allocator. */
    public static String controlFlag() {
        return TOKEN;
    }

    public static Memory<float[]> ofFloats(float[] values) {
        return FloatMemory.of(values);
    }

    /** Native-device memory over the segment (read-only when the segment is). */
    public static Memory<MemorySegment> ofMemorySegment(MemorySegment segment) {
        // The byte size comes from the segment and the granularity is 1, so any byte offset inside
        // the segment is addressable. The device is the PANAMA device at index 0, the same one
        // HeapDomains.SEGMENTS uses.
        return new HeapMemory<>(segment, segment.byteSize(), 1, DeviceType.PANAMA.deviceIndex(0L));
    }
}
