/*
 * Builds one SegmentBackedDomain for each heap base kind, plus a native segment domain and, on
 * request, buffer domains. Each domain pairs a granularity in bytes with an allocator and a view
 * function. The allocator turns a byte count into an array of byteSize / granularity elements, and
 * the view function shows the base as a MemorySegment. The per-kind accessor classes all return
 * these static instances, so the allocator, accessor and bulk-operation handles for one kind are
 * the same object.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The {@link SegmentBackedDomain} instances for each Java base kind.
 */
final class HeapDomains {
    private static final Device JAVA = DeviceType.JAVA.deviceIndex(0L);

    /**
     * Array sizes go through Math.toIntExact, so a byte count past Integer.MAX_VALUE throws
     * ArithmeticException instead of truncating.
     */
    static final SegmentBackedDomain<byte[]> BYTES = new SegmentBackedDomain<>(JAVA, 1,
            n -> ByteArrayMemory.wrap(new byte[Math.toIntExact(n)]), MemorySegment::ofArray);
    /**
     * No segment view is given for boolean[]. SegmentBackedDomain handles this kind element by
     * element, counting one byte per boolean.
     */
    static final SegmentBackedDomain<boolean[]> BOOLEANS = new SegmentBackedDomain<>(JAVA, 1,
            n -> new HeapMemory<>(new boolean[Math.toIntExact(n)], n, 1, JAVA), null);
    static final SegmentBackedDomain<short[]> SHORTS = new SegmentBackedDomain<>(JAVA, 2,
            n -> ShortArrayMemory.wrap(new short[Math.toIntExact(n / 2)]), MemorySegment::ofArray);
    /**
     * The division is exact because allocateMemory passes only multiples of the granularity. For
     * example, 12 bytes gives new int[3].
     */
    static final SegmentBackedDomain<int[]> INTS = new SegmentBackedDomain<>(JAVA, 4,
            n -> IntMemory.of(new int[Math.toIntExact(n / 4)]), MemorySegment::ofArray);
    static final SegmentBackedDomain<long[]> LONGS = new SegmentBackedDomain<>(JAVA, 8,
            n -> LongArrayMemory.wrap(new long[Math.toIntExact(n / 8)]), MemorySegment::ofArray);
    static final SegmentBackedDomain<float[]> FLOATS = new SegmentBackedDomain<>(JAVA, 4,
            n -> FloatMemory.of(new float[Math.toIntExact(n / 4)]), MemorySegment::ofArray);
    static final SegmentBackedDomain<double[]> DOUBLES = new SegmentBackedDomain<>(JAVA, 8,
            n -> new HeapMemory<>(new double[Math.toIntExact(n / 8)], n, 8, JAVA), MemorySegment::ofArray);
    /**
     * The native memory comes from an automatic arena, is aligned to 64 bytes, and is released by
     * the garbage collector once unreachable. The view is the segment itself.
     */
    static final SegmentBackedDomain<MemorySegment> SEGMENTS = new SegmentBackedDomain<>(DeviceType.PANAMA.deviceIndex(0L), 1,
            n -> MemoryFactory.ofMemorySegment(Arena.ofAuto().allocate(n, 64)), s -> s);

    private HeapDomains() {
    }

    /**
     * Creates a new domain on each call, while MemoryAllocatorFactory keeps one of each kind.
     * Buffers are set to native order so that the segment view and the buffer's own getters read
     * the same values.
     */
    static SegmentBackedDomain<ByteBuffer> byteBuffers(boolean direct) {
        return new SegmentBackedDomain<>(JAVA, 1, n -> {
            ByteBuffer buffer = (direct ? ByteBuffer.allocateDirect(Math.toIntExact(n)) : ByteBuffer.allocate(Math.toIntExact(n)))
                    .order(ByteOrder.nativeOrder());
            return new HeapMemory<>(buffer, n, 1, JAVA);
        }, MemorySegment::ofBuffer);
    }
}
