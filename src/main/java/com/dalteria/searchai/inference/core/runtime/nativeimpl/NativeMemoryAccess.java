/*
 * Reads and writes single primitive values in a memory whose base is a native segment, in native
 * byte order and with no alignment requirement. Every access first checks bounds, and writes also
 * check that the memory is writeable. It then calls the segment's get or set at the same byte
 * offset. A single stateless instance serves all callers through instance().
 */
package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import static com.dalteria.searchai.inference.core.memory.MemoryAccessChecks.checkBounds;
import static com.dalteria.searchai.inference.core.memory.MemoryAccessChecks.checkWriteable;

/**
 * Element access to native segment memory, in native byte order and without alignment requirements.
 */
final class NativeMemoryAccess implements MemoryAccess<MemorySegment> {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final NativeMemoryAccess INSTANCE = new NativeMemoryAccess();

    private NativeMemoryAccess() {
    }

    static MemoryAccess<MemorySegment> instance() {
        return INSTANCE;
    }

    /**
     * Throws from checkBounds before any access happens, then returns the base segment for the
     * caller to index.
     */
    private static MemorySegment read(Memory<MemorySegment> memory, long byteOffset, long size) {
        checkBounds(memory, byteOffset, size);
        return memory.base();
    }

    /**
     * The writeable check runs before the bounds check, so a read-only memory is rejected even
     * when the offset is in range.
     */
    private static MemorySegment write(Memory<MemorySegment> memory, long byteOffset, long size) {
        checkWriteable(memory);
        return read(memory, byteOffset, size);
    }

    @Override
    public byte readByte(Memory<MemorySegment> memory, long byteOffset) {
        // The checked offset is also the absolute offset passed to the segment, so both refer to
        // the same bytes of base.
        return read(memory, byteOffset, 1).get(ValueLayout.JAVA_BYTE, byteOffset);
    }

    @Override
    public short readShort(Memory<MemorySegment> memory, long byteOffset) {
        // Unaligned layouts let multi-byte values start at any byte offset, for example 3 for a
        // short.
        return read(memory, byteOffset, 2).get(ValueLayout.JAVA_SHORT_UNALIGNED, byteOffset);
    }

    @Override
    public int readInt(Memory<MemorySegment> memory, long byteOffset) {
        return read(memory, byteOffset, 4).get(ValueLayout.JAVA_INT_UNALIGNED, byteOffset);
    }

    @Override
    public float readFloat(Memory<MemorySegment> memory, long byteOffset) {
        return read(memory, byteOffset, 4).get(ValueLayout.JAVA_FLOAT_UNALIGNED, byteOffset);
    }

    @Override
    public long readLong(Memory<MemorySegment> memory, long byteOffset) {
        return read(memory, byteOffset, 8).get(ValueLayout.JAVA_LONG_UNALIGNED, byteOffset);
    }

    @Override
    public double readDouble(Memory<MemorySegment> memory, long byteOffset) {
        return read(memory, byteOffset, 8).get(ValueLayout.JAVA_DOUBLE_UNALIGNED, byteOffset);
    }

    @Override
    public void writeByte(Memory<MemorySegment> memory, long byteOffset, byte value) {
        // Each write checks the same size it stores, here 1 byte for a byte value.
        write(memory, byteOffset, 1).set(ValueLayout.JAVA_BYTE, byteOffset, value);
    }

    @Override
    public void writeShort(Memory<MemorySegment> memory, long byteOffset, short value) {
        write(memory, byteOffset, 2).set(ValueLayout.JAVA_SHORT_UNALIGNED, byteOffset, value);
    }

    @Override
    public void writeInt(Memory<MemorySegment> memory, long byteOffset, int value) {
        write(memory, byteOffset, 4).set(ValueLayout.JAVA_INT_UNALIGNED, byteOffset, value);
    }

    @Override
    public void writeFloat(Memory<MemorySegment> memory, long byteOffset, float value) {
        write(memory, byteOffset, 4).set(ValueLayout.JAVA_FLOAT_UNALIGNED, byteOffset, value);
    }

    @Override
    public void writeLong(Memory<MemorySegment> memory, long byteOffset, long value) {
        write(memory, byteOffset, 8).set(ValueLayout.JAVA_LONG_UNALIGNED, byteOffset, value);
    }

    @Override
    public void writeDouble(Memory<MemorySegment> memory, long byteOffset, double value) {
        write(memory, byteOffset, 8).set(ValueLayout.JAVA_DOUBLE_UNALIGNED, byteOffset, value);
    }
}
