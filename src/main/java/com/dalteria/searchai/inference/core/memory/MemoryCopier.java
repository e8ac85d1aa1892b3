/*
 * Copies the elements of one memory view into another view with the same data type, shape and
 * device, using the cheapest path the backing memory allows. copy checks both views first. When
 * both are row-major contiguous it does a single bulk byte copy. Otherwise it walks every linear
 * index and maps it through Indexing.linearToOffset to a source and a target byte offset. Domains
 * without direct access are staged through native segments from a confined arena, copied there
 * element by element and written back. Elements move as raw bits of their width, so no value is
 * ever converted.
 */
package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.Indexing;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.memory.impl.MemoryFactory;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/** Element and domain copy implementation for memory views. */
final class MemoryCopier {

    static <B> void copy(final MemoryDomain<B> domain, final MemoryView<B> source, final MemoryView<B> target) {
        // The types must match exactly because each element is moved as raw bits of one fixed
        // width, and a mismatch would reinterpret or truncate data.
        if (source.dataType() != target.dataType()) {
            throw new IllegalArgumentException(messages[3] + source.dataType() + messages[6] + target.dataType());
        }
        // Equal shapes make linear index i name the same logical element in both views, which the
        // element loops below rely on.
        if (!source.shape().equals(target.shape())) {
            throw new IllegalArgumentException(messages[2] + source.shape() + messages[1] + target.shape());
        }
        // Both memories must live on the same device, because none of the paths below moves data
        // between devices.
        if (!source.memory().device().equals(target.memory().device())) {
            throw new IllegalArgumentException(messages[4]);
        }
        // With both views compact, the elements form one unbroken byte run. For example, shape
        // [2,3] of FP32 gives 6 * 4 = 24 bytes starting at each view's byteOffset.
        if (source.isRowMajorContiguous() && target.isRowMajorContiguous()) {
            long byteCount = source.shape().size() * source.dataType().byteSize();
            // An empty shape yields zero bytes, so the bulk copy is skipped entirely.
            if (byteCount != 0L) {
                domain.memoryOperations().copy(source.memory(), source.byteOffset(), target.memory(), target.byteOffset(), byteCount);
            }
            return;
        }
        MemoryAccess<B> access = domain.directAccess();
        // A domain without direct access cannot read elements in place, so strided copies go
        // through native staging buffers.
        if (access == null) {
            copyThroughNative(domain, source, target);
            return;
        }
        // When both bases are segments, get and set on them are used directly instead of going
        // through the access interface.
        if (source.memory().base() instanceof MemorySegment && target.memory().base() instanceof MemorySegment) {
            copySegmentElements(
                    (MemorySegment) source.memory().base(), source,
                    (MemorySegment) target.memory().base(), target,
                    source.dataType());
            return;
        }
        copyElements(access, source, target, source.dataType());
    }

