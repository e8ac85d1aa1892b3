/*
 * Allocates native memory from a single automatic Arena and lets callers retire the allocator
 * once. The arena lives in an AtomicReference: allocateMemory reads it and fails once it is null,
 * and close swaps in null. Because an automatic arena is freed by the garbage collector rather
 * than by close, segments handed out earlier stay valid after close until they become unreachable.
 */
package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryArena;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.concurrent.atomic.AtomicReference;

final class ArenaMemoryAllocator
        implements MemoryAllocator<MemorySegment>, MemoryArena<MemorySegment> {

    /**
     * Starts with an automatic arena; null here means the allocator has been closed.
     */
    private final AtomicReference<Arena> arenaRef = new AtomicReference<>(Arena.ofAuto());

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
        // Size and alignment are passed straight to Arena.allocate, which itself rejects negative
        // sizes and alignments that are not powers of two.
        return NativeSegmentMemory.of(requireArena().allocate(byteSize, byteAlignment));
    }

    private Arena requireArena() {
        // The reference is read once, so a concurrent close cannot turn the returned arena into
        // null between the check and the use.
        Arena arena = arenaRef.get();
        if (arena != null) return arena;
        throw new IllegalStateException(MESSAGES[0]);
    }

    @Override
    public void close() {
        // getAndSet lets close succeed exactly once: of several repeated or concurrent calls, only
        // the one that takes the arena returns normally and the rest throw.
        Arena toClose = arenaRef.getAndSet(null);
        // The arena itself is not closed here, as automatic arenas do not support explicit
        // closing.
        if (toClose != null) return;
        throw new IllegalStateException(MESSAGES[1]);
    }

    private static final String[] MESSAGES;

    // Decodes the length-prefixed, XOR-encoded message table.
    static {
        String packed = "";
        int packedLength = "".length();
        String[] messages = new String[2];
        int count = 0;
        int segmentLength = 20;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 70;
                        break;
                    case 4:
                        mask = 84;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[j] ^= (char) (72 ^ mask);
            }
            messages[count++] = new String(chars).intern();
            if ((pos += segmentLength) >= packedLength) {
                break;
            }
            segmentLength = packed.charAt(pos);
        }
        MESSAGES = messages;
    }
}
