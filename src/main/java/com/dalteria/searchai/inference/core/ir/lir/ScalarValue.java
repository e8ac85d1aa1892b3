/*
 * A typed scalar held as a long. It converts in both directions, between Java double or long
 * values and the raw bits of the type. ofDouble and ofLong each handle their own kinds of type and
 * hand the others to each other, so either one accepts any DataType. asDouble reads back with the
 * same layouts that formatScalarValue uses.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * A scalar of a given type held as raw bits (floats as their IEEE bits, integers sign-extended).
 */
public record ScalarValue(DataType dataType, long rawBits) {

    public static ScalarValue ofDouble(DataType dataType, double value) {
        return switch (dataType) {
            case FP32 -> new ScalarValue(dataType, Float.floatToRawIntBits((float) value));
            case FP64 -> new ScalarValue(dataType, Double.doubleToRawLongBits(value));
            case FP16 -> new ScalarValue(dataType, Float.floatToFloat16((float) value));
            // Keeps the top 16 bits of the float's bits, which truncates rather than rounds:
            // 1.00390625f becomes bits 0x3F80, the same as 1.0.
            case BF16 -> new ScalarValue(dataType, Float.floatToRawIntBits((float) value) >>> 16);
            // A NaN compares unequal to 0 and so becomes true.
            case BOOL -> new ScalarValue(dataType, value != 0 ? 1 : 0);
            // The cast to long truncates toward zero before ofLong narrows: I8 with 300.7 gives
            // 300, then (byte) 300 gives 44.
            default -> ofLong(dataType, (long) value);
        };
    }

    public static ScalarValue ofLong(DataType dataType, long value) {
        return switch (dataType) {
            case BOOL -> new ScalarValue(dataType, value != 0 ? 1 : 0);
            // Each narrowing cast is widened back to long with sign extension, so -1 as I8 is held
            // as all ones.
            case I8 -> new ScalarValue(dataType, (byte) value);
            case I16 -> new ScalarValue(dataType, (short) value);
            case I32 -> new ScalarValue(dataType, (int) value);
            case I64 -> new ScalarValue(dataType, value);
            // Floating types pass through the long as a double; the two methods do not loop,
            // because each switch handles every type the other defers.
            default -> ofDouble(dataType, value);
        };
    }

    public double asDouble() {
        return switch (dataType) {
            case FP32 -> Float.intBitsToFloat((int) rawBits);
            case FP64 -> Double.longBitsToDouble(rawBits);
            case FP16 -> Float.float16ToFloat((short) rawBits);
            case BF16 -> Float.intBitsToFloat((int) rawBits << 16);
            // Integer and BOOL values return their bits as a number; an I64 above 2^53 in
            // magnitude loses precision in the double.
            default -> rawBits;
        };
    }
}
