/*
 * Creates a row-major rank-1 view holding 0 to count - 1 in any domain. When the domain has direct
 * access, the values are written element by element. Otherwise they are written into a native
 * segment from DomainFactory.ofMemorySegment and moved into the target with MemoryDomain.copy.
 */
package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.memory.impl.DomainFactory;

/**
 * Builds small memory views from Java values.
 */
public final class MemoryHelpers {
    private MemoryHelpers() {
    }

    /** A rank-1 view holding {@code 0, 1, ..., count - 1} as {@code dataType}. */
    public static <B> MemoryView<B> arange(MemoryDomain<B> domain, DataType dataType, long count) {
        Shape shape = Shape.flat(count);
        MemoryView<B> target = MemoryView.rowMajor(domain.memoryAllocator().allocateMemory(dataType, count), dataType, shape);
        MemoryAccess<B> access = domain.directAccess();
        // A domain without Java-side access returns null here, which leads to the staging path.
        if (access != null) {
            fill(access, target, count);
            return target;
        }
        MemoryDomain<java.lang.foreign.MemorySegment> staging = DomainFactory.ofMemorySegment();
        MemoryView<java.lang.foreign.MemorySegment> source =
                MemoryView.rowMajor(staging.memoryAllocator().allocateMemory(dataType, count), dataType, shape);
        fill(staging.directAccess(), source, count);
        MemoryDomain.copy(staging, source, domain, target);
        return target;
    }

    private static <B> void fill(MemoryAccess<B> access, MemoryView<B> view, long count) {
        // Element i sits at the view's byte offset plus i element sizes, which holds because the
        // view was created row-major.
        long size = view.dataType().byteSize();
        for (long i = 0; i < count; i++) {
            long at = view.byteOffset() + i * size;
            switch (view.dataType()) {
                // Integer types narrow i with a cast, so values wrap past the type's range: i =
                // 300 as I8 stores 44.
                case BOOL, I8 -> access.writeByte(view.memory(), at, (byte) i);
                case I16 -> access.writeShort(view.memory(), at, (short) i);
                // i is rounded to the nearest half-precision value; above 2048, not every integer
                // can be represented.
                case FP16 -> access.writeShort(view.memory(), at, Float.floatToFloat16(i));
                // BF16 keeps the top 16 bits of the float bit pattern, which truncates instead of
                // rounding, so 257 is stored as 256.
                case BF16 -> access.writeShort(view.memory(), at, (short) (Float.floatToRawIntBits(i) >>> 16));
                case I32 -> access.writeInt(view.memory(), at, (int) i);
                case I64 -> access.writeLong(view.memory(), at, i);
                // i widens to float implicitly, so integers above 2^24 round.
                case FP32 -> access.writeFloat(view.memory(), at, i);
                case FP64 -> access.writeDouble(view.memory(), at, i);
            }
        }
    }
}
