/*
 * Wraps an int array as a Memory on JVM device index 0, counting four bytes per element. The array
 * is never read-only, and base returns the array itself, so writes through it change this memory.
 * Instances come only through of. toString joins two message pieces with the byte size and device.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.util.Objects;

/**
 * {@link int[]} memory.
 */
final class IntMemory implements Memory<int[]> {

    /**
     * Only way to build an instance, as the constructor is private; a null array fails there with
     * NullPointerException from Objects.requireNonNull.
     */
    static Memory<int[]> of(int[] values) {
        return new IntMemory(values);
    }

    /**
     * Backing array, handed out as is by base; its length fixes byteSize for the life of the
     * object.
     */
    final int[] values;
    /**
     * Two message pieces set once by the static block; toString puts strings[1] before the byte
     * size and strings[0] before the device.
     */
    private static final String[] strings;

    // Decodes the message table.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\t';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 60;
                        break;
                    case 1:
                        key = 40;
                        break;
                    case 2:
                        key = 105;
                        break;
                    case 3:
                        key = 121;
                        break;
                    case 4:
                        key = 125;
                        break;
                    case 5:
                        key = 56;
                        break;
                    default:
                        key = 85;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (121 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }

    private IntMemory(int[] values) {
        this.values = Objects.requireNonNull(values);
    }

    @Override
    public long byteSize() {
        // Four bytes per int, multiplied in long so that arrays over 536,870,911 elements do not
        // overflow int.
        return values.length * 4L;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Device device() {
        return DeviceType.JAVA.deviceIndex(0L);
    }

    @Override
    public int[] base() {
        return values;
    }

    @Override
    public long memoryGranularity() {
        return 4L;
    }

    @Override
    public String toString() {
        return strings[1] +
                byteSize() +
                strings[0] + device() +
                "";
    }
}
