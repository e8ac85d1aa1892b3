/*
 * Checks memory domains over a heap double array and over native memory segments. It covers
 * allocation by data type or by byte count, direct reads and writes at byte offsets, copies
 * between domains, and refusal of bad ranges and sizes.
 */
package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.memory.impl.DomainFactory;
import org.junit.jupiter.api.Test;

import java.lang.foreign.MemorySegment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MemoryOperationsTest {

    @Test
    void copiesBetweenHeapAndNativeMemory() {
        MemoryDomain<double[]> heap = DomainFactory.ofDoubles();
        MemoryDomain<MemorySegment> nativeDomain = DomainFactory.ofMemorySegment();
        Memory<double[]> src = heap.memoryAllocator().allocateMemory(DataType.FP64, 3);
        // Offsets are in bytes, so 8 and 16 are the second and third doubles, and the first double
        // stays zero.
        heap.directAccess().writeDouble(src, 8, 2.5);
        heap.directAccess().writeDouble(src, 16, -1.0);

        Memory<MemorySegment> mid = nativeDomain.memoryAllocator().allocateMemory(DataType.FP64, 2);
        // Copies 16 bytes, the two written doubles, from byte 8 of the heap array to the start of
        // the native segment.
        MemoryOperations.copy(heap.memoryOperations(), src, 8, nativeDomain.memoryOperations(), mid, 0, 16);
        Memory<double[]> back = heap.memoryAllocator().allocateMemory(DataType.FP64, 2);
        MemoryOperations.copy(nativeDomain.memoryOperations(), mid, 0, heap.memoryOperations(), back, 0, 16);

        assertEquals(2.5, nativeDomain.directAccess().readDouble(mid, 0));
        assertArrayEquals(new double[]{2.5, -1.0}, back.base());
    }

    @Test
    void rejectsOutOfRangeAndMisalignedRequests() {
        MemoryDomain<double[]> heap = DomainFactory.ofDoubles();
        // This overload takes a byte size, and 16 bytes hold two doubles.
        Memory<double[]> memory = heap.memoryAllocator().allocateMemory(16);
        // Reading 8 bytes at offset 9 would run past the 16-byte end.
        assertThrows(IndexOutOfBoundsException.class, () -> heap.directAccess().readDouble(memory, 9));
        // 12 bytes is not a whole number of doubles.
        assertThrows(IllegalArgumentException.class, () -> heap.memoryAllocator().allocateMemory(12));
        assertThrows(IndexOutOfBoundsException.class,
                () -> heap.memoryOperations().copy(memory, 0, memory, 8, 16));
    }
}
