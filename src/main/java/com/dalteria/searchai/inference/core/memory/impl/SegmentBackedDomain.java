/*
 * Implements allocation, element reads and writes, copies and fills for one memory kind by viewing
 * each base as a MemorySegment. This one class therefore serves arrays, buffers and native
 * segments. The same object acts as the domain and as its own allocator, accessor and operations,
 * and its only fields are final values set in the constructor. Every access calls the bounds check
 * first, and writes also call the writability check. A boolean[] base has no view: byte-sized
 * access, copies and byte fills use the array directly, while wider access throws
 * UnsupportedOperationException from segment.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.function.Function;
import java.util.function.LongFunction;

import static com.dalteria.searchai.inference.core.memory.MemoryAccessChecks.checkBounds;
import static com.dalteria.searchai.inference.core.memory.MemoryAccessChecks.checkWriteable;

/**
 * Memory domain for any base that can be viewed as a {@link MemorySegment} (Java arrays, byte
 * buffers, native segments): allocation, element access and bulk operations all go through the view,
 * in native byte order. {@code boolean[]} bases (one byte per element, no segment view) are
 * handled element by element.
 */
final class SegmentBackedDomain<B> implements MemoryDomain<B>, MemoryAllocator<B>, MemoryAccess<B>, MemoryOperations<B> {
    private final Device device;
    /**
     * Bytes per element of the base. allocateMemory requires every size to be a multiple of this
     * value.
     */
    private final long granularity;
    private final LongFunction<Memory<B>> allocate;
    /**
     * Null means the base has no byte view. In HeapDomains only the boolean[] domain is built that
     * way.
     */
    private final Function<B, MemorySegment> view;

    SegmentBackedDomain(Device device, long granularity, LongFunction<Memory<B>> allocate, Function<B, MemorySegment> view) {
        this.device = device;
        this.granularity = granularity;
        this.allocate = allocate;
        this.view = view;
    }

    /**
     * Every wide read or write goes through this method. A domain without a view therefore fails
     * on those calls, not at construction.
     */
    private MemorySegment segment(Memory<B> memory) {
        if (view == null) {
            throw new UnsupportedOperationException("memory of " + memory.base().getClass().getSimpleName() + " has no byte view");
        }
        return view.apply(memory.base());
    }

    @Override
    public Device device() {
        return device;
    }

    @Override
    public MemoryAllocator<B> memoryAllocator() {
        return this;
    }

    @Override
    public MemoryAccess<B> directAccess() {
        return this;
    }

    @Override
    public MemoryOperations<B> memoryOperations() {
        return this;
    }

    /**
     * Nothing to release, because the domain itself opens no resources.
     */
    @Override
    public void close() {
    }

    @Override
    public long memoryGranularity() {
        return granularity;
    }

    @Override
    public Memory<B> allocateMemory(long byteSize, long byteAlignment) {
        // The alignment must be a positive power of two: a bitCount of exactly 1 accepts 1, 2, 4
        // or 64 and rejects 0, 3 or 12.
        if (byteAlignment <= 0 || Long.bitCount(byteAlignment) != 1) {
            throw new IllegalArgumentException("unsupported alignment " + byteAlignment);
        }
        // The size must be non-negative and a whole number of elements. For the long[] domain
        // (granularity 8), 12 bytes is rejected and 16 bytes becomes new long[2].
        if (byteSize < 0 || byteSize % granularity != 0) {
            throw new IllegalArgumentException("byte size " + byteSize + " is not a multiple of " + granularity);
        }
        return allocate.apply(byteSize);
    }

    /**
     * Returns the boolean array when that is the base, otherwise null. Callers use the null test
     * to choose the element-by-element path.
     */
    private static boolean[] bools(Memory<?> memory) {
        return memory.base() instanceof boolean[] b ? b : null;
    }

    @Override
    public byte readByte(Memory<B> memory, long byteOffset) {
        checkBounds(memory, byteOffset, 1);
        boolean[] b = bools(memory);
        // Each boolean counts as one byte, so the byte offset is used directly as the array index.
        // A boolean reads back as 1 or 0.
        return b != null ? (byte) (b[Math.toIntExact(byteOffset)] ? 1 : 0) : segment(memory).get(ValueLayout.JAVA_BYTE, byteOffset);
    }

