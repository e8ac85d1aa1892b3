/*
 * Checks whether a TIR graph can be lowered by running the full TIR-to-LIR lowering on it and
 * discarding the result. A RuntimeException from lowering is rethrown as
 * UnsupportedOperationException, and the caller's context string is included in the message.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.ir.TIRToLIRLowerer;

public final class LoweringSupportChecker {
    private static final String[] errorMessages;
    /**
     * Each checker owns one lowerer and reuses it for every verifyOrThrow call.
     */
    private final TIRToLIRLowerer lowerer = new TIRToLIRLowerer();

    // Decodes the message table: length-prefixed chunks, each XOR-ed with a rotating key.
    static {
        String[] strings = new String[2];
        int next = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = 29;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 119;
                        break;
                    case 1:
                        key = 114;
                        break;
                    case 2:
                        key = 46;
                        break;
                    case 3:
                        key = 32;
                        break;
                    case 4:
                        key = 51;
                        break;
                    case 5:
                        key = 91;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (78 ^ key));
            }
            strings[next++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            break;
        }

        errorMessages = strings;
    }

    /**
     * The method returns normally when lowering succeeds. Errors are not caught and pass through
     * unchanged.
     */
    public void verifyOrThrow(TIRGraph graph, String context) {
        try {
            this.lowerer.lower(graph);
        } catch (RuntimeException e) {
            String message = e.getMessage();
            // The original exception is kept as the cause. A null message is concatenated as the
            // text "null".
            throw new UnsupportedOperationException(errorMessages[0] + context + errorMessages[1] + message, e);
        }
    }
}
