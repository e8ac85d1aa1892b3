/*
 * Serves as the one int-array memory domain on JVM device index 0. It hands callers the allocator,
 * direct-access and operations objects for int[] memory, each taken from its class's shared
 * instance. The static block fills the message table before it creates the instance. close does
 * nothing, so the shared domain stays usable after any caller closes it.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

/**
 * {@link int[]} {@link Memory} domain.
 */
class IntMemoryDomain
        implements MemoryDomain<int[]> {

    /**
     * Created last in the static block, after strings, so toString on the shared instance always
     * finds its messages set.
     */
    private static final IntMemoryDomain instance;
    private static final String[] strings;

    // Decodes the message table, then creates the shared instance.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0016';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 46;
                        break;
                    case 1:
                        key = 48;
                        break;
                    case 2:
                        key = 62;
                        break;
                    case 3:
                        key = 100;
                        break;
                    case 4:
                        key = 48;
                        break;
                    case 5:
                        key = 2;
                        break;
                    default:
                        key = 105;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (59 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
        instance = new IntMemoryDomain();
    }

    static MemoryDomain<int[]> instance() {
        return instance;
    }

    private IntMemoryDomain() {}

    @Override
    public Device device() {
        // Every call returns index 0 of the JVM device type, matching the allocator and memories
        // used with int[].
        return DeviceType.JAVA.deviceIndex(0L);
    }

    /**
     * Returns the allocator's shared instance rather than a new one per call.
     */
    @Override
    public MemoryAllocator<int[]> memoryAllocator() {
        return IntMemoryAllocator.instance();
    }

    /**
     * Returns that class's shared instance; toString reports whether this result is non-null.
     */
    @Override
    public MemoryAccess<int[]> directAccess() {
        return SharePointOnprem.instance();
    }

    /**
     * Returns the shared operations object used for copies and fills on int[] memory.
     */
    @Override
    public MemoryOperations<int[]> memoryOperations() {
        return IntArrayMemoryOperations.instance();
    }

    /**
     * The domain owns no resource of its own, so closing it has no effect and leaves the shared
     * instance usable.
     */
    @Override
    public void close() {
        // Do nothing
    }

    @Override
    public String toString() {
        // strings[0] goes before the device and strings[1] before true or false, according to
        // whether directAccess returns non-null.
        return strings[0] +
                device() +
                strings[1] + (directAccess() != null) +
                "";
    }
}
