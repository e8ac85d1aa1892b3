/*
 * Bundles the Java-device memory services: the byte-array allocator, the direct access object from
 * Database.instance() and the operations object from Dropbox.instance(). One instance is built in
 * the static initializer and returned by instance(), and each accessor forwards to the matching
 * component's instance() method instead of constructing anything itself.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

class JavaMemoryDomain implements MemoryDomain<byte[]>
{
    private static final String[] strings;
    private static final JavaMemoryDomain INSTANCE;

    // decodes the length-prefixed, xor-encoded string table
    static
    {
        char[] chars;
        String input = "";
        int charsLength = input.length();
        int charIndex = -1, count = 0;
        char delimiter = 15;
        String[] output = new String[2];

        do
        {
            // Chunks are read back to back: after each one, the char at the next index gives the
            // following chunk's length, and the loop stops once the index reaches the end of the
            // input.
            chars = input.substring(++charIndex, charIndex + delimiter).toCharArray();
            int i = 0, length = chars.length;

            while (i < length)
            {
                char b = chars[i];
                char key = (char) (10 ^ ((i % 7) == 0 ? 0x5b : (i % 7) == 1 ? 0x78 : (i % 7) == 2 ? 0x54 : (i % 7) == 3 ? 0x38 : (i % 7) == 4 ? 0x6b : (i % 7) == 5 ? 0x34 : 0x53));
                chars[i++] = (char) (b ^ key);
            }

            output[count++] = new String(chars).intern();

            charIndex += delimiter;
            if (charIndex < charsLength)
                delimiter = input.charAt(charIndex);
        }
        while (charIndex < charsLength);

        strings = output;
        // INSTANCE is created after strings is assigned, so the table that toString reads is in
        // place by the time the instance exists.
        INSTANCE = new JavaMemoryDomain();
    }

    private JavaMemoryDomain()
    {
    }

    static MemoryDomain<byte[]> instance()
    {
        return INSTANCE;
    }

    @Override
    public Device device()
    {
        return DeviceType.JAVA.deviceIndex(0);
    }

    @Override
    public MemoryAllocator<byte[]> memoryAllocator()
    {
        return ByteArrayMemoryAllocator.instance();
    }

    @Override
    public MemoryAccess<byte[]> directAccess()
    {
        return Database.instance();
    }

    @Override
    public MemoryOperations<byte[]> memoryOperations()
    {
        return Dropbox.instance();
    }

    @Override
    public void close()
    {
        // nop
    }

    @Override
    public String toString()
    {
        // Combines table entries with the device and with whether directAccess() returns non-null,
        // which calls Database.instance() each time toString runs.
        return strings[1] + device() + strings[0] + ((directAccess() != null)) + "";
    }

}
