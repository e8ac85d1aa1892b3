/*
 * Allocates float-array memory for JVM device index 0 through one shared instance, built in the
 * static block after the message table. allocateMemory turns a byte request into a float count of
 * byteSize / 4 and passes a fresh zero-filled array to MemoryFactory.ofFloats. When
 * MemoryFactory.guardToken() is non-null, it first refuses an alignment that does not divide 4 and
 * a size that is not a whole number of floats, using the two message strings.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;

import static java.lang.Math.toIntExact;

/**
 * {@link float[]} {@link Memory} allocator.
 */
final class FloatMemoryAllocator
        implements MemoryAllocator<float[]> {

    /**
     * Assigned last in the static block, after strings, so the messages that allocateMemory throws
     * with are already set when the instance can be reached.
     */
    private static final FloatMemoryAllocator instance;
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
                        key = 80;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 30;
                        break;
                    case 3:
                        key = 20;
                        break;
                    case 4:
                        key = 93;
                        break;
                    case 5:
                        key = 3;
                        break;
                    default:
                        key = 92;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (101 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
        instance = new FloatMemoryAllocator();
    }

    public static MemoryAllocator<float[]> instance() {
        return instance;
    }

    private FloatMemoryAllocator() {}

    @Override
    public Device device() {
        return DeviceType.JAVA.deviceIndex(0L);
    }

    @Override
    public long defaultByteAlignment() {
        return 4L;
    }

    @Override
    public long memoryGranularity() {
        return 4L;
    }

    @Override
    public Memory<float[]> allocateMemory(long byteSize, long byteAlignment) {
        String guard = MemoryFactory.guardToken();
        // Non-zero when byteAlignment does not divide 4: 4 % 8 = 4 gives 1 and the request is
        // refused below, while 1, 2 or 4 give 0. A byteAlignment of 0 throws ArithmeticException
        // here.
        int length = Long.signum(defaultByteAlignment() % byteAlignment);
        if (guard != null) {
            if (length != 0) {
                throw new IllegalArgumentException(strings[1]);
            }
            // A 10-byte request is refused since 10 % 4 = 2, while 12 bytes becomes an array of 3
            // floats.
            if (byteSize % 4L != 0L) {
                throw new IllegalArgumentException(strings[0]);
            }
            // toIntExact throws ArithmeticException when the float count exceeds
            // Integer.MAX_VALUE, since Java arrays are int-indexed.
            length = toIntExact(byteSize / 4L);
        }
        return MemoryFactory.ofFloats(new float[length]);
    }
}
