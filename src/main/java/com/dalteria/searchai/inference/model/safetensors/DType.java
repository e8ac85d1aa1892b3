/*
 * Lists the element types a safetensors tensor may have, each with its fixed size in bytes, and
 * computes a tensor's total byte size from its shape. It reports a negative dimension or a size
 * that overflows a long as a format error instead of returning a wrong size.
 */
package com.dalteria.searchai.inference.model.safetensors;

/** Element types of the safetensors format, with their size in bytes. */
public enum DType {
    BOOL(1), U8(1), I8(1), F8_E5M2(1), F8_E4M3(1), I16(2), U16(2), F16(2), BF16(2),
    I32(4), U32(4), F32(4), F64(8), I64(8), U64(8);

    private final int byteSize;

    DType(int byteSize) {
        this.byteSize = byteSize;
    }

    /** Size in bytes of one element. */
    public int byteSize() {
        return byteSize;
    }

    /** Size in bytes of a tensor of this type with the given shape; fails on negative dimensions or overflow. */
    public long byteSizeForShape(long[] shape) {
        // Starts from the element size, so an empty shape (a scalar) is one element, any zero
        // dimension gives 0, and F16 with shape [2, 3] gives 2 × 2 × 3 = 12.
        long size = byteSize;
        for (long dim : shape) {
            if (dim < 0) {
                throw new SafetensorsFormatException("Negative dimension in shape: " + dim);
            }
            try {
                // Turns the ArithmeticException from Math.multiplyExact into a format error so
                // callers handle a single exception type.
                size = Math.multiplyExact(size, dim);
            } catch (ArithmeticException e) {
                throw new SafetensorsFormatException("Tensor byte size overflows a long");
            }
        }
        return size;
    }
}
