/*
 * Represents a writable device allocation with one-byte granularity, and ties freeing its device
 * address to garbage collection through a shared Cleaner.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.memory.Memory;

import java.lang.ref.Cleaner;

final class CudaMemory implements Memory<CudaDevicePtr> {
    private static final Cleaner cleaner = Cleaner.create();
    private final Device device;
    private final CudaDevicePtr pointer;
    private final long size;
    private final Cleaner.Cleanable cleanable;

    CudaMemory(Device device, CudaDevicePtr pointer, long size) {
        this.device = device;
        this.pointer = pointer;
        this.size = size;
        // The registered action holds only the raw address and not this object, since a reference
        // back to this object would keep it reachable so that the action would never run.
        this.cleanable = cleaner.register(this, new CudaMemoryFreer(pointer.address()));
    }

    @Override
    public long byteSize() {
        return size;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Device device() {
        return device;
    }

    @Override
    public CudaDevicePtr base() {
        return pointer;
    }

    @Override
    public long memoryGranularity() {
        return 1;
    }
}
