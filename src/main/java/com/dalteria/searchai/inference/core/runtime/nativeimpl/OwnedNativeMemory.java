package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.ScopedMemory;

import java.lang.foreign.MemorySegment;
import java.util.concurrent.atomic.AtomicBoolean;

final class OwnedNativeMemory implements ScopedMemory<MemorySegment> {

    private final long allocatedAddress;
    private final MemorySegment segment;
    private final AtomicBoolean freed;
    private static final String[] strings;

    public OwnedNativeMemory(long allocatedAddress, long alignedAddress, long size, boolean scoped) {
        this.allocatedAddress = allocatedAddress;
        this.segment = MemorySegment.ofAddress(alignedAddress).reinterpret(size);
        this.freed = (scoped) ? new AtomicBoolean(false) : null;
    }

    @Override
    public void close() {
        if (freed == null) return;
        if (freed.compareAndSet(false, true)) {
            AlignedScopedAllocator.UNSAFE.freeMemory(allocatedAddress);
        } else {
            throw new IllegalStateException(strings[2] + this);
        }
    }

    @Override
    public long byteSize() {
        return segment.byteSize();
    }

    @Override
    public boolean isReadOnly() {
        return segment.isReadOnly();
    }

    @Override
    public Device device() {
        return DeviceType.PANAMA.deviceIndex(0L);
    }

    @Override
    public MemorySegment base() {
        return segment;
    }

    @Override
    public long memoryGranularity() {
        return 1;
    }

    @Override
    public String toString() {
        var address = segment.address();
        var s = new StringBuilder(strings[5]).append(Long.toHexString(address));
        if (allocatedAddress != address) {
            s.append(strings[0])
                    .append(Long.toHexString(allocatedAddress));
        }
        s.append(strings[4])
                .append(byteSize());
        if (freed != null) {
            s.append(strings[1])
                    .append(freed.get());
        }
        if (isReadOnly()) {
            s.append(strings[3]);
        }
        s.append('}');
        return s.toString();
    }

    // Decodes the packed, XOR-masked string table (two packed parts, length-prefixed chunks).
    static {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u0012';
        int position = -1;
        int key = 76;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 125;
                        break;
                    case 1:
                        mask = 85;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    case 4:
                        mask = 26;
                        break;
                    case 5:
                        mask = 117;
                        break;
                    default:
                        mask = 56;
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
            chunkLength = '\u000b';
            position = -1;
            key = 122;
        }
        strings = decoded;
    }
}
