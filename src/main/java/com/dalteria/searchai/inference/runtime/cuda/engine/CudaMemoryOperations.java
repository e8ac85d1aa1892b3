/*
 * Moves and fills bytes in CUDA device memory through CudaRuntime: device-to-device copies, copies
 * between host MemorySegments and the device, and fills with 1, 2, 4 or 8-byte values. One shared
 * instance is created in the static initializer and handed out by getInstance. Every operation
 * except fillByte reads CudaRuntime.loggers(); when it is non-null, copies and wider fills of zero
 * bytes return early, and CudaRuntime.requireAvailable() runs before the runtime call. Fills check
 * bounds and writability through MemoryAccessChecks before calling memset.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAccessChecks;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

final class CudaMemoryOperations implements MemoryOperations<CudaDevicePtr> {

    /**
     * Returns the single shared instance; the private constructor prevents others.
     */
    static CudaMemoryOperations getInstance() {
        return INSTANCE;
    }

    private CudaMemoryOperations() {
    }

    @Override
    public void copy(Memory<CudaDevicePtr> src, long srcByteOffset, Memory<CudaDevicePtr> dst, long dstByteOffset, long byteSize) {
        SBLogger[] loggers = CudaRuntime.loggers();
        long dstPtr;
        long dstOffset;
        if (loggers == null) {
            dstPtr = byteSize;
            dstOffset = 0;
        } else {
            // A zero-length copy returns before requireAvailable, so it succeeds even when the
            // runtime is unavailable.
            if (byteSize == 0) {
                return;
            }
            CudaRuntime.requireAvailable();
            dstPtr = dst.base().address();
            dstOffset = dstByteOffset;
        }
        CudaRuntime.memcpyDtoD(dstPtr, dstOffset, src.base().address(), srcByteOffset, byteSize);
    }

    @Override
    public void copyFromNative(Memory<MemorySegment> src, long srcByteOffset, Memory<CudaDevicePtr> dst, long dstByteOffset, long byteSize) {
        SBLogger[] loggers = CudaRuntime.loggers();
        if (loggers != null) {
            if (byteSize == 0) {
                return;
            }
            CudaRuntime.requireAvailable();
        }
        MemorySegment srcSegment = src.base();
        // A heap-backed segment has no native address the runtime could read, so its bytes are
        // first copied into a native segment allocated from a confined arena.
        if (loggers != null && !srcSegment.isNative()) {
            // Stage through a temporary copy if source is heap-backed
            try (Arena arena = Arena.ofConfined()) {
                // The temporary buffer lives only until the arena closes at the end of the try
                // block; alignment 1 suffices because only raw bytes are moved.
                MemorySegment temp = arena.allocate(byteSize, 1L);
                MemorySegment.copy(srcSegment, srcByteOffset, temp, 0, byteSize);
                long tempAddr = temp.address();
                CudaRuntime.memcpyHtoD(dst.base().address(), dstByteOffset, tempAddr, byteSize);
            }
        } else {
            // For a native segment the host offset is added to the address here, while the device
            // offset goes to the runtime separately; a segment at address A with srcByteOffset 16
            // is read from A + 16.
            long srcAddr = srcSegment.address() + srcByteOffset;
            CudaRuntime.memcpyHtoD(dst.base().address(), dstByteOffset, srcAddr, byteSize);
        }
    }

    @Override
    public void copyToNative(Memory<CudaDevicePtr> src, long srcByteOffset, Memory<MemorySegment> dst, long dstByteOffset, long byteSize) {
        SBLogger[] loggers = CudaRuntime.loggers();
        if (loggers != null) {
            if (byteSize == 0) {
                return;
            }
            CudaRuntime.requireAvailable();
        }
        MemorySegment dstSegment = dst.base();
        // Reverse staging: device bytes land in a native temporary, then MemorySegment.copy moves
        // them into the heap segment, which also checks the destination bounds.
        if (loggers != null && !dstSegment.isNative()) {
            // Stage through a temporary copy if destination is heap-backed
            try (Arena arena = Arena.ofConfined()) {
                MemorySegment temp = arena.allocate(byteSize, 1L);
                CudaRuntime.memcpyDtoH(temp.address(), src.base().address(), srcByteOffset, byteSize);
                MemorySegment.copy(temp, 0, dstSegment, dstByteOffset, byteSize);
            }
        } else {
            long dstAddr = dstSegment.address() + dstByteOffset;
            CudaRuntime.memcpyDtoH(dstAddr, src.base().address(), srcByteOffset, byteSize);
        }
    }

    @Override
    public void fillByte(Memory<CudaDevicePtr> m, long offset, long size, byte value) {
        // Byte fills have no alignment rule, so only bounds, writability and availability are
        // checked.
        checkFillBounds(m, offset, size);
        CudaRuntime.memsetD8(
                m.base().address(),
                offset,
                size,
                value
        );
    }

    @Override
    public void fillShort(Memory<CudaDevicePtr> m, long offset, long size, short value) {
        checkFillAlignment(m, offset, size, 2);
        // The runtime takes an element count rather than bytes: a 12-byte fill of shorts writes 6
        // elements.
        CudaRuntime.memsetD16(
                m.base().address(),
                offset,
                size / 2,
                value
        );
    }

    @Override
    public void fillInt(Memory<CudaDevicePtr> m, long offset, long size, int value) {
        checkFillAlignment(m, offset, size, 4);
        // A 16-byte fill becomes 4 int elements.
        CudaRuntime.memsetD32(
                m.base().address(),
                offset,
                size / 4,
                value
        );
    }

    @Override
    public void fillLong(Memory<CudaDevicePtr> m, long offset, long size, long value) {
        checkFillAlignment(m, offset, size, 8);
        // A 24-byte fill becomes 3 long elements.
        CudaRuntime.memsetD64(
                m.base().address(),
                offset,
                size / 8,
                value
        );
    }

    // --- Method helpers ---

    private static void checkFillAlignment(Memory<CudaDevicePtr> memory, long offset, long size, int elementSize) {
        // Bounds and writability are checked first; then, with non-null loggers, an empty fill
        // skips the rest, and a size not a multiple of elementSize is rejected, e.g. size 10 with
        // elementSize 4 leaves remainder 2 and throws.
        SBLogger[] loggers = CudaRuntime.loggers();
        MemoryAccessChecks.checkBounds(memory, offset, size);
        MemoryAccessChecks.checkWriteable(memory);
        if (loggers != null && size == 0) {
            return;
        }
        if (loggers == null ? size != 0 : size % elementSize != 0) {
            // The message joins two fragments from the static initializer with the element size
            // and the offending size.
            throw new IllegalArgumentException(messages[1] + elementSize + messages[0] + size);
        }
        // Availability is checked last, so argument errors are reported even when no runtime is
        // usable.
        CudaRuntime.requireAvailable();
    }

    private static void checkFillBounds(Memory<CudaDevicePtr> memory, long offset, long size) {
        // Unlike checkFillAlignment this never reads loggers, so a zero-size byte fill still
        // reaches requireAvailable and memsetD8.
        MemoryAccessChecks.checkBounds(memory, offset, size);
        MemoryAccessChecks.checkWriteable(memory);
        CudaRuntime.requireAvailable();
    }

    private static final CudaMemoryOperations INSTANCE;
    /**
     * Exception text fragments for checkFillAlignment: index 1 comes before the element size,
     * index 0 before the size.
     */
    private static final String[] messages;

    // Decodes the obfuscated message strings
    static {
        {
            // Holds the two fragments produced by the loop below before they are published through
            // messages.
            String[] encodedMessages = new String[2];
            { int offset = 0;
                String data = "";
                int currentEncodedMessage = 0;
                char currentChar = 2;
                int currentDecodeBlock = -1;
                for (;;) {
                    currentDecodeBlock++;
                    char[] buffer = data.substring(currentDecodeBlock, currentDecodeBlock + currentChar).toCharArray();
                    for (int charIndex = 0, n = buffer.length; charIndex < n; charIndex++) {
                        char c = buffer[charIndex];
                        buffer[charIndex] = (char) (c ^ (59 ^ switch (charIndex % 7) {
                             case 0 -> 10;
                             case 1 -> 32;
                             case 2 -> 48;
                             case 3 -> 39;
                             case 4 -> 46;
                             case 5 -> 12;
                             default -> 45;
                        }));
                    }
                    encodedMessages[currentEncodedMessage++] = new String(buffer).intern();
                    if ((currentDecodeBlock += currentChar) >= offset) {
                        break;
                    }
                    currentChar = data.charAt(currentDecodeBlock);
                }
                messages = encodedMessages;
            }
            // The instance is created last in the static block, after messages is assigned.
            INSTANCE = new CudaMemoryOperations();
        }
    }

}
