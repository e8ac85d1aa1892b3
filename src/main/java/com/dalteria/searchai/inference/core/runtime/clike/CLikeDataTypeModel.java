/*
 * Turns data types and raw constant bits into source text for a C-like language, using two lookup
 * tables fixed at construction. Type names come from one map and unsigned carrier names from the
 * other. A lookup of an unmapped type throws IllegalArgumentException. Literal rendering decodes
 * the raw bits per type, and values that C has no literal for are written as expressions.
 */
package com.dalteria.searchai.inference.core.runtime.clike;

import com.dalteria.searchai.inference.core.DataType;

import java.util.Map;

/**
 * How a C-like dialect spells each data type, the unsigned carrier types of logical right shifts,
 * and literals and float conversions.
 */
public final class CLikeDataTypeModel {
    private final Map<DataType, String> typeNames;
    private final Map<DataType, String> unsignedCarrierTypes;

    public CLikeDataTypeModel(Map<DataType, String> typeNames, Map<DataType, String> unsignedCarrierTypes) {
        // Map.copyOf stops later changes to the caller's maps from leaking in, and it rejects null
        // keys or values.
        this.typeNames = Map.copyOf(typeNames);
        this.unsignedCarrierTypes = Map.copyOf(unsignedCarrierTypes);
    }

    public String renderType(DataType type) {
        String name = typeNames.get(type);
        if (name == null) {
            throw new IllegalArgumentException("no type name for " + type);
        }
        return name;
    }

    /** Unsigned type of the same width, used for logical right shifts. */
    public String renderUnsignedShiftCarrierType(DataType type) {
        String name = unsignedCarrierTypes.get(type);
        if (name == null) {
            throw new IllegalArgumentException("no unsigned carrier for " + type);
        }
        return name;
    }

    public String renderToFloat32(DataType sourceType, String expr) {
        // Wraps the expression in a parenthesised cast to the FP32 type name. If FP32 is named
        // float, x becomes ((float)(x)).
        return "((" + renderType(DataType.FP32) + ")(" + expr + "))";
    }

    public String renderToFloat64(DataType sourceType, String expr) {
        return "((" + renderType(DataType.FP64) + ")(" + expr + "))";
    }

    /** Literal of the value whose raw bits are given. */
    public String renderLiteral(long bits, DataType type) {
        return switch (type) {
            case BOOL -> bits != 0 ? "1" : "0";
            case I8, I16, I32 -> "((" + renderType(type) + ")" + bits + ")";
            // Long.MIN_VALUE has no literal because 9223372036854775808 does not fit a signed
            // 64-bit integer. It is therefore written as -9223372036854775807LL - 1. Other values
            // get the LL suffix, for example 42LL.
            case I64 -> bits == Long.MIN_VALUE ? "((" + renderType(type) + ")(-9223372036854775807LL - 1))" : bits + "LL";
            // FP32 takes the low 32 bits as float bits.
            case FP32 -> floatLiteral(Float.intBitsToFloat((int) bits), "f");
            case FP64 -> floatLiteral(Double.longBitsToDouble(bits), "");
            // Half precision reads the low 16 bits, widens them to a float, and casts the float
            // literal to the half type.
            case FP16 -> "((" + renderType(type) + ")" + floatLiteral(Float.float16ToFloat((short) bits), "f") + ")";
            // bfloat16 bits are the top half of a float, so shifting left by 16 rebuilds it. For
            // example, 0x3F80 becomes 0x3F800000, which is 1.0 and is rendered as a cast of 1.0f.
            case BF16 -> "((" + renderType(type) + ")" + floatLiteral(Float.intBitsToFloat((int) bits << 16), "f") + ")";
        };
    }

    private static String floatLiteral(double value, String suffix) {
        // NaN and the infinities have no C literal, so they are written as divisions by zero such
        // as (1.0f/0.0f).
        if (Double.isNaN(value)) {
            return "(0.0" + suffix + "/0.0" + suffix + ")";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "(1.0" + suffix + "/0.0" + suffix + ")" : "(-1.0" + suffix + "/0.0" + suffix + ")";
        }
        // Float.toString keeps float values short, so 0.1f prints as 0.1 rather than the longer
        // double expansion. The exponent marker is lower-cased, so 1.0E10 becomes 1.0e10 before
        // the suffix is added.
        String text = suffix.isEmpty() ? Double.toString(value) : Float.toString((float) value);
        return text.replace("E", "e") + suffix;
    }
}