    @Override
    public short readShort(Memory<B> memory, long byteOffset) {
        checkBounds(memory, byteOffset, 2);
        // The unaligned layouts are needed because offsets may be any byte, and a heap array
        // segment only guarantees its own element's alignment. The JAVA_ layouts use native byte
        // order, so the bytes of an int[] element read back as that int.
        return segment(memory).get(ValueLayout.JAVA_SHORT_UNALIGNED, byteOffset);
    }

    @Override
    public int readInt(Memory<B> memory, long byteOffset) {
        checkBounds(memory, byteOffset, 4);
        return segment(memory).get(ValueLayout.JAVA_INT_UNALIGNED, byteOffset);
    }

    @Override
    public float readFloat(Memory<B> memory, long byteOffset) {
        checkBounds(memory, byteOffset, 4);
        return segment(memory).get(ValueLayout.JAVA_FLOAT_UNALIGNED, byteOffset);
    }

    @Override
    public long readLong(Memory<B> memory, long byteOffset) {
        checkBounds(memory, byteOffset, 8);
        return segment(memory).get(ValueLayout.JAVA_LONG_UNALIGNED, byteOffset);
    }

    @Override
    public double readDouble(Memory<B> memory, long byteOffset) {
        checkBounds(memory, byteOffset, 8);
        return segment(memory).get(ValueLayout.JAVA_DOUBLE_UNALIGNED, byteOffset);
    }

    @Override
    public void writeByte(Memory<B> memory, long byteOffset, byte value) {
        checkWriteable(memory);
        checkBounds(memory, byteOffset, 1);
        boolean[] b = bools(memory);
        if (b != null) {
            // Any nonzero byte stores true, so writing 2 and then reading the same offset gives 1.
            b[Math.toIntExact(byteOffset)] = value != 0;
        } else {
            segment(memory).set(ValueLayout.JAVA_BYTE, byteOffset, value);
        }
    }

    @Override
    public void writeShort(Memory<B> memory, long byteOffset, short value) {
        checkWriteable(memory);
        checkBounds(memory, byteOffset, 2);
        segment(memory).set(ValueLayout.JAVA_SHORT_UNALIGNED, byteOffset, value);
    }

    @Override
    public void writeInt(Memory<B> memory, long byteOffset, int value) {
        checkWriteable(memory);
        checkBounds(memory, byteOffset, 4);
        segment(memory).set(ValueLayout.JAVA_INT_UNALIGNED, byteOffset, value);
    }

    @Override
    public void writeFloat(Memory<B> memory, long byteOffset, float value) {
        checkWriteable(memory);
        checkBounds(memory, byteOffset, 4);
        segment(memory).set(ValueLayout.JAVA_FLOAT_UNALIGNED, byteOffset, value);
    }

    @Override
    public void writeLong(Memory<B> memory, long byteOffset, long value) {
        checkWriteable(memory);
        checkBounds(memory, byteOffset, 8);
        segment(memory).set(ValueLayout.JAVA_LONG_UNALIGNED, byteOffset, value);
    }

    @Override
    public void writeDouble(Memory<B> memory, long byteOffset, double value) {
        checkWriteable(memory);
        checkBounds(memory, byteOffset, 8);
        segment(memory).set(ValueLayout.JAVA_DOUBLE_UNALIGNED, byteOffset, value);
    }

    @Override
    public void copy(Memory<B> src, long srcByteOffset, Memory<B> dst, long dstByteOffset, long byteSize) {
        // Both ranges and writability are checked before any byte moves. MemorySegment.copy and
        // System.arraycopy both behave as if copying through a temporary buffer when source and
        // destination overlap.
        checkBounds(src, srcByteOffset, byteSize);
        checkBounds(dst, dstByteOffset, byteSize);
        checkWriteable(dst);
        // Only src is tested, because dst shares the base type B. In the boolean[] domain both
        // bases are boolean arrays, and the byte counts serve as element counts.
        if (bools(src) != null) {
            System.arraycopy(src.base(), Math.toIntExact(srcByteOffset), dst.base(), Math.toIntExact(dstByteOffset), Math.toIntExact(byteSize));
            return;
        }
        MemorySegment.copy(segment(src), srcByteOffset, segment(dst), dstByteOffset, byteSize);
    }

