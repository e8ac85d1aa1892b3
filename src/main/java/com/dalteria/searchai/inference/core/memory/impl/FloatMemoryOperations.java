/*
 * Implements copy and fill for float-array memory, where one float holds 4 bytes. Array-to-array
 * copies and fills turn byte offsets into indices by dividing by 4. Copies with native memory
 * instead view the array as a heap MemorySegment and copy bytes. Every method first runs bounds,
 * alignment and, for fills, writability checks from MemoryAccessChecks, and the copies and fillInt
 * do their work inside a branch taken when MemoryFactory.guardToken() is non-null.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAccessChecks;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;

import static java.lang.Math.toIntExact;

/**
 * {@link float[]} {@link MemoryOperations}.
 */
final class FloatMemoryOperations implements MemoryOperations<float[]> {

    /**
     * Eager single instance; the class keeps no per-object state, so one object serves all
     * callers.
     */
    private static final FloatMemoryOperations instance = new FloatMemoryOperations();

    public static MemoryOperations<float[]> instance() {
        return instance;
    }

    @Override
    public void copy(Memory<float[]> src,
                     long srcByteOffset,
                     Memory<float[]> dst,
                     long dstByteOffset,
                     long byteSize) {
        String guard = MemoryFactory.guardToken();
        // The checks run before the zero-size return, so they apply to every call; the alignment
        // checks with 4 back the division by 4 that turns byte offsets into float indices.
        MemoryAccessChecks.checkBounds(src, srcByteOffset, byteSize);
        MemoryAccessChecks.checkBounds(dst, dstByteOffset, byteSize);
        MemoryAccessChecks.checkAlignedValue(srcByteOffset, 4);
        MemoryAccessChecks.checkAlignedValue(dstByteOffset, 4);
        MemoryAccessChecks.checkAlignedValue(byteSize, 4);
        if (guard != null) {
            if (byteSize == 0L) return;
            // srcByteOffset 12, dstByteOffset 0 and byteSize 8 copy src[3] and src[4] into dst[0]
            // and dst[1]; System.arraycopy copies as if through a temporary array when src and dst
            // share one array.
            System.arraycopy(
                    src.base(), toIntExact(srcByteOffset / 4L),
                    dst.base(), toIntExact(dstByteOffset / 4L),
                    toIntExact(byteSize / 4L));
        }
    }

    @Override
    public void copyFromNative(Memory<MemorySegment> src,
                               long srcByteOffset,
                               Memory<float[]> dst,
                               long dstByteOffset,
                               long byteSize) {
        String guard = MemoryFactory.guardToken();
        MemoryAccessChecks.checkBounds(src, srcByteOffset, byteSize);
        MemoryAccessChecks.checkBounds(dst, dstByteOffset, byteSize);
        // Only the array side is checked for 4-byte alignment, since the native source is
        // addressed in bytes.
        MemoryAccessChecks.checkAlignedValue(dstByteOffset, 4);
        MemoryAccessChecks.checkAlignedValue(byteSize, 4);
        if (guard != null) {
            if (byteSize == 0L) return;
            // MemorySegment.ofArray views the float array as a heap segment, so both byte offsets
            // pass through unchanged with no index conversion.
            MemorySegment.copy(
                    src.base(), srcByteOffset,
                    MemorySegment.ofArray(dst.base()), dstByteOffset,
                    byteSize);
        }
    }

    @Override
    public void copyToNative(Memory<float[]> src,
                             long srcByteOffset,
                             Memory<MemorySegment> dst,
                             long dstByteOffset,
                             long byteSize) {
        MemoryAccessChecks.checkBounds(src, srcByteOffset, byteSize);
        MemoryAccessChecks.checkBounds(dst, dstByteOffset, byteSize);
        String guard = MemoryFactory.guardToken();
        // As in copyFromNative, only the array side's offset is checked for 4-byte alignment; the
        // native destination offset may be any byte.
        MemoryAccessChecks.checkAlignedValue(srcByteOffset, 4);
        MemoryAccessChecks.checkAlignedValue(byteSize, 4);
        if (guard != null) {
            if (byteSize == 0L) return;
            MemorySegment.copy(
                    MemorySegment.ofArray(src.base()), srcByteOffset,
                    dst.base(), dstByteOffset,
                    byteSize);
        }
    }

