package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

/**
 * {@link float[]} {@link Memory} domain.
 */
class FloatMemoryDomain
        implements MemoryDomain<float[]> {

    private static final FloatMemoryDomain instance;
    private static final String[] strings;

    // Decodes the message table, then creates the shared instance.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u000f';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 26;
                        break;
                    case 3:
                        key = 83;
                        break;
                    case 4:
                        key = 90;
                        break;
                    case 5:
                        key = 84;
                        break;
                    default:
                        key = 57;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (9 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
        instance = new FloatMemoryDomain();
    }

    static MemoryDomain<float[]> instance() {
        return instance;
    }

    private FloatMemoryDomain() {}

    @Override
    public Device device() {
        return DeviceType.JAVA.deviceIndex(0L);
    }

    @Override
    public MemoryAllocator<float[]> memoryAllocator() {
        return FloatMemoryAllocator.instance();
    }

    @Override
    public MemoryAccess<float[]> directAccess() {
        return OneDrive.instance();
    }

    @Override
    public MemoryOperations<float[]> memoryOperations() {
        return FloatMemoryOperations.instance();
    }

    @Override
    public void close() {
        // Do nothing
    }

    @Override
    public String toString() {
        return strings[1] +
                device() +
                strings[0] + (directAccess() != null) +
                "";
    }
}
