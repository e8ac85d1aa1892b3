package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.TypeRules;

/**
 * Shared dtype validation helpers.
 *
 * <p>These guards centralise the individual pre-conditions that ops check before calling
 * {@link TypeRules#promote} or inspecting a dtype.</p>
 */
final class DataTypeChecks {

    private static final String[] MESSAGES;

    static {
        String[] decoded = new String[15];
        int next = decodeInto(decoded, 0, "", '0', 75);
        decodeInto(decoded, next, "", '"', 66);
        MESSAGES = decoded;
    }

    /**
     * Decodes the length-prefixed, XOR-masked chunks of {@code blob} into {@code out},
     * starting at {@code index}, and returns the next free index.
     */
    private static int decodeInto(String[] out, int index, String blob, int chunkLength, int key) {
        int pos = 0;
        while (true) {
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= blob.length()) {
                return index;
            }
            chunkLength = blob.charAt(pos++);
        }
    }

    private static int mask(int position) {
        switch (position) {
            case 0:
                return 118;
            case 1:
                return 108;
            case 2:
                return 45;
            case 3:
                return 63;
            case 4:
                return 3;
            case 5:
                return 83;
            default:
                return 18;
        }
    }

    /**
     * Delegates to {@link TypeRules#promote}, wrapping any {@link IllegalArgumentException}
     * with a message that includes both operand types.
     */
    static DataType promoteOrThrow(DataType lhs, DataType rhs, String opName) {
        try {
            return TypeRules.promote(lhs, rhs);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[12] + lhs + MESSAGES[6] + rhs, e);
        }
    }

    /**
     * Comparison companion to {@link #promoteOrThrow}, delegating to
     * {@link TypeRules#promoteForComparison}.
     */
    static DataType promoteForComparisonOrThrow(DataType lhs, DataType rhs, String opName) {
        try {
            return TypeRules.promoteForComparison(lhs, rhs);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[7] + lhs + MESSAGES[9] + rhs, e);
        }
    }

    /**
     * Requires both operands to have identical dtypes and integer dtypes.
     */
    static void requireSameType(DataType lhs, DataType rhs, String opName) {
        if (lhs != rhs) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[0] + lhs + MESSAGES[9] + rhs);
        }
        requireIntegral(lhs, opName);
    }

    /**
     * Requires both {@code lhsdtype} and {@code rhsdtype} to be integral, non-bool dtypes.
     */
    static void requireIntegralOrBoolPair(DataType lhsdtype, DataType rhsdtype, String opName) {
        requireIntegral(lhsdtype, opName);
        if (!rhsdtype.isIntegral() || rhsdtype == DataType.BOOL) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[5] + rhsdtype);
        }
    }

    /**
     * Requires both operands to be bool.
     */
    static void requireBoolPair(DataType a, DataType b, String opName) {
        if (a != DataType.BOOL || b != DataType.BOOL) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[14] + a + MESSAGES[9] + b);
        }
    }

    /**
     * Requires {@code dtype} to be integral and not bool.
     */
    static void requireIntegral(DataType dtype, String opName) {
        if (!dtype.isIntegral() || dtype == DataType.BOOL) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[13] + dtype);
        }
    }

    /**
     * Requires {@code dtype} to be a floating-point type.
     */
    static void requireFloatingPoint(DataType dtype, String opName) {
        if (!dtype.isFloatingPoint()) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[4] + dtype);
        }
    }

    /**
     * Requires {@code dtype} to be a non-bool integral or floating-point type.
     */
    static void requireNumeric(DataType dtype, String opName) {
        if (dtype == DataType.BOOL || (!dtype.isIntegral() && !dtype.isFloatingPoint())) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[1] + dtype);
        }
    }

    /**
     * Requires {@code dtype} to be bool.
     */
    static void requireBool(DataType dtype, String opName) {
        if (dtype != DataType.BOOL) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[2] + dtype);
        }
    }

    /**
     * Resolves the output dtype for an elementwise op whose result takes {@code rhs}'s dtype.
     *
     * <ul>
     *   <li>If {@code rhs} is null — single-operand op; result matches {@code lhs}.</li>
     *   <li>{@code rhs} must be a non-bool integral or floating-point dtype.</li>
     *   <li>If {@code lhs} is bool — result is {@code rhs}.</li>
     *   <li>Otherwise the promoted dtype of both operands must equal {@code rhs}.</li>
     * </ul>
     */
    static DataType resolveResultType(DataType lhs, DataType rhs, String opName) {
        if (rhs == null) {
            return lhs;
        }
        if (rhs == DataType.BOOL || (!rhs.isIntegral() && !rhs.isFloatingPoint())) {
            throw new IllegalArgumentException(
                    opName + MESSAGES[10] + rhs);
        }
        if (lhs == DataType.BOOL) {
            return rhs;
        }
        DataType result = promoteOrThrow(lhs, rhs, opName + MESSAGES[3]);
        if (result == rhs) {
            return rhs;
        }
        throw new IllegalArgumentException(
                opName + MESSAGES[8] + rhs + MESSAGES[11] + lhs);
    }
}
