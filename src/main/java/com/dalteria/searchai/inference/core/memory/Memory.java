package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;

/**
 * A concrete, addressable region of memory. The generic parameter
 * {@code B} is the backing representation (ByteBuffer, byte[],
 * MemorySegment, etc.).
 */
public interface Memory<B> extends Storage {
    /**
     * Returns the backing memory in storage representation {@code B}.
     *
     * @return backing memory
     */
    B base();

    long byteSize();

    /**
     * Returns {@code true} if this allocation supports the given
     * data type's byte size against its own granularity: either the
     * granularity is one byte or it equals the data type's byte size.
     *
     * @param dataType the data type to check
     * @return whether the dtype fits
     */
    default boolean supportsDataType(DataType dataType) {
        long g = memoryGranularity();
        long dt = dataType.byteSize();
        return g == 1 || dt == g;
    }

    long memoryGranularity();

    @Override
    boolean isReadOnly();

    Device device();
}
