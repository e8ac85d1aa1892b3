/*
 * Byte-level copies and fills for one base kind, plus transfers to and from native segments, which
 * serve as common ground between kinds. The static copy picks a route. Views sharing the same
 * operations object are copied directly. A native source or destination uses the other side's
 * native transfer. Two non-native kinds are bridged through a temporary native segment.
 */
package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.memory.impl.MemoryFactory;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Bulk copies and fills on memory of base kind {@code B}, and to/from native memory.
 */
public interface MemoryOperations<B> {

    void copy(Memory<B> src, long srcByteOffset, Memory<B> dst, long dstByteOffset, long byteSize);

    void copyFromNative(Memory<MemorySegment> src, long srcByteOffset, Memory<B> dst, long dstByteOffset, long byteSize);

    void copyToNative(Memory<B> src, long srcByteOffset, Memory<MemorySegment> dst, long dstByteOffset, long byteSize);

    void fillByte(Memory<B> memory, long byteOffset, long byteSize, byte value);

    void fillShort(Memory<B> memory, long byteOffset, long byteSize, short value);

    void fillInt(Memory<B> memory, long byteOffset, long byteSize, int value);

    void fillLong(Memory<B> memory, long byteOffset, long byteSize, long value);

    /**
     * Copies bytes between memories of possibly different kinds: directly when both use the same
     * operations, through native memory otherwise.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <S, T> void copy(MemoryOperations<S> srcOps, Memory<S> src, long srcByteOffset,
                            MemoryOperations<T> dstOps, Memory<T> dst, long dstByteOffset, long byteSize) {
        // Reference equality of the operation objects stands in for "same base kind", which is
        // what makes the raw cast below hold.
        if (srcOps == dstOps) {
            ((MemoryOperations) srcOps).copy(src, srcByteOffset, dst, dstByteOffset, byteSize);
        } else if (src.base() instanceof MemorySegment) {
            dstOps.copyFromNative((Memory<MemorySegment>) src, srcByteOffset, dst, dstByteOffset, byteSize);
        } else if (dst.base() instanceof MemorySegment) {
            srcOps.copyToNative(src, srcByteOffset, (Memory<MemorySegment>) dst, dstByteOffset, byteSize);
        } else {
            // The confined arena frees the staging segment when the try block ends, after both
            // transfers have run.
            try (Arena arena = Arena.ofConfined()) {
                // At least one byte is allocated, so a zero-byte copy still passes a segment
                // through both calls.
                Memory<MemorySegment> staging = MemoryFactory.ofMemorySegment(arena.allocate(Math.max(byteSize, 1)));
                // Source bytes go to offset 0 of the staging segment, and from there to the
                // destination offset.
                srcOps.copyToNative(src, srcByteOffset, staging, 0L, byteSize);
                dstOps.copyFromNative(staging, 0L, dst, dstByteOffset, byteSize);
            }
        }
    }
}
