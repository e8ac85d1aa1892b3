/*
 * Wraps a caller-supplied byte array as a writable Memory on the Java device, reporting the array
 * length as its size and one byte as its granularity. The static factory wrap is the only way to
 * build one, and the array is held directly, so writes through base() and through the caller's own
 * reference reach the same storage.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.util.Objects;

final class ByteArrayMemory implements Memory<byte[]>
{
    final byte[] bytes;

    private ByteArrayMemory(byte[] bytes)
    {
        // A null array is rejected here with NullPointerException, so byteSize and base never see
        // null.
        this.bytes = Objects.requireNonNull(bytes);
    }

    static Memory<byte[]> wrap(byte[] bytes)
    {
        return new ByteArrayMemory(bytes);
    }

    @Override
    public long byteSize()
    {
        return bytes.length;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public Device device()
    {
        return DeviceType.JAVA.deviceIndex(0);
    }

    @Override
    public byte[] base()
    {
        return bytes;
    }

    @Override
    public long memoryGranularity()
    {
        return 1;
    }


    private static final String[] strings;

    // decodes the length-prefixed, xor-encoded string table
    static
    {
        char[] chars;
        String input = "";
        int charsLength = input.length();
        int charIndex = -1, count = 0;
        char delimiter = 9;
        String[] output = new String[2];

        do
        {
            // Each chunk starts one past the previous length char; its length is 9 only for the
            // first chunk and is read from the input afterwards.
            chars = input.substring(++charIndex, charIndex + delimiter).toCharArray();
            int i = 0, length = chars.length;

            while (i < length)
            {
                char b = chars[i];
                char key = (char) (117 ^ ((i % 7) == 0 ? 2 : (i % 7) == 1 ? 0x52 : (i % 7) == 2 ? 25 : (i % 7) == 3 ? 31 : (i % 7) == 4 ? 25 : (i % 7) == 5 ? 0x7f : 57));
                chars[i++] = (char) (b ^ key);
            }

            output[count++] = new String(chars).intern();

            charIndex += delimiter;
            if (charIndex < charsLength)
                delimiter = input.charAt(charIndex);
        }
        while (charIndex < charsLength);

        strings = output;
    }

    @Override
    public String toString()
    {
        // Joins the second table entry, the size, the first entry and the device text, in that
        // order.
        return strings[1] + byteSize() + strings[0] + device() + "";
    }

}
