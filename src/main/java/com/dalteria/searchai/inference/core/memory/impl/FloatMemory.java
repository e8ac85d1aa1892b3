/*
 * Wraps a float array as a Memory on JVM device index 0, counting four bytes per element. The
 * array is never read-only, and base hands out the array itself, so writes through it change this
 * memory. Instances come only through of. toString joins the two message pieces with the byte size
 * and the device.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.util.Objects;

/**
 * {@link float[]} memory.
 */
final class FloatMemory implements Memory<float[]> {

    /**
     * Only way to build an instance, as the constructor is private; a null array fails there with
     * NullPointerException from Objects.requireNonNull.
     */
    static Memory<float[]> of(float[] values) {
        return new FloatMemory(values);
    }

    /**
     * Backing array, handed to callers through base as is; its length fixes byteSize for the life
     * of the object.
     */
    final float[] values;
    /**
     * Two message pieces, assigned once by the static block; toString puts strings[0] before the
     * byte size and strings[1] before the device.
     */
    private static final String[] strings;

    // Decodes the message table.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0019';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 127;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 8;
                        break;
                    case 4:
                        key = 44;
                        break;
                    case 5:
                        key = 92;
                        break;
                    default:
                        key = 35;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (77 ^ key));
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

    private FloatMemory(float[] values) {
        this.values = Objects.requireNonNull(values);
    }

    @Override
    public long byteSize() {
        // Four bytes per float, multiplied in long so large arrays do not overflow int:
        // 600,000,000 floats give 2,400,000,000 bytes, above Integer.MAX_VALUE.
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
    public float[] base() {
        return values;
    }

    @Override
    public long memoryGranularity() {
        return 4L;
    }

    @Override
    public String toString() {
        return strings[0] +
                byteSize() +
                strings[1] + device() +
                "";
    }
}
