/*
 * Binds a native allocator to the shared native access and native operations singletons, forming
 * one memory domain on the Panama device. The domain reports the allocator's device as its own.
 * Closing the domain closes the allocator only when that allocator is an arena. A static
 * initializer builds the text table used by the assertion message and by toString.
 */
package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryArena;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

record NativeMemoryDomain(MemoryAllocator<MemorySegment> memoryAllocator) implements MemoryDomain<MemorySegment> {
    NativeMemoryDomain {
        // The device check runs only when assertions are enabled; with them off, an allocator from
        // another device is accepted.
        assert memoryAllocator.device().belongsTo(DeviceType.PANAMA)
                : strings[0] + memoryAllocator.device();
        Objects.requireNonNull(memoryAllocator);
    }

    @Override
    public Device device() {
        return memoryAllocator.device();
    }

    @Override
    public MemoryAccess<MemorySegment> directAccess() {
        return NativeMemoryAccess.instance();
    }

    @Override
    public MemoryOperations<MemorySegment> memoryOperations() {
        return NativeMemoryOperations.instance();
    }

    @Override
    public void close() {
        // An allocator that is not a MemoryArena is left open, so closing the domain does nothing
        // for it.
        if (memoryAllocator instanceof MemoryArena arena) {
            arena.close();
        }
    }

    @Override
    public String toString() {
        var device = device();
        boolean hasDirectAccess = directAccess() != null;
        return strings[2] + device + strings[1] + hasDirectAccess + "";
    }

    private static final String[] strings;

    // Decodes the packed, XOR-masked string table (length-prefixed chunks).
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u001c';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 39;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    case 4:
                        mask = 116;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                // Each char is XORed with 56 combined with a mask chosen by its index modulo 7, so
                // the mask pattern repeats every seven characters within a chunk.
                chars[j] = (char) (chars[j] ^ (56 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // The char right after a chunk gives the next chunk's length; decoding stops once the
            // position reaches the end of the packed text.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
