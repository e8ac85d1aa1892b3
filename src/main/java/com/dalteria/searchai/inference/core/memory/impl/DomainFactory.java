/*
 * Gives static access to one shared MemoryDomain per Java array kind and one for native segments,
 * each returned from existing singletons. It also builds a new domain around a ByteBuffer
 * allocator supplied by the caller.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;

/**
 * The memory domain for each Java base kind and for native segments.
 */
public final class DomainFactory {
    private DomainFactory() {
    }

    public static MemoryDomain<boolean[]> ofBooleans() {
        return HeapDomains.BOOLEANS;
    }

    public static MemoryDomain<byte[]> ofBytes() {
        return JavaMemoryDomain.instance();
    }

    public static MemoryDomain<short[]> ofShorts() {
        return HeapDomains.SHORTS;
    }

    public static MemoryDomain<int[]> ofInts() {
        return IntMemoryDomain.instance();
    }

    public static MemoryDomain<long[]> ofLongs() {
        return LongArrayMemoryDomain.instance();
    }

    public static MemoryDomain<float[]> ofFloats() {
        return FloatMemoryDomain.instance();
    }

    public static MemoryDomain<double[]> ofDoubles() {
        return HeapDomains.DOUBLES;
    }

    /** Segment memory on the native device, allocated from automatic arenas. */
    public static MemoryDomain<MemorySegment> ofMemorySegment() {
        return HeapDomains.SEGMENTS;
    }

    /** Byte buffers from the given allocator, accessed in their own byte order. */
    public static MemoryDomain<ByteBuffer> ofByteBuffer(MemoryAllocator<ByteBuffer> allocator) {
        // The operations object is fetched once and captured. Every memoryOperations call on this
        // domain therefore returns the same object, which MemoryOperations.copy needs to take its
        // direct path.
        MemoryOperations<ByteBuffer> operations = HeapDomains.byteBuffers(false);
        return new MemoryDomain<>() {
            @Override
            public Device device() {
                // The device comes from the allocator, so the domain reports wherever the
                // allocator places its buffers.
                return allocator.device();
            }

            @Override
            public MemoryAllocator<ByteBuffer> memoryAllocator() {
                return allocator;
            }

            @Override
            public MemoryAccess<ByteBuffer> directAccess() {
                // Byte buffers always offer direct access, unlike domains that return null.
                return ByteBufferMemoryAccess.instance();
            }

            @Override
            public MemoryOperations<ByteBuffer> memoryOperations() {
                return operations;
            }

            @Override
            public void close() {
            }
        };
    }
}