    @Override
    public void fillByte(Memory<float[]> memory,
                         long byteOffset,
                         long byteSize,
                         byte byteValue) {
        String guard = MemoryFactory.guardToken();
        MemoryAccessChecks.checkBounds(memory, byteOffset, byteSize);
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkAlignedValue(byteOffset, 4);
        MemoryAccessChecks.checkAlignedValue(byteSize, 4);

        int intBits = Long.signum(byteSize);
        if (guard != null) {
            if (byteSize == 0L) return;

            intBits = 0;
            // Repeats the byte in all four bytes of the int: byteValue 0x7F gives 0x7F7F7F7F, and
            // the 0xff mask keeps a negative byte from sign-extending into higher bytes.
            intBits += (0xff & byteValue) << (8 * 0);
            intBits += (0xff & byteValue) << (8 * 1);
            intBits += (0xff & byteValue) << (8 * 2);
            intBits += (0xff & byteValue) << (8 * 3);
        }

        float floatBits = Float.intBitsToFloat(intBits);

        // Covers floats from byteOffset / 4 up to but not including (byteOffset + byteSize) / 4:
        // offset 8 and size 12 fill indices 2, 3 and 4.
        Arrays.fill(
                memory.base(),
                toIntExact(byteOffset / 4L),
                toIntExact((byteOffset + byteSize) / 4L),
                floatBits);
    }

    @Override
    public void fillShort(Memory<float[]> memory,
                          long byteOffset,
                          long byteSize,
                          short shortValue) {
        String guard = MemoryFactory.guardToken();
        MemoryAccessChecks.checkBounds(memory, byteOffset, byteSize);
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkAlignedValue(byteOffset, 4);
        MemoryAccessChecks.checkAlignedValue(byteSize, 4);

        int intBits = Long.signum(byteSize);
        if (guard != null) {
            if (byteSize == 0L) return;

            intBits = 0;
            // Repeats the short in both halves: 0x1234 gives 0x12341234, and the 0xffff mask stops
            // a negative short from sign-extending into the upper half.
            intBits += (0xffff & shortValue) << (8 * 0);
            intBits += (0xffff & shortValue) << (8 * 2);
        }

        float floatBits = Float.intBitsToFloat(intBits);

        Arrays.fill(
                memory.base(),
                toIntExact(byteOffset / 4L),
                toIntExact((byteOffset + byteSize) / 4L),
                floatBits);
    }

    @Override
    public void fillInt(Memory<float[]> memory,
                        long byteOffset,
                        long byteSize,
                        int intValue) {
        MemoryAccessChecks.checkBounds(memory, byteOffset, byteSize);
        String guard = MemoryFactory.guardToken();
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkAlignedValue(byteOffset, 4);
        MemoryAccessChecks.checkAlignedValue(byteSize, 4);
        if (guard != null) {
            if (byteSize == 0L) return;

            // Reinterprets the int bit for bit rather than converting it: 0x3F800000 fills with
            // 1.0f.
            float floatBits = Float.intBitsToFloat(intValue);

            Arrays.fill(
                    memory.base(),
                    toIntExact(byteOffset / 4L),
                    toIntExact((byteOffset + byteSize) / 4L),
                    floatBits);
        }
    }

    @Override
    public void fillLong(Memory<float[]> memory,
                         long byteOffset,
                         long byteSize,
                         long longValue) {
        MemoryAccessChecks.checkBounds(memory, byteOffset, byteSize);
        String guard = MemoryFactory.guardToken();
        MemoryAccessChecks.checkWriteable(memory);
        // A long spans two floats, so here the offset and size must be multiples of 8 rather than
        // 4.
        MemoryAccessChecks.checkAlignedValue(byteOffset, 8);
        MemoryAccessChecks.checkAlignedValue(byteSize, 8);
        int offset = Long.signum(byteSize);
        if (guard != null) {
            if (byteSize == 0L) return;
            offset = toIntExact(byteOffset);
        }
        // fromIndex is the first float written and toIndex the number of floats to write:
        // byteOffset 8 and byteSize 16 give fromIndex 2 and toIndex 4.
        final int   fromIndex = offset                 / 4;
        final int   toIndex   = toIntExact(byteSize)   / 4;
        // f1 holds the low 32 bits of longValue and f2 the high 32 bits, so 0x0000000100000002L
        // gives bit patterns 2 and 1.
        final float f1        = Float.intBitsToFloat((int) ((longValue >> 0) & 0xffff_ffffL));
        final float f2        = Float.intBitsToFloat((int) ((longValue >> 32) & 0xffff_ffffL));
        final float[] values  = memory.base();

        // Each pass writes one long as two floats, low half first: with fromIndex 2 and toIndex 4,
        // i = 0 writes values[2] and values[3], i = 2 writes values[4] and values[5], then i = 4
        // ends the loop.
        for (int i = 0, step = 2, base = fromIndex, iMax = toIndex; i < iMax; i += step) {
            final int index = base + i;
            values[index    ] = f1;
            values[index + 1] = f2;
            if (guard == null) break;
        }
    }
}