    /**
     * Builds a native copy of the source and a native target view, copies element by element
     * between them, then copies the target bytes back through the domain's copyFromNative.
     */
    private static <B> void copyThroughNative(final MemoryDomain<B> domain, final MemoryView<B> source, final MemoryView<B> target) {
        DataType type = source.dataType();
        Shape shape = source.shape();
        MemoryDomain<MemorySegment> nativeDomain = Environment.nativeMemoryDomain();
        MemoryOperations<B> operations = domain.memoryOperations();
        nativeDomain.directAccess();
        // The confined arena frees every staging buffer when the try block ends, including on the
        // early return after the contiguous target case.
        try (Arena arena = Arena.ofConfined()) {
            MemoryView<MemorySegment> nativeSource;
            // A compact source needs only its own elements staged, so the staged view starts at
            // offset 0.
            if (source.isRowMajorContiguous()) {
                long byteCount = shape.size() * type.byteSize();
                Memory<MemorySegment> nativeMemory = MemoryFactory.ofMemorySegment(arena.allocate(byteCount));
                operations.copyToNative(source.memory(), source.byteOffset(), nativeMemory, 0L, byteCount);
                nativeSource = MemoryView.rowMajor(nativeMemory, type, shape);
            } else {
                // A strided source is staged as its whole memory, so the original byteOffset and
                // layout still point at the right bytes in the copy.
                long byteCount = source.memory().byteSize();
                Memory<MemorySegment> nativeMemory = MemoryFactory.ofMemorySegment(arena.allocate(byteCount));
                operations.copyToNative(source.memory(), 0L, nativeMemory, 0L, byteCount);
                nativeSource = MemoryView.of(nativeMemory, source.byteOffset(), type, source.layout());
            }
            MemoryView<MemorySegment> nativeTarget;
            // A compact target is filled in a fresh buffer of exactly its element bytes, then
            // written back once at the target's byteOffset.
            if (target.isRowMajorContiguous()) {
                long byteCount = shape.size() * type.byteSize();
                Memory<MemorySegment> nativeMemory = MemoryFactory.ofMemorySegment(arena.allocate(byteCount));
                nativeTarget = MemoryView.rowMajor(nativeMemory, type, shape);
                copySegmentElements(
                        nativeSource.memory().base(), nativeSource,
                        nativeTarget.memory().base(), nativeTarget,
                        type);
                operations.copyFromNative(nativeMemory, 0L, target.memory(), target.byteOffset(), byteCount);
                return;
            }
            // A strided target is staged whole, with its current contents, so bytes between its
            // elements survive the full write back below.
            long byteCount = target.memory().byteSize();
            Memory<MemorySegment> nativeMemory = MemoryFactory.ofMemorySegment(arena.allocate(byteCount));
            operations.copyToNative(target.memory(), 0L, nativeMemory, 0L, byteCount);
            nativeTarget = MemoryView.of(nativeMemory, target.byteOffset(), type, target.layout());
            copySegmentElements(
                    nativeSource.memory().base(), nativeSource,
                    nativeTarget.memory().base(), nativeTarget,
                    type);
            // The entire staged memory is written back from offset 0, matching how it was copied
            // in.
            operations.copyFromNative(nativeMemory, 0L, target.memory(), 0L, byteCount);
        }
    }

    /** Per-element copy through a domain's direct access. */
    private static <B> void copyElements(
            final MemoryAccess<B> access,
            final MemoryView<B> source,
            final MemoryView<B> target,
            final DataType type) {
        // Each linear index is turned into a byte offset separately for source and target, so the
        // two views may have different strides.
        long size = source.shape().size();
        for (long i = 0; i < size; i++) {
            long srcOffset = Indexing.linearToOffset(source, i);
            long dstOffset = Indexing.linearToOffset(target, i);
            // BOOL and I8 both move one byte. FP16 and BF16 move as shorts, so their bit patterns
            // pass through unchanged.
            if (type == DataType.BOOL) {
                access.writeByte(target.memory(), dstOffset, access.readByte(source.memory(), srcOffset));
            } else if (type == DataType.I8) {
                access.writeByte(target.memory(), dstOffset, access.readByte(source.memory(), srcOffset));
            } else if (type == DataType.I16) {
                access.writeShort(target.memory(), dstOffset, access.readShort(source.memory(), srcOffset));
            } else if (type == DataType.FP16) {
                access.writeShort(target.memory(), dstOffset, access.readShort(source.memory(), srcOffset));
            } else if (type == DataType.BF16) {
                access.writeShort(target.memory(), dstOffset, access.readShort(source.memory(), srcOffset));
            } else if (type == DataType.I32) {
                access.writeInt(target.memory(), dstOffset, access.readInt(source.memory(), srcOffset));
            } else if (type == DataType.I64) {
                access.writeLong(target.memory(), dstOffset, access.readLong(source.memory(), srcOffset));
            } else if (type == DataType.FP32) {
                access.writeFloat(target.memory(), dstOffset, access.readFloat(source.memory(), srcOffset));
            } else if (type == DataType.FP64) {
                access.writeDouble(target.memory(), dstOffset, access.readDouble(source.memory(), srcOffset));
            } else {
                // Any other data type has no width handled here, so the copy fails on the first
                // element. An empty shape never reaches this check.
                throw new IllegalStateException(messages[5] + type);
            }
        }
    }

