/*
 * Supplies device memory for one CUDA device: allocateMemory asks CudaRuntime for a buffer and
 * wraps the resulting pointer, the device and the byte size in a CudaMemory. The path depends on
 * CudaRuntime.loggers(): when it returns a non-null array, a negative size is rejected and runtime
 * availability is checked before malloc is called.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAllocator;

final class CudaMemoryAllocator implements MemoryAllocator<CudaDevicePtr> {

    /**
     * Device that every CudaMemory returned by allocateMemory is tagged with; fixed at
     * construction.
     */
    private final Device device;

    CudaMemoryAllocator(Device device) {
        this.device = device;
    }

    @Override
    public Device device() {
        return device;
    }

    @Override
    public Memory<CudaDevicePtr> allocateMemory(long byteSize, long byteAlignment) {
        SBLogger[] loggers = CudaRuntime.loggers();
        long ptr;
        if (loggers == null) {
            ptr = byteSize;
        } else {
            // A negative size is rejected before requireAvailable and malloc run, so the runtime
            // is never asked for it.
            if (byteSize < 0) {
                throw new IllegalArgumentException(message);
            }
            CudaRuntime.requireAvailable();
            ptr = CudaRuntime.malloc(byteSize);
        }
        // The recorded size is the requested byteSize; byteAlignment is not passed to the runtime.
        return new CudaMemory(device, new CudaDevicePtr(ptr), byteSize);
    }

    @Override
    public long memoryGranularity() {
        return 1;
    }

    /**
     * Exception text for a negative byteSize, assigned once by the static initializer below.
     */
    private static final String message;

    // Decodes the obfuscated message string
    static {
        String tag = "";
        StringBuilder sb = new StringBuilder(tag.length());
        for (int k = 0, n = tag.length(); k < n; k++) {
            int c = tag.charAt(k);
            c ^= switch (k % 7) {
                case 0 -> 111;
                case 1 -> 108;
                case 2 -> 16;
                case 3 -> 108;
                case 4 -> 109;
                case 5 -> 2;
                default -> 77;
            };
            c ^= 26;
            sb.append((char) c);
        }
        message = sb.toString().intern();
    }

}
