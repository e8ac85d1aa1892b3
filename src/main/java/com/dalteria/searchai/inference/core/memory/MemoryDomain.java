/*
 * Groups an allocator, bulk operations and optional direct access for one device. Its static copy
 * moves elements between views that may live in different domains. Within one domain, the copy
 * goes to MemoryCopier, which handles any layout. Across domains, data travels as raw bytes
 * through MemoryOperations.copy, so strided views are first turned into freshly allocated
 * contiguous memory on their own side.
 */
package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.Device;

/**
 * Everything needed to hold tensor data of base kind {@code B} on one device: allocator, bulk
 * operations and, where elements are addressable from Java, direct access.
 */
public interface MemoryDomain<B> extends AutoCloseable {

    Device device();

    MemoryAllocator<B> memoryAllocator();

    /** Element access, or null when the memory cannot be read from Java directly. */
    MemoryAccess<B> directAccess();

    MemoryOperations<B> memoryOperations();

    @Override
    void close();

    /**
     * Copies the elements of {@code src} into {@code dst} (same data type and shape, any layouts),
     * staging through contiguous memory when the domains differ.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void copy(MemoryDomain<?> srcDomain, MemoryView<?> src, MemoryDomain<?> dstDomain, MemoryView<?> dst) {
        // Raw casts let callers pass views whose base kinds are unknown at compile time. The typed
        // method relies on each view belonging to the domain passed alongside it.
        copyTyped((MemoryDomain) srcDomain, (MemoryView) src, (MemoryDomain) dstDomain, (MemoryView) dst);
    }

    @SuppressWarnings("unchecked")
    private static <S, T> void copyTyped(MemoryDomain<S> srcDomain, MemoryView<S> src, MemoryDomain<T> dstDomain, MemoryView<T> dst) {
        // Data type and shape must match exactly; layouts may differ.
        if (src.dataType() != dst.dataType() || !src.shape().equals(dst.shape())) {
            throw new IllegalArgumentException("cannot copy " + src + " into " + dst);
        }
        // When both sides use the same domain object, the unchecked cast of dst to S holds,
        // because one domain serves one base kind.
        if (srcDomain == dstDomain) {
            MemoryCopier.copy(srcDomain, src, (MemoryView<S>) dst);
            return;
        }
        // A strided source is first copied into new contiguous memory in its own domain, so the
        // byte copy reads the elements in row-major order.
        MemoryView<S> source = src.isRowMajorContiguous() ? src : contiguousCopy(srcDomain, src);
        // The byte size of all shape.size() elements, the same for both sides since type and shape
        // match.
        long byteCount = src.dataType().byteSizeFor(src.shape().size());
        if (dst.isRowMajorContiguous()) {
            MemoryOperations.copy(srcDomain.memoryOperations(), source.memory(), source.byteOffset(),
                    dstDomain.memoryOperations(), dst.memory(), dst.byteOffset(), byteCount);
            return;
        }
        // For a strided destination, bytes first land in a contiguous staging view in the
        // destination's domain, and MemoryCopier then places them into dst's layout.
        MemoryView<T> staging = MemoryView.rowMajor(
                dstDomain.memoryAllocator().allocateMemory(dst.dataType(), dst.shape()), dst.dataType(), dst.shape());
        MemoryOperations.copy(srcDomain.memoryOperations(), source.memory(), source.byteOffset(),
                dstDomain.memoryOperations(), staging.memory(), 0L, byteCount);
        MemoryCopier.copy(dstDomain, staging, dst);
    }

    private static <S> MemoryView<S> contiguousCopy(MemoryDomain<S> domain, MemoryView<S> view) {
        MemoryView<S> out = MemoryView.rowMajor(
                domain.memoryAllocator().allocateMemory(view.dataType(), view.shape()), view.dataType(), view.shape());
        MemoryCopier.copy(domain, view, out);
        return out;
    }
}
