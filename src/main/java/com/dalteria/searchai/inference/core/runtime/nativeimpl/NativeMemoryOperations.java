/*
 * Copies and fills byte ranges of MemorySegment-backed memory, shared through one instance. Each
 * operation first validates offset and length with MemoryAccessChecks, fills also require
 * writeable memory, and only then does a zero length return early, so bad offsets are reported
 * even for empty requests. Both directional copies delegate to copy, and the short, int and long
 * fills also require the length to be a whole number of elements before writing the value one
 * element at a time.
 */
package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAccessChecks;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 *
 * Utility functions for fast {@link MemorySegment} data manipulation.
 *
 */
public final class NativeMemoryOperations implements MemoryOperations<MemorySegment> {

    private static final NativeMemoryOperations INSTANCE = new NativeMemoryOperations();

    public static MemoryOperations<MemorySegment> instance() {
        return INSTANCE;
    }

    /**
     * ------------------------ Private constructors
     * ------------------------
     */
    private NativeMemoryOperations() {}

    @Override
    public void copy(
            final Memory<MemorySegment> src,
            final long srcByteOffset,
            final Memory<MemorySegment> dst,
            final long dstByteOffset,
            final long byteSize) {
        // Both ranges are checked before any byte moves, so a failing check leaves dst untouched.
        MemoryAccessChecks.checkBounds(src, srcByteOffset, byteSize);
        MemoryAccessChecks.checkBounds(dst, dstByteOffset, byteSize);
        if (byteSize == 0) return;
        // MemorySegment.copy behaves as if the source were first copied to a temporary, so
        // overlapping ranges within one segment are handled.
        MemorySegment.copy(src.base(), srcByteOffset, dst.base(), dstByteOffset, byteSize);
    }

    @Override
    public void copyFromNative(
            final Memory<MemorySegment> src,
            final long srcByteOffset,
            final Memory<MemorySegment> dst,
            final long dstByteOffset,
            final long byteSize) {
        // Both sides are MemorySegments here, so a transfer in either direction is the same plain
        // copy.
        copy(src, srcByteOffset, dst, dstByteOffset, byteSize);
    }

    @Override
    public void copyToNative(
            final Memory<MemorySegment> src,
            final long srcByteOffset,
            final Memory<MemorySegment> dst,
            final long dstByteOffset,
            final long byteSize) {
        copy(src, srcByteOffset, dst, dstByteOffset, byteSize);
    }

    @Override
    public void fillByte(
            final Memory<MemorySegment> memory, final long byteOffset, final long byteSize, final byte value) {
        MemoryAccessChecks.checkBounds(memory, byteOffset, byteSize);
        MemoryAccessChecks.checkWriteable(memory);
        if (byteSize == 0L) return;
        // Slicing first limits the fill to the checked range; fill then writes the byte at every
        // position of the slice.
        memory.base().asSlice(byteOffset, byteSize).fill(value);
    }

    @Override
    public void fillShort(
            final Memory<MemorySegment> memory,
            final long byteOffset,
            final long byteSize,
            final short shortValue) {
        MemoryAccessChecks.checkBounds(memory, byteOffset, byteSize);
        MemoryAccessChecks.checkWriteable(memory);
        if (byteSize == 0L) return;
        // Checked after the zero-length return, so a length of 0 passes; an odd length such as 7
        // is rejected, with the length appended to the message.
        if (byteSize % Short.BYTES != 0L) throw new IllegalArgumentException(MESSAGES[1] + byteSize);
        // Steps two bytes from byteOffset, so offset 3 and size 6 write at 3, 5 and 7; the
        // unaligned layout allows odd offsets, and values are stored in native byte order.
        for (long end = byteOffset + byteSize, idx = byteOffset; idx < end; idx += Short.BYTES) {
            memory.base().set(ValueLayout.JAVA_SHORT_UNALIGNED, idx, shortValue);
        }
    }

    @Override
    public void fillInt(
            final Memory<MemorySegment> memory, final long byteOffset, final long byteSize, final int intValue) {
        MemoryAccessChecks.checkBounds(memory, byteOffset, byteSize);
        MemoryAccessChecks.checkWriteable(memory);
        if (byteSize == 0L) return;
        if (byteSize % Integer.BYTES != 0L) throw new IllegalArgumentException(MESSAGES[2] + byteSize);
        for (long end = byteOffset + byteSize, idx = byteOffset; idx < end; idx += Integer.BYTES) {
            // Example: offset 2 and size 12 write the value at 2, 6 and 10; the unaligned layout
            // means byteOffset need not be a multiple of four.
            memory.base().set(ValueLayout.JAVA_INT_UNALIGNED, idx, intValue);
        }
    }

    @Override
    public void fillLong(
            final Memory<MemorySegment> memory, final long byteOffset, final long byteSize, final long longValue) {
        MemoryAccessChecks.checkBounds(memory, byteOffset, byteSize);
        MemoryAccessChecks.checkWriteable(memory);
        if (byteSize == 0L) return;
        // A size such as 12 is rejected here, as it covers one and a half longs; this fill uses
        // the first message entry, while fillShort and fillInt use the second and third.
        if (byteSize % Long.BYTES != 0L) throw new IllegalArgumentException(MESSAGES[0] + byteSize);
        for (long end = byteOffset + byteSize, idx = byteOffset; idx < end; idx += Long.BYTES) {
            // Each pass writes eight bytes; the multiple check above keeps the last write inside
            // the checked range.
            memory.base().set(ValueLayout.JAVA_LONG_UNALIGNED, idx, longValue);
        }
    }

    private static final String[] MESSAGES;

    // Decodes the length-prefixed, XOR-encoded message table.
    static {
        String packed = "";
        int packedLength = "".length();
        String[] messages = new String[3];
        int count = 0;
        int segmentLength = 45;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[j] ^= (char) (43 ^ mask);
            }
            messages[count++] = new String(chars).intern();
            if ((pos += segmentLength) >= packedLength) {
                break;
            }
            // As in the other tables, every length after the first comes from the char ending the
            // previous segment, which pos++ then skips.
            segmentLength = packed.charAt(pos);
        }
        MESSAGES = messages;
    }
}
