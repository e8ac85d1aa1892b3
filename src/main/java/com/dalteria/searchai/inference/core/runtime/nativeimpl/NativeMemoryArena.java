/*
 * Tracks every native block handed out through it, so that closing the arena frees whatever
 * callers have not closed themselves. Each request goes to the shared aligned allocator, and the
 * raw block is recorded in a concurrent set. The caller gets a wrapper whose own close removes
 * that block from the set before freeing it.
 */
package com.dalteria.searchai.inference.core.runtime.nativeimpl;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.memory.ScopedMemory;
import com.dalteria.searchai.inference.core.memory.ScopedMemoryAllocatorArena;

import java.lang.foreign.MemorySegment;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class NativeMemoryArena implements ScopedMemoryAllocatorArena<MemorySegment> {

    final Set<ScopedMemory<MemorySegment>> allocations = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private NativeMemoryArena() {
    }

    static ScopedMemoryAllocatorArena<MemorySegment> create() {
        return new NativeMemoryArena();
    }

    @Override
    public Device device() {
        return DeviceType.PANAMA.deviceIndex(0L);
    }

    @Override
    public long memoryGranularity() {
        return 1;
    }

    @Override
    public ScopedMemory<MemorySegment> allocateMemory(long byteSize, long alignment) {
        var allocatedMemory = AlignedScopedAllocator.instance().allocateMemory(byteSize, alignment);
        allocations.add(allocatedMemory);
        return new ArenaScopedMemory(this, allocatedMemory);
    }

    @Override
    public synchronized void close() {
        allocations.forEach(ScopedMemory::close);
        allocations.clear();
    }
}
