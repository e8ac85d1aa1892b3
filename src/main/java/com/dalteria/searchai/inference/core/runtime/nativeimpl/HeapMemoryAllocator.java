/*
 * Serves memory backed by ordinary Java byte arrays, wrapped as heap MemorySegments, through a
 * shared instance. Each array is zero-filled on creation and reclaimed by the garbage collector,
 * so close has nothing to release and allocation only checks that the requested alignment is one
 * the heap default already satisfies.
 */
package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryArena;

import java.lang.foreign.MemorySegment;

final class HeapMemoryAllocator
        implements MemoryAllocator<MemorySegment>, MemoryArena<MemorySegment> {

    private static final MemoryAllocator<MemorySegment> INSTANCE = new HeapMemoryAllocator();

    public static MemoryAllocator<MemorySegment> instance() {
        return INSTANCE;
    }

    @Override
    public Device device() {
        return DeviceType.PANAMA.deviceIndex(0L);
    }

    @Override
    public long memoryGranularity() {
        return 1L;
    }

    @Override
    public Memory<MemorySegment> allocateMemory(long byteSize, long byteAlignment) {
        // Only alignments that divide defaultByteAlignment() are accepted; if that were 8,
        // requests for 1, 2, 4 or 8 would pass and 16 would be rejected.
        if (defaultByteAlignment() % byteAlignment != 0L) throw new IllegalArgumentException(MESSAGE);
        // Java arrays are int-indexed, so a size above Integer.MAX_VALUE throws
        // ArithmeticException here instead of being truncated.
        final int length = Math.toIntExact(byteSize);
        return NativeSegmentMemory.of(MemorySegment.ofArray(new byte[length]));
    }

    /**
     * Nothing to free: each array is garbage collected once no segment refers to it.
     */
    @Override
    public void close() {}

    private static final String MESSAGE;

    // Decodes the XOR-encoded message.
    static {
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 86;
                    break;
                case 4:
                    mask = 30;
                    break;
                case 5:
                    mask = 3;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[j] ^= (char) (88 ^ mask);
        }
        MESSAGE = new String(chars).intern();
    }
}
