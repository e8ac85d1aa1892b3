/*
 * Lists the tensor element types with their width in bytes and whether each is floating point or
 * integral. It also computes buffer sizes from element counts.
 */
package com.dalteria.searchai.inference.core;

/**
 * Element types a tensor can hold, with their storage width in bytes.
 */
public enum DataType {
    /**
     * The constructor arguments are byte width, floating point and integral; BOOL counts as
     * integral.
     */
    BOOL(1, false, true),
    I8(1, false, true),
    I16(2, false, true),
    I32(4, false, true),
    I64(8, false, true),
    FP16(2, true, false),
    BF16(2, true, false),
    FP32(4, true, false),
    FP64(8, true, false);

    private final int byteSize;
    private final boolean floatingPoint;
    private final boolean integral;

    DataType(int byteSize, boolean floatingPoint, boolean integral) {
        this.byteSize = byteSize;
        this.floatingPoint = floatingPoint;
        this.integral = integral;
    }

    /** Bytes per element. */
    public long byteSize() {
        return byteSize;
    }

    /** Bytes needed for {@code count} elements. */
    public long byteSizeFor(long count) {
        // Negative counts are rejected, and zero gives zero bytes.
        if (count < 0) {
            throw new IllegalArgumentException("negative element count: " + count);
        }
        // multiplyExact throws ArithmeticException on long overflow instead of wrapping; for
        // example, 1000 FP16 elements need 2000 bytes.
        return Math.multiplyExact(count, (long) byteSize);
    }

    public boolean isFloatingPoint() {
        return floatingPoint;
    }

    /** True for the integer types and {@link #BOOL}. */
    public boolean isIntegral() {
        return integral;
    }
}
