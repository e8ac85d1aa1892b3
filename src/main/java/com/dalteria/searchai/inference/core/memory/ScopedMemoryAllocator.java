/*
 * Narrows every allocateMemory overload to return ScopedMemory. Only the (byteSize, byteAlignment)
 * form is abstract, and each default overload ends in it, directly or through another overload.
 * Overloads without an alignment fill in defaultByteAlignment.
 */
package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

/**
 * {@link MemoryAllocator} whose allocations have a lifecycle.
 * Return values are {@link ScopedMemory} and therefore
 * {@link AutoCloseable}.
 */
public interface ScopedMemoryAllocator<B> extends MemoryAllocator<B> {

    /** {@inheritDoc} */
    @Override
    ScopedMemory<B> allocateMemory(long byteSize, long byteAlignment);

    /** {@inheritDoc} */
    @Override
    default ScopedMemory<B> allocateMemory(long byteSize) {
        return allocateMemory(byteSize, defaultByteAlignment());
    }

    /** {@inheritDoc} */
    @Override
    default ScopedMemory<B> allocateMemory(
            DataType dataType, long chunkSize, long byteAlignment) {
        return allocateMemory(
                dataType.byteSizeFor(chunkSize), byteAlignment);
    }

    /** {@inheritDoc} */
    @Override
    default ScopedMemory<B> allocateMemory(
            DataType dataType, long chunkSize) {
        return allocateMemory(
                dataType.byteSizeFor(chunkSize),
                defaultByteAlignment());
    }

    /** {@inheritDoc} */
    @Override
    default ScopedMemory<B> allocateMemory(DataType dataType, Shape tileShape, long byteAlignment) {
        // The shape's element count is used as the chunk size. A 2x3 tile gives 6, which
        // dataType.byteSizeFor turns into bytes.
        return allocateMemory(dataType, tileShape.size(), byteAlignment);
    }

    /** {@inheritDoc} */
    @Override
    default ScopedMemory<B> allocateMemory(DataType dataType, Shape tileShape) {
        // The call path runs through the aligned shape overload, then the aligned data-type
        // overload, then the abstract byte overload.
        return allocateMemory(dataType, tileShape, defaultByteAlignment());
    }
}
