package com.dalteria.searchai.inference.core.runtime.clike;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Shared scalar expression helpers for C-like source backends.
 */
public final class CLikeScalarSupport {
    private static final String[] codeFragments;

    // Decodes the code fragments used by the expression helpers.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0003';
        int offset = -1;
        outer:
        while (true) {
            int key = 40;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                codeFragments = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\t';
                                offset = -1;
                                break;
                        }
                        key = 86;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 45;
                            break;
                        case 1:
                            mask = 37;
                            break;
                        case 2:
                            mask = 95;
                            break;
                        case 3:
                            mask = 41;
                            break;
                        case 4:
                            mask = 28;
                            break;
                        case 5:
                            mask = 88;
                            break;
                        default:
                            mask = 49;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    pos++;
                }
            }
        }
    }

    private CLikeScalarSupport() {}

    public static String ternaryExpr(String conditionExpr, DataType conditionType, String trueExpr, String falseExpr) {
        String condition = conditionType == DataType.BOOL
                ? conditionExpr
                : conditionExpr + codeFragments[3];
        return condition + codeFragments[5] + trueExpr + codeFragments[0] + falseExpr + "";
    }

    public static String comparisonExpr(
            String op,
            String leftExpr,
            DataType leftType,
            String rightExpr,
            DataType rightType,
            DataType resultType,
            CastFn castFn,
            ToFloatFn toFloatFn
    ) {
        if (leftType == DataType.FP16 || leftType == DataType.BF16) {
            leftExpr = toFloatFn.toFloat(leftType, leftExpr);
            leftType = DataType.FP32;
        }
        if (rightType == DataType.FP16 || rightType == DataType.BF16) {
            rightExpr = toFloatFn.toFloat(rightType, rightExpr);
            rightType = DataType.FP32;
        }
        // Only a BOOL operand compared against a non-BOOL one gets cast to the other side's type.
        if (leftType == DataType.BOOL && rightType != DataType.BOOL) {
            leftExpr = castFn.cast(leftType, rightType, leftExpr);
        } else if (leftType != DataType.BOOL && rightType == DataType.BOOL) {
            rightExpr = castFn.cast(rightType, leftType, rightExpr);
        }
        String expr = leftExpr + " " + op + " " + rightExpr;
        return resultType == DataType.BOOL ? expr : expr + codeFragments[4];
    }

    public static String boolStoreValue(String valueExpr, DataType valueType) {
        return valueType == DataType.BOOL ? valueExpr + codeFragments[1] : valueExpr + codeFragments[2];
    }

    @FunctionalInterface
    public interface CastFn {
        String cast(DataType srcType, DataType dstType, String expr);
    }

    @FunctionalInterface
    public interface ToFloatFn {
        String toFloat(DataType srcType, String expr);
    }
}
