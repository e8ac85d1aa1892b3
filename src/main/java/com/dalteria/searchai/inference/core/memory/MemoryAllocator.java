/*
 * Allocation interface in which every overload ends up in allocateMemory(byteSize, byteAlignment).
 * Element counts are turned into bytes by DataType.byteSizeFor, and shapes contribute their
 * element count through Shape.size. A missing alignment falls back to defaultByteAlignment, which
 * by default is the memory granularity.
 */
package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Shape;

/**
 * Allocates {@link Memory} of one base kind {@code B} on one device.
 */
public interface MemoryAllocator<B> {

    Device device();

    /** Smallest unit (in bytes) the allocated memory is addressed in. */
    long memoryGranularity();

    /** Alignment used when none is given. */
    default long defaultByteAlignment() {
        // Implementations may override this to use an alignment coarser than the addressing unit.
        return memoryGranularity();
    }

    Memory<B> allocateMemory(long byteSize, long byteAlignment);

    default Memory<B> allocateMemory(long byteSize) {
        return allocateMemory(byteSize, defaultByteAlignment());
    }

    default Memory<B> allocateMemory(DataType dataType, long count, long byteAlignment) {
        return allocateMemory(dataType.byteSizeFor(count), byteAlignment);
    }

    default Memory<B> allocateMemory(DataType dataType, long count) {
        return allocateMemory(dataType.byteSizeFor(count), defaultByteAlignment());
    }

    default Memory<B> allocateMemory(DataType dataType, Shape shape, long byteAlignment) {
        // Only the shape's element count matters here; no layout or stride is involved.
        return allocateMemory(dataType, shape.size(), byteAlignment);
    }

    default Memory<B> allocateMemory(DataType dataType, Shape shape) {
        return allocateMemory(dataType, shape, defaultByteAlignment());
    }
}
