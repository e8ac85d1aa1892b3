/*
 * Turns IR values into the text used by the printers: data types, result-type suffixes, scalar
 * constants held as raw bits, and tensor types. formatScalarValue reads raw bits in the same
 * layout as the constant nodes carry them. isContiguous gives the flag that formatTensorType uses
 * to decide whether strides are printed.
 */
package com.dalteria.searchai.inference.core.ir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.Locale;

/**
 * Text forms of data types, scalar values and tensor types used by the IR printers.
 */
public final class TextRenderUtils {
    private TextRenderUtils() {
    }

    /** Lower-case type name, e.g. {@code fp32}, {@code i64}, {@code bool}. */
    public static String formatDataType(DataType dataType) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        return dataType.name().toLowerCase(Locale.ROOT);
    }

    /** Suffix naming a result type: {@code " : fp32"}. */
    public static String formatOpTypeSuffix(DataType dataType) {
        return " : " + formatDataType(dataType);
    }

    /** The value stored in {@code rawBits} for {@code dataType}, as text. */
    public static String formatScalarValue(long rawBits, DataType dataType) {
        return switch (dataType) {
            // Any nonzero bit pattern prints as true, so both 1 and -1 give "true".
            case BOOL -> rawBits != 0 ? "true" : "false";
            // The narrowing casts keep only the low bits, so a byte stored sign-extended as -1
            // prints as "-1".
            case I8 -> Byte.toString((byte) rawBits);
            case I16 -> Short.toString((short) rawBits);
            case I32 -> Integer.toString((int) rawBits);
            case I64 -> Long.toString(rawBits);
            case FP16 -> Float.toString(Float.float16ToFloat((short) rawBits));
            // BF16 bits sit in the low 16 bits of rawBits and are moved into the upper half of a
            // float's bits; the lower mantissa bits become zero.
            case BF16 -> Float.toString(Float.intBitsToFloat((int) rawBits << 16));
            case FP32 -> Float.toString(Float.intBitsToFloat((int) rawBits));
            case FP64 -> Double.toString(Double.longBitsToDouble(rawBits));
        };
    }

    /** True when the strides are row-major for the dimensions (size-1 dimensions ignored). */
    public static boolean isContiguous(long[] shape, long[] strides) {
        // Walks from the innermost dimension outward; the stride each dimension should have is the
        // product of the sizes inside it. For shape [2,3] and strides [3,1]: i=1 needs 1 and then
        // expects 3, i=0 needs 3, so the result is true. A rank-0 shape gives true, and strides
        // must be at least as long as shape.
        long expected = 1;
        for (int i = shape.length - 1; i >= 0; i--) {
            // A size-1 dimension is never stepped across, so its stride has no effect and is not
            // checked.
            if (shape[i] == 1) {
                continue;
            }
            if (strides[i] != expected) {
                return false;
            }
            expected *= shape[i];
        }
        return true;
    }

    /** {@code tensor<2x3xfp32>}, with {@code , strides=[..]} when not contiguous. */
    public static String formatTensorType(DataType dataType, long[] shape, long[] strides, boolean contiguous) {
        StringBuilder text = new StringBuilder("tensor<");
        // Every dimension is followed by 'x', so a rank-0 shape prints as tensor<fp32>.
        for (long dim : shape) {
            text.append(dim).append('x');
        }
        text.append(formatDataType(dataType));
        // The contiguous flag comes from the caller and is not recomputed here; strides are
        // printed only when it is false and strides are present.
        if (!contiguous && strides != null) {
            text.append(", strides=").append(java.util.Arrays.toString(strides));
        }
        return text.append('>').toString();
    }
}
