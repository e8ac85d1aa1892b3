/*
 * Presents a long array as a writable Memory on JAVA device index 0, with its size in bytes and an
 * 8-byte granularity. The wrap factory is the only way to build one, and it rejects a null array.
 * toString joins two strings, built once in the static initializer, with the byte size and the
 * device.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.util.Objects;

final class LongArrayMemory implements Memory<long[]> {

    /**
     * base returns this same array, not a copy, so writes through base() change the memory itself.
     */
    final long[] array;

    private LongArrayMemory(long[] array) {
        this.array = Objects.requireNonNull(array);
    }

    static Memory<long[]> wrap(long[] array) {
        return new LongArrayMemory(array);
    }

    @Override
    public long byteSize() {
        // The cast to long comes before the multiply so large arrays don't overflow int;
        // 300,000,000 elements give 2,400,000,000 bytes.
        return (long) array.length * Long.BYTES;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Device device() {
        return DeviceType.JAVA.deviceIndex(0);
    }

    @Override
    public long[] base() {
        return array;
    }

    @Override
    public long memoryGranularity() {
        return Long.BYTES;
    }

    @Override
    public String toString() {
        return strings[0] + byteSize() + strings[1] + device();
    }

    private static final String[] strings;

    static {
        // The strings table is built by reading chunks of encoded text. Each chunk after the first
        // takes its length from the char just before it. Each char is XORed with 23 combined with
        // a key that repeats every seven positions, and the result is interned.
        var array = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0018';
        int from = -1;
        while (true) {
            from++;
            char[] chars = encoded.substring(from, from + chunkLength).toCharArray();
            // decrypt each string
            for (int j = 0; j < chars.length; j++) {
                int xor = switch (j % 7) {
                    case 0 -> 112;
                    case 1 -> 53;
                    case 2 -> 119;
                    case 3 -> 5;
                    case 4 -> 8;
                    case 5 -> 18;
                    default -> 57;
                };
                chars[j] = (char) (chars[j] ^ (23 ^ xor));
            }
            array[index++] = new String(chars).intern();
            // from moves past the chunk just read and lands on the next length char. The loop
            // stops once that position reaches the end of the encoded text.
            if ((from += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(from);
                continue;
            }
            strings = array;
            break;
        }
    }
}