    /** Per-element copy between memory-segment-backed views. */
    private static void copySegmentElements(
            final MemorySegment srcSeg,
            final MemoryView<?> source,
            final MemorySegment dstSeg,
            final MemoryView<?> target,
            final DataType type) {
        // Same traversal as copyElements, but using segment accessors. The unaligned layouts
        // accept any byte offset the view's layout produces.
        long size = source.shape().size();
        for (long i = 0; i < size; i++) {
            long srcOffset = Indexing.linearToOffset(source, i);
            long dstOffset = Indexing.linearToOffset(target, i);
            if (type == DataType.BOOL) {
                dstSeg.set(ValueLayout.JAVA_BYTE, dstOffset, srcSeg.get(ValueLayout.JAVA_BYTE, srcOffset));
            } else if (type == DataType.I8) {
                dstSeg.set(ValueLayout.JAVA_BYTE, dstOffset, srcSeg.get(ValueLayout.JAVA_BYTE, srcOffset));
            } else if (type == DataType.I16) {
                dstSeg.set(ValueLayout.JAVA_SHORT_UNALIGNED, dstOffset, srcSeg.get(ValueLayout.JAVA_SHORT_UNALIGNED, srcOffset));
            } else if (type == DataType.FP16) {
                dstSeg.set(ValueLayout.JAVA_SHORT_UNALIGNED, dstOffset, srcSeg.get(ValueLayout.JAVA_SHORT_UNALIGNED, srcOffset));
            } else if (type == DataType.BF16) {
                dstSeg.set(ValueLayout.JAVA_SHORT_UNALIGNED, dstOffset, srcSeg.get(ValueLayout.JAVA_SHORT_UNALIGNED, srcOffset));
            } else if (type == DataType.I32) {
                dstSeg.set(ValueLayout.JAVA_INT_UNALIGNED, dstOffset, srcSeg.get(ValueLayout.JAVA_INT_UNALIGNED, srcOffset));
            } else if (type == DataType.I64) {
                dstSeg.set(ValueLayout.JAVA_LONG_UNALIGNED, dstOffset, srcSeg.get(ValueLayout.JAVA_LONG_UNALIGNED, srcOffset));
            } else if (type == DataType.FP32) {
                dstSeg.set(ValueLayout.JAVA_FLOAT_UNALIGNED, dstOffset, srcSeg.get(ValueLayout.JAVA_FLOAT_UNALIGNED, srcOffset));
            } else if (type == DataType.FP64) {
                dstSeg.set(ValueLayout.JAVA_DOUBLE_UNALIGNED, dstOffset, srcSeg.get(ValueLayout.JAVA_DOUBLE_UNALIGNED, srcOffset));
            } else {
                // Reached only for a data type with no handled width, on the first element of a
                // non-empty view.
                throw new IllegalStateException(messages[0] + type);
            }
        }
    }

    /**
     * Text fragments used in the exception messages above, indexed 0 to 6. The array is assigned
     * once by the static initializer.
     */
    private static final String[] messages;

    // Decodes the packed message table.
    static {
        // Seven slots, one for each message index used in this class.
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0017';
        int position = -1;
        outer:
        while (true) {
            int key = 87;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int salt;
                    switch (j % 7) {
                        case 0:
                            salt = 29;
                            break;
                        case 1:
                            salt = 79;
                            break;
                        case 2:
                            salt = 72;
                            break;
                        case 3:
                            salt = 96;
                            break;
                        case 4:
                            salt = 55;
                            break;
                        case 5:
                            salt = 5;
                            break;
                        default:
                            salt = 120;
                            break;
                    }
                    // Each character is XORed with the current key combined with a salt chosen by
                    // its position modulo 7. The key changes between passes, first 87 and then 45.
                    chars[j] = (char) (chars[j] ^ (key ^ salt));
                }
                String message = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = message;
                        // After storing a message, position moves past the chunk. The character
                        // found there gives the next chunk's length, and the table is assigned
                        // once input runs out.
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        messages = decoded;
                        break outer;
                    default:
                        decoded[count++] = message;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        // When the first pass ends, decoding restarts on a new input with a reset
                        // position and chunk length, and the next chunks use the second key.
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0017';
                        position = -1;
                        break;
                }
                key = 45;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }
}