    @Override
    public void copyFromNative(Memory<MemorySegment> src, long srcByteOffset, Memory<B> dst, long dstByteOffset, long byteSize) {
        checkBounds(src, srcByteOffset, byteSize);
        checkBounds(dst, dstByteOffset, byteSize);
        checkWriteable(dst);
        // A boolean destination is filled one byte at a time from the native segment, with any
        // nonzero byte becoming true. Other bases take a single bulk copy.
        boolean[] b = bools(dst);
        if (b != null) {
            for (long i = 0; i < byteSize; i++) {
                b[Math.toIntExact(dstByteOffset + i)] = src.base().get(ValueLayout.JAVA_BYTE, srcByteOffset + i) != 0;
            }
            return;
        }
        MemorySegment.copy(src.base(), srcByteOffset, segment(dst), dstByteOffset, byteSize);
    }

    @Override
    public void copyToNative(Memory<B> src, long srcByteOffset, Memory<MemorySegment> dst, long dstByteOffset, long byteSize) {
        checkBounds(src, srcByteOffset, byteSize);
        checkBounds(dst, dstByteOffset, byteSize);
        checkWriteable(dst);
        // Booleans go out as bytes 1 or 0, one byte per element.
        boolean[] b = bools(src);
        if (b != null) {
            for (long i = 0; i < byteSize; i++) {
                dst.base().set(ValueLayout.JAVA_BYTE, dstByteOffset + i, (byte) (b[Math.toIntExact(srcByteOffset + i)] ? 1 : 0));
            }
            return;
        }
        MemorySegment.copy(segment(src), srcByteOffset, dst.base(), dstByteOffset, byteSize);
    }

    @Override
    public void fillByte(Memory<B> memory, long byteOffset, long byteSize, byte value) {
        checkBounds(memory, byteOffset, byteSize);
        checkWriteable(memory);
        boolean[] b = bools(memory);
        if (b != null) {
            // Arrays.fill takes an exclusive end index. With offset 2 and size 3 it sets elements
            // 2, 3 and 4 to value != 0.
            java.util.Arrays.fill(b, Math.toIntExact(byteOffset), Math.toIntExact(byteOffset + byteSize), value != 0);
        } else {
            // asSlice narrows the view to the requested range, so fill touches only those bytes.
            segment(memory).asSlice(byteOffset, byteSize).fill(value);
        }
    }

    @Override
    public void fillShort(Memory<B> memory, long byteOffset, long byteSize, short value) {
        // Each element goes through writeShort, so the checks run once per element rather than
        // once for the range. Offset 4 with size 6 writes at 4, 6 and 8. Boolean memory fails
        // here, because writeShort needs the segment view.
        for (long at = byteOffset; at < byteOffset + byteSize; at += 2) {
            writeShort(memory, at, value);
        }
    }

    @Override
    public void fillInt(Memory<B> memory, long byteOffset, long byteSize, int value) {
        // Same 4-byte stride: offset 0 with size 12 writes at 0, 4 and 8, each through writeInt.
        for (long at = byteOffset; at < byteOffset + byteSize; at += 4) {
            writeInt(memory, at, value);
        }
    }

    @Override
    public void fillLong(Memory<B> memory, long byteOffset, long byteSize, long value) {
        // Same pattern in 8-byte steps, each step going through writeLong and its checks.
        for (long at = byteOffset; at < byteOffset + byteSize; at += 8) {
            writeLong(memory, at, value);
        }
    }

    @Override
    public String toString() {
        // Only the device is printed, so all domains on the JAVA device print alike.
        return "SegmentBackedDomain[" + device + "]";
    }
}
