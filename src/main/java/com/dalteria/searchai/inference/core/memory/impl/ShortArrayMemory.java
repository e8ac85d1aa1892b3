/*
 * Wraps a Java short array as writable memory on the Java device, measured in bytes. Its size is
 * two bytes per element and its granularity is one short. The wrapped array is the backing store
 * that the operations in this package index directly.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.util.Objects;

/**
 * Each instance keeps the array it was given for its whole life, and every size it reports is
 * derived from that array's length.
 */
final class ShortArrayMemory implements Memory<short[]> {

    /**
     * This is the live backing store, not a copy, so writes by the operations class or through
     * base() are visible here.
     */
    final short[] array;

    private static final String[] strings;

    // decodes the string table used by toString
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\t';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key = switch (j % 7) {
                    case 0 -> 120;
                    case 1 -> 7;
                    case 2 -> 114;
                    case 3 -> 5;
                    case 4 -> 48;
                    case 5 -> 94;
                    default -> 22;
                };
                chars[j] = (char) (chars[j] ^ (65 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        strings = decoded;
    }

    /**
     * A null array fails here with a NullPointerException rather than later in byteSize or base.
     */
    private ShortArrayMemory(short[] array) {
        this.array = Objects.requireNonNull(array);
    }

    /**
     * Callers create instances only through this factory, which shares the array instead of
     * copying it.
     */
    static Memory<short[]> wrap(short[] array) {
        return new ShortArrayMemory(array);
    }

    @Override
    public long byteSize() {
        // The cast to long comes before the multiply, so large arrays cannot overflow int; for
        // example, 5 shorts report 10 bytes.
        return (long) array.length * 2L;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Device device() {
        // Heap arrays always report device index 0 of the Java device type.
        return DeviceType.JAVA.deviceIndex(0L);
    }

    @Override
    public short[] base() {
        // This returns the same array object that was wrapped, so callers can mutate this memory
        // through it.
        return array;
    }

    @Override
    public long memoryGranularity() {
        // Offsets and sizes used on this memory must be multiples of this value, which the
        // alignment checks in the operations class enforce.
        return 2L;
    }

    @Override
    public String toString() {
        // The label is built from two entries of the decoded table around the byte size and
        // device.
        return strings[1] + byteSize() + strings[0] + device();
    }

 }
