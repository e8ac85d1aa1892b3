/*
 * Copies and fills memory backed by an int array while taking every offset and size in bytes. Each
 * method first checks bounds, alignment and, for fills, writability. It returns early when the
 * size is zero and only then converts byte positions to int indices for System.arraycopy,
 * MemorySegment.copy or Arrays.fill. The class keeps no state, so one shared instance serves all
 * callers.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;

import static com.dalteria.searchai.inference.core.memory.MemoryAccessChecks.checkAlignedValue;
import static com.dalteria.searchai.inference.core.memory.MemoryAccessChecks.checkBounds;
import static com.dalteria.searchai.inference.core.memory.MemoryAccessChecks.checkWriteable;

final class IntArrayMemoryOperations implements MemoryOperations<int[]> {

    private static final IntArrayMemoryOperations INSTANCE = new IntArrayMemoryOperations();

    public static MemoryOperations<int[]> instance() {
        return INSTANCE;
    }

    private IntArrayMemoryOperations() {}

    @Override
    public void copy(Memory<int[]> src, long srcByteOffset, Memory<int[]> dst, long dstByteOffset, long byteSize) {
        checkBounds(src, srcByteOffset, byteSize);
        checkBounds(dst, dstByteOffset, byteSize);
        // Both offsets and the size must be multiples of 4, so dividing by Integer.BYTES drops no
        // bytes; for example, byte offset 12 becomes int index 3.
        checkAlignedValue(srcByteOffset, Integer.BYTES);
        checkAlignedValue(dstByteOffset, Integer.BYTES);
        checkAlignedValue(byteSize, Integer.BYTES);

        if (byteSize == 0) {
            return;
        }

        // Math.toIntExact throws if an index or length falls outside int range. System.arraycopy
        // copies correctly even when src and dst share one array and the ranges overlap.
        System.arraycopy(
            src.base(), Math.toIntExact(srcByteOffset / Integer.BYTES),
            dst.base(), Math.toIntExact(dstByteOffset / Integer.BYTES),
            Math.toIntExact(byteSize / Integer.BYTES)
        );
    }

    @Override
    public void copyFromNative(Memory<MemorySegment> src, long srcByteOffset, Memory<int[]> dst, long dstByteOffset, long byteSize) {
        checkBounds(src, srcByteOffset, byteSize);
        checkBounds(dst, dstByteOffset, byteSize);
        // Only the array-side offset and the size are alignment-checked, because
        // MemorySegment.copy works in bytes on a heap view of the array and takes dstByteOffset as
        // is, without division.
        checkAlignedValue(dstByteOffset, Integer.BYTES);
        checkAlignedValue(byteSize, Integer.BYTES);

        if (byteSize == 0) {
            return;
        }

        MemorySegment.copy(
            src.base(), srcByteOffset,
            MemorySegment.ofArray(dst.base()), dstByteOffset,
            byteSize
        );
    }

    @Override
    public void copyToNative(Memory<int[]> src, long srcByteOffset, Memory<MemorySegment> dst, long dstByteOffset, long byteSize) {
        checkBounds(src, srcByteOffset, byteSize);
        checkBounds(dst, dstByteOffset, byteSize);
        checkAlignedValue(srcByteOffset, Integer.BYTES);
        // As in copyFromNative, the native offset is left unaligned, and srcByteOffset is passed
        // in bytes to the heap segment over the array.
        checkAlignedValue(byteSize, Integer.BYTES);

        if (byteSize == 0) {
            return;
        }

        MemorySegment.copy(
            MemorySegment.ofArray(src.base()), srcByteOffset,
            dst.base(), dstByteOffset,
            byteSize
        );
    }

    @Override
    public void fillByte(Memory<int[]> memory, long byteOffset, long byteSize, byte byteValue) {
        checkBounds(memory, byteOffset, byteSize);
        checkWriteable(memory);
        checkAlignedValue(byteOffset, Integer.BYTES);
        checkAlignedValue(byteSize, Integer.BYTES);

        if (byteSize == 0) {
            return;
        }

        // repeat the byte in all four bytes of the int
        int pattern = Byte.toUnsignedInt(byteValue) *
                      0b00000001_00000001_00000001_00000001;

        // Multiplying by 0x01010101 gives, for example, byte 0xAB → 0xABABABAB. The end index is
        // exclusive, so byte offset 8 with size 16 fills ints 2 through 5.
        Arrays.fill(
            memory.base(), Math.toIntExact(byteOffset / Integer.BYTES),
            Math.toIntExact((byteOffset + byteSize) / Integer.BYTES),
            pattern
        );
    }

    @Override
    public void fillShort(Memory<int[]> memory, long byteOffset, long byteSize, short shortValue) {
        checkBounds(memory, byteOffset, byteSize);
        checkWriteable(memory);
        checkAlignedValue(byteOffset, Integer.BYTES);
        checkAlignedValue(byteSize, Integer.BYTES);

        if (byteSize == 0) {
            return;
        }

        // repeat the short in both halves of the int
        int pattern = Short.toUnsignedInt(shortValue) *
                      0b00000000_00000001_00000000_00000001;

        // Short.toUnsignedInt keeps a negative short from sign-extending into the upper half; for
        // example, 0x8001 becomes 0x80018001, not 0xFFFF8001 times the pattern.
        Arrays.fill(
            memory.base(), Math.toIntExact(byteOffset / Integer.BYTES),
            Math.toIntExact((byteOffset + byteSize) / Integer.BYTES),
            pattern
        );
    }

    @Override
    public void fillInt(Memory<int[]> memory, long byteOffset, long byteSize, int intValue) {
        checkBounds(memory, byteOffset, byteSize);
        checkWriteable(memory);
        checkAlignedValue(byteOffset, Integer.BYTES);
        checkAlignedValue(byteSize, Integer.BYTES);

        if (byteSize == 0) {
            return;
        }

        Arrays.fill(
            memory.base(), Math.toIntExact(byteOffset / Integer.BYTES),
            Math.toIntExact((byteOffset + byteSize) / Integer.BYTES),
            intValue
        );
    }

    @Override
    public void fillLong(Memory<int[]> memory, long byteOffset, long byteSize, long longValue) {
        checkBounds(memory, byteOffset, byteSize);
        checkWriteable(memory);
        // Offset and size must be multiples of 8, so each long covers exactly two whole ints and
        // the loop never writes past the range.
        checkAlignedValue(byteOffset, Long.BYTES);
        checkAlignedValue(byteSize, Long.BYTES);

        if (byteSize == 0) {
            return;
        }

        // toIntExact runs before the division, so a byte value above Integer.MAX_VALUE throws even
        // when its int index would fit.
        int offset = Math.toIntExact(byteOffset) / Integer.BYTES;
        int length = Math.toIntExact(byteSize) / Integer.BYTES;
        // The low half goes to the lower index and the high half to the next one; for example,
        // 0x00000001_00000002 writes 2 then 1.
        int lower = (int) longValue;
        int upper = (int) (longValue >> Integer.SIZE);

        var array = memory.base();
        // The step is 2 ints, one long per iteration.
        for (int i = 0; i < length; i += Long.BYTES / Integer.BYTES) {
            array[offset + i] = lower;
            array[offset + i + 1] = upper;
        }
    }
}
