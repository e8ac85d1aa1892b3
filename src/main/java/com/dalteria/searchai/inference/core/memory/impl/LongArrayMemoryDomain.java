/*
 * Supplies the one MemoryDomain for long arrays on JAVA device index 0. It hands out the shared
 * allocator, direct-access and operations objects for that array type. close does nothing, since
 * the domain holds no resources of its own. The singleton is created only at the end of the static
 * initializer, after the string table used by toString is ready.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

class LongArrayMemoryDomain implements MemoryDomain<long[]> {

    /**
     * This field is not set at its declaration but at the end of the static block, so instance()
     * returns it only once the class has finished initializing.
     */
    private static final LongArrayMemoryDomain INSTANCE;

    static MemoryDomain<long[]> instance() {
        return INSTANCE;
    }

    private LongArrayMemoryDomain() {}

    @Override
    public Device device() {
        return DeviceType.JAVA.deviceIndex(0);
    }

    @Override
    public MemoryAllocator<long[]> memoryAllocator() {
        return LongArrayMemoryAllocator.instance();
    }

    @Override
    public MemoryAccess<long[]> directAccess() {
        return LongArrayDirectAccess.instance();
    }

    @Override
    public MemoryOperations<long[]> memoryOperations() {
        return LongArrayMemoryOperations.instance();
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public String toString() {
        // The last part reports whether direct access is available, as true or false.
        return strings[0] + device() + strings[1] + (directAccess() != null);
    }

    private static final String[] strings;

    static {
        // This follows the same chunked decoding as LongArrayMemory but with constant 120, a
        // different seven-value key and a first chunk length of 23.
        var array = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0017';
        int from = -1;
        while (true) {
            from++;
            char[] chars = encoded.substring(from, from + chunkLength).toCharArray();
            // decrypt each string
            for (int j = 0; j < chars.length; j++) {
                int xor = switch (j % 7) {
                    case 0 -> 4;
                    case 1 -> 61;
                    case 2 -> 35;
                    case 3 -> 1;
                    case 4 -> 101;
                    case 5 -> 18;
                    default -> 36;
                };
                chars[j] = (char) (chars[j] ^ (120 ^ xor));
            }
            array[index++] = new String(chars).intern();
            if ((from += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(from);
                continue;
            }
            strings = array;
            // Creating the singleton after strings is assigned means no instance exists before its
            // toString has the table it needs.
            INSTANCE = new LongArrayMemoryDomain();
            break;
        }
    }
}
