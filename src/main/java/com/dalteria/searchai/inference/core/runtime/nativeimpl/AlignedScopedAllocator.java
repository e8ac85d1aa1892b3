/*
 * Hands out natively allocated, aligned memory through one shared allocator instance on the Panama
 * device at index 0. allocateMemory asks Unsafe for extra bytes, rounds the start address up to
 * the requested power-of-two alignment, and passes both the raw and the rounded address to
 * OwnedNativeMemory. The static initializer must run in a fixed order: the message table first,
 * then the Unsafe handle that getUnsafe looks up by one of those messages, then the singleton.
 */
package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.ScopedMemory;
import com.dalteria.searchai.inference.core.memory.ScopedMemoryAllocator;

import java.lang.foreign.MemorySegment;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

class AlignedScopedAllocator implements ScopedMemoryAllocator<MemorySegment> {
    /**
     * Set once in the static initializer by getUnsafe(); every native allocation in this class
     * goes through it.
     */
    static final Unsafe UNSAFE;

    private static final AlignedScopedAllocator INSTANCE;

    public static ScopedMemoryAllocator<MemorySegment> instance() {
        return INSTANCE;
    }

    /**
     * ------------------------ Private constructors
     * ------------------------
     */
    private AlignedScopedAllocator() {}

    @Override
    public Device device() {
        return DeviceType.PANAMA.deviceIndex(0L);
    }

    @Override
    public long memoryGranularity() {
        return 1L;
    }

    @Override
    public ScopedMemory<MemorySegment> allocateMemory(long byteSize, long byteAlignment) {
        // Zero and negative alignments are rejected along with non-powers of two, since the
        // rounding below needs a positive power-of-two divisor.
        if (!isPowerOfTwo(byteAlignment)) throw new IllegalArgumentException(MESSAGES[0]);
        // Over-allocate so the start can be rounded up to the requested alignment.
        long addr = UNSAFE.allocateMemory(byteSize + byteAlignment - 1);
        // The unrounded address is passed on separately from the aligned one, because the native
        // block really starts at origin, not at raddr.
        long origin = addr;
        long raddr = addr;
        // Example: addr 1000 and alignment 64 give 1000 % 64 = 40, so raddr = 1000 + 24 = 1024;
        // the shift is at most alignment - 1, which the extra bytes requested above cover, so
        // raddr + byteSize stays inside the block.
        if (raddr % byteAlignment != 0) raddr += byteAlignment - addr % byteAlignment;
        assert raddr % byteAlignment == 0;
        return new OwnedNativeMemory(origin, raddr, byteSize, true);
    }

    private static boolean isPowerOfTwo(long value) {
        // Clearing the lowest set bit with value & (value - 1) leaves zero only for a single-bit
        // value: 64 & 63 = 0, while 48 & 47 = 32.
        return value > 0L & (value & value - 1L) == 0L;
    }

    private static Unsafe getUnsafe() {
        try {
            // The Unsafe instance is read from a static field by reflection, so get(null) needs no
            // receiver; the field name comes from the message table, which must already be filled.
            Field f = Unsafe.class.getDeclaredField(MESSAGES[1]);
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            // Checked reflection failures are wrapped; thrown during static initialization this
            // surfaces as ExceptionInInitializerError and the class cannot be used.
            throw new RuntimeException(e);
        }
    }

    private static final String[] MESSAGES;

    // Decodes the length-prefixed, XOR-encoded message table before it is needed by getUnsafe().
    static {
        String packed = "";
        int packedLength = "".length();
        String[] messages = new String[2];
        int count = 0;
        int segmentLength = 39;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 41;
                        break;
                    case 1:
                        mask = 34;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    case 4:
                        mask = 71;
                        break;
                    case 5:
                        mask = 99;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[j] ^= (char) (34 ^ mask);
            }
            messages[count++] = new String(chars).intern();
            if ((pos += segmentLength) >= packedLength) {
                break;
            }
            // The first segment's length is its initial value; each later length is read from the
            // char that ends the previous segment, and pos++ at the top of the loop steps past it.
            segmentLength = packed.charAt(pos);
        }
        MESSAGES = messages;
        // UNSAFE is set before INSTANCE, so the singleton only exists once a usable Unsafe handle
        // has been obtained.
        UNSAFE = getUnsafe();
        INSTANCE = new AlignedScopedAllocator();
    }
}
