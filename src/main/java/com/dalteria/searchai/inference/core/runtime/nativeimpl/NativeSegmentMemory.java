package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

record NativeSegmentMemory(MemorySegment memorySegment) implements Memory<MemorySegment> {

    NativeSegmentMemory {
        Objects.requireNonNull(memorySegment);
    }

    static NativeSegmentMemory of(MemorySegment segment) {
        return new NativeSegmentMemory(segment);
    }

    @Override
    public long byteSize() {
        return memorySegment.byteSize();
    }

    @Override
    public boolean isReadOnly() {
        return memorySegment.isReadOnly();
    }

    @Override
    public Device device() {
        return DeviceType.PANAMA.deviceIndex(0L);
    }

    @Override
    public MemorySegment base() {
        return memorySegment;
    }

    @Override
    public long memoryGranularity() {
        return 1;
    }

    public NativeSegmentMemory asReadOnly() {
        return isReadOnly() ? this : new NativeSegmentMemory(memorySegment.asReadOnly());
    }

    @Override
    public String toString() {
        var s = new StringBuilder(strings[1]).append(byteSize())
                .append(strings[2]).append(device());
        if (isReadOnly()) {
            s.append(strings[0]);
        }
        s.append('}');
        return s.toString();
    }

    private static final String[] strings;

    // Decodes the packed, XOR-masked string table (length-prefixed chunks).
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u000f';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    case 4:
                        mask = 99;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 74;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (105 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
