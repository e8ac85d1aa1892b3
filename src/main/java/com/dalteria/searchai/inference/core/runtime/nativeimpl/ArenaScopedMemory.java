package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.memory.ScopedMemory;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

class ArenaScopedMemory implements ScopedMemory<MemorySegment> {

    final ScopedMemory delegate;
    final NativeMemoryArena arena;

    ArenaScopedMemory(NativeMemoryArena arena, ScopedMemory delegate) {
        this.delegate = delegate;
        this.arena = Objects.requireNonNull(arena);
    }

    @Override
    public void close() {
        arena.allocations.remove(delegate);
        delegate.close();
    }

    @Override
    public long byteSize() {
        return delegate.byteSize();
    }

    @Override
    public boolean isReadOnly() {
        return delegate.isReadOnly();
    }

    @Override
    public Device device() {
        return delegate.device();
    }

    @Override
    public MemorySegment base() {
        return (MemorySegment) delegate.base();
    }

    @Override
    public long memoryGranularity() {
        return delegate.memoryGranularity();
    }

    @Override
    public String toString() {
        long address = ((MemorySegment) delegate.base()).address();
        var s = new StringBuilder(strings[0]);
        s.append(Long.toHexString(address));
        s.append(strings[1]).append(byteSize());
        s.append(strings[3]).append(arena.allocations.contains(delegate));
        if (isReadOnly()) {
            s.append(strings[2]);
        }
        s.append('}');
        return s.toString();
    }

    private static final String[] strings;

    // Decodes the packed, XOR-masked string table (two packed parts, length-prefixed chunks).
    static {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u001c';
        int position = -1;
        int key = 94;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 119;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 54;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 3;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u000f';
            position = -1;
            key = 119;
        }
        strings = decoded;
    }
}
