/*
 * Static guards that throw standard exceptions for byte ranges outside a memory, writes to
 * read-only memory, and values off an alignment.
 */
package com.dalteria.searchai.inference.core.memory;

/**
 * Argument checks shared by the memory access and copy implementations.
 */
public final class MemoryAccessChecks {
    private MemoryAccessChecks() {
    }

    /** Fails unless {@code [byteOffset, byteOffset + byteSize)} lies within the memory. */
    public static void checkBounds(Memory<?> memory, long byteOffset, long byteSize) {
        // byteOffset is compared with the size minus byteSize, which avoids overflow in byteOffset
        // + byteSize. With 16 bytes, offset 12 and size 4 pass, while offset 13 fails because 13 >
        // 12. Negative offsets or sizes fail first.
        if (byteOffset < 0 || byteSize < 0 || byteOffset > memory.byteSize() - byteSize) {
            throw new IndexOutOfBoundsException("range [" + byteOffset + ", " + byteOffset + " + " + byteSize
                    + ") outside memory of " + memory.byteSize() + " bytes");
        }
    }

    public static void checkWriteable(Memory<?> memory) {
        if (memory.isReadOnly()) {
            throw new IllegalStateException("memory is read-only");
        }
    }

    /** Fails unless {@code value} is a multiple of {@code alignment}. */
    public static void checkAlignedValue(long value, long alignment) {
        // alignment must be non-zero, or % throws ArithmeticException. Negative values also work,
        // since -8 % 4 is 0.
        if (value % alignment != 0) {
            throw new IllegalArgumentException(value + " is not a multiple of " + alignment);
        }
    }
}
