/*
 * Folds unary, binary and cast operations on scalar constants into new ScalarConstant values, or
 * returns null when an operation cannot be folded. Each value is kept as raw long bits that are
 * read according to its DataType: FP32 as float bits in the low 32 bits, FP64 as double bits, I32
 * as the low 32 bits, I64 as the whole long. Each public method decodes the bits and hands them to
 * a private helper for that type. The helper returns null for operators it does not handle.
 * Otherwise the public method re-encodes the result and broadcasts it over the input's shape.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

public final class IRConstantFolder {

    private IRConstantFolder() {
    }

    /**
     * Only one type branch can match, because dt holds a single value. If dt is not FP32, FP64,
     * I32 or I64, or the helper returns null, control reaches the final null.
     */
    public static ScalarConstant foldUnary(UnaryOperator op, ScalarConstant input) {
        DataType dt = input.dataType();
        Shape shape = input.shape();

        if (dt == DataType.FP32) {
            // The cast to int keeps only the low 32 bits, where the float's bit pattern is stored.
            // The float result is encoded back with floatToIntBits, and the int is sign-extended
            // into the long that broadcast receives.
            Float f = applyUnaryFloat(op, Float.intBitsToFloat((int) input.rawBits()));
            if (f != null) return ScalarConstant.broadcast(Float.floatToIntBits(f), dt, shape);
        }
        if (dt == DataType.FP64) {
            Double d = applyUnaryDouble(op, Double.longBitsToDouble(input.rawBits()));
            if (d != null) return ScalarConstant.broadcast(Double.doubleToLongBits(d), dt, shape);
        }
        if (dt == DataType.I32) {
            Integer i = applyUnaryInt(op, (int) input.rawBits());
            if (i != null) return ScalarConstant.broadcast(i, dt, shape);
        }
        if (dt == DataType.I64) {
            Long l = applyUnaryLong(op, input.rawBits());
            if (l != null) return ScalarConstant.broadcast(l, dt, shape);
        }
        return null;
    }

    /**
     * The result takes its type and shape from the left operand, and the right operand's shape is
     * never consulted.
     */
    public static ScalarConstant foldBinary(BinaryOperator op, ScalarConstant left, ScalarConstant right) {
        DataType dt = left.dataType();
        Shape shape = left.shape();
        // Operands of different types are not promoted, so for example FP32 with FP64 returns
        // null.
        if (left.dataType() != right.dataType()) return null;

        if (dt == DataType.FP32) {
            Float f = applyBinaryFloat(op,
                    Float.intBitsToFloat((int) left.rawBits()),
                    Float.intBitsToFloat((int) right.rawBits()));
            if (f != null) return ScalarConstant.broadcast(Float.floatToIntBits(f), dt, shape);
        }
        if (dt == DataType.FP64) {
            Double d = applyBinaryDouble(op,
                    Double.longBitsToDouble(left.rawBits()),
                    Double.longBitsToDouble(right.rawBits()));
            if (d != null) return ScalarConstant.broadcast(Double.doubleToLongBits(d), dt, shape);
        }
        if (dt == DataType.I32) {
            Integer i = applyBinaryInt(op, (int) left.rawBits(), (int) right.rawBits());
            if (i != null) return ScalarConstant.broadcast(i, dt, shape);
        }
        if (dt == DataType.I64) {
            Long l = applyBinaryLong(op, left.rawBits(), right.rawBits());
            if (l != null) return ScalarConstant.broadcast(l, dt, shape);
        }
        return null;
    }

    public static ScalarConstant foldCast(ScalarConstant input, DataType targetType) {
        // When no conversion is needed, the same instance is returned rather than a copy.
        if (input.dataType() == targetType) return input;
        DataType srcType = input.dataType();
        Shape shape = input.shape();

        double doubleVal;
        long longVal;
        if (srcType == DataType.FP32) {
            doubleVal = Float.intBitsToFloat((int) input.rawBits());
            // Java's float-to-long conversion truncates toward zero, so -2.7 becomes -2. NaN
            // becomes 0, and values out of range saturate at Long.MIN_VALUE or Long.MAX_VALUE.
            longVal = (long) doubleVal;
        } else if (srcType == DataType.FP64) {
            doubleVal = Double.longBitsToDouble(input.rawBits());
            longVal = (long) doubleVal;
        } else if (srcType == DataType.I32) {
            // The integer sources here and below are sign-extended from their own width, so an I8
            // whose low byte is 0xFF reads as -1.
            longVal = (int) input.rawBits();
            doubleVal = longVal;
        } else if (srcType == DataType.I64) {
            longVal = input.rawBits();
            doubleVal = longVal;
        } else if (srcType == DataType.I8) {
            longVal = (byte) input.rawBits();
            doubleVal = longVal;
        } else if (srcType == DataType.I16) {
            longVal = (short) input.rawBits();
            doubleVal = longVal;
        } else {
            return null;
        }

        if (targetType == DataType.FP32) {
            // Narrowing to float rounds to the nearest float, so integers above 2^24 can change:
            // 16777217 becomes 16777216.
            long bits = Float.floatToIntBits((float) doubleVal);
            return ScalarConstant.broadcast(bits, targetType, shape);
        }
        if (targetType == DataType.FP64) {
            long bits = Double.doubleToLongBits(doubleVal);
            return ScalarConstant.broadcast(bits, targetType, shape);
        }
        if (targetType == DataType.I32) {
            // Only the low 32 bits are kept. For example, FP64 5e9 gives longVal 5000000000, which
            // becomes 705032704.
            long bits = (int) longVal;
            return ScalarConstant.broadcast(bits, targetType, shape);
        }
        if (targetType == DataType.I64) {
            return ScalarConstant.broadcast(longVal, targetType, shape);
        }
        if (targetType == DataType.I8) {
            // The cast to byte wraps and sign-extends, so 200 is stored as -56. I16 below works
            // the same way with 16 bits.
            long bits = (byte) longVal;
            return ScalarConstant.broadcast(bits, targetType, shape);
        }
        if (targetType == DataType.I16) {
            long bits = (short) longVal;
            return ScalarConstant.broadcast(bits, targetType, shape);
        }
        return null;
    }

    /**
     * The transcendental operations run in double through Math and are narrowed to float. NEGATE,
     * ABS and RECIPROCAL stay in float. The null default makes foldUnary return null.
     */
    private static Float applyUnaryFloat(UnaryOperator op, float v) {
        return switch (op) {
            case NEGATE -> -v;
            case ABS -> Math.abs(v);
            case EXP -> (float) Math.exp(v);
            case LOG -> (float) Math.log(v);
            case SQRT -> (float) Math.sqrt(v);
            case SIN -> (float) Math.sin(v);
            case COS -> (float) Math.cos(v);
            case TAN -> (float) Math.tan(v);
            case TANH -> (float) Math.tanh(v);
            // A zero input gives Infinity, and LOG of a negative value gives NaN; both are folded
            // like any other result.
            case RECIPROCAL -> 1.0f / v;
            default -> null;
        };
    }

    private static Float applyBinaryFloat(BinaryOperator op, float a, float b) {
        return switch (op) {
            case ADD -> a + b;
            case SUBTRACT -> a - b;
            case MULTIPLY -> a * b;
            // A zero divisor is not rejected here, so the result becomes Infinity or NaN, unlike
            // the integer helpers.
            case DIVIDE -> a / b;
            case MAX -> Math.max(a, b);
            case MIN -> Math.min(a, b);
            case POW -> (float) Math.pow(a, b);
            default -> null;
        };
    }

    private static Double applyUnaryDouble(UnaryOperator op, double v) {
        return switch (op) {
            case NEGATE -> -v;
            case ABS -> Math.abs(v);
            case EXP -> Math.exp(v);
            case LOG -> Math.log(v);
            case SQRT -> Math.sqrt(v);
            case SIN -> Math.sin(v);
            case COS -> Math.cos(v);
            case TAN -> Math.tan(v);
            case TANH -> Math.tanh(v);
            case RECIPROCAL -> 1.0 / v;
            default -> null;
        };
    }

    private static Double applyBinaryDouble(BinaryOperator op, double a, double b) {
        return switch (op) {
            case ADD -> a + b;
            case SUBTRACT -> a - b;
            case MULTIPLY -> a * b;
            case DIVIDE -> a / b;
            case MAX -> Math.max(a, b);
            case MIN -> Math.min(a, b);
            case POW -> Math.pow(a, b);
            default -> null;
        };
    }

    /**
     * Integer types support only these three operators. NEGATE and ABS of Integer.MIN_VALUE both
     * wrap back to MIN_VALUE.
     */
    private static Integer applyUnaryInt(UnaryOperator op, int v) {
        return switch (op) {
            case NEGATE -> -v;
            case ABS -> Math.abs(v);
            case BITWISE_NOT -> ~v;
            default -> null;
        };
    }

    private static Integer applyBinaryInt(BinaryOperator op, int a, int b) {
        return switch (op) {
            case ADD -> a + b;
            case SUBTRACT -> a - b;
            case MULTIPLY -> a * b;
            // A zero divisor yields null, so the division is left unfolded instead of throwing
            // ArithmeticException. MIN_VALUE / -1 wraps to MIN_VALUE.
            case DIVIDE -> b == 0 ? null : a / b;
            case MAX -> Math.max(a, b);
            case MIN -> Math.min(a, b);
            case BITWISE_AND -> a & b;
            case BITWISE_OR -> a | b;
            case BITWISE_XOR -> a ^ b;
            // The mask matches Java's own int shift rule, so a shift count of 33 acts as 1.
            case SHIFT_LEFT -> a << (b & 0x1F);
            case SHIFT_RIGHT -> a >> (b & 0x1F);
            case SHIFT_RIGHT_UNSIGNED -> a >>> (b & 0x1F);
            default -> null;
        };
    }

    private static Long applyUnaryLong(UnaryOperator op, long v) {
        return switch (op) {
            case NEGATE -> -v;
            case ABS -> Math.abs(v);
            case BITWISE_NOT -> ~v;
            default -> null;
        };
    }

    private static Long applyBinaryLong(BinaryOperator op, long a, long b) {
        return switch (op) {
            case ADD -> a + b;
            case SUBTRACT -> a - b;
            case MULTIPLY -> a * b;
            // As in the int version, a zero divisor leaves the division unfolded.
            case DIVIDE -> b == 0 ? null : a / b;
            case MAX -> Math.max(a, b);
            case MIN -> Math.min(a, b);
            case BITWISE_AND -> a & b;
            case BITWISE_OR -> a | b;
            case BITWISE_XOR -> a ^ b;
            // Six bits are kept for long shifts, so a shift count of 65 acts as 1.
            case SHIFT_LEFT -> a << (b & 0x3F);
            case SHIFT_RIGHT -> a >> (b & 0x3F);
            case SHIFT_RIGHT_UNSIGNED -> a >>> (b & 0x3F);
            default -> null;
        };
    }
}
