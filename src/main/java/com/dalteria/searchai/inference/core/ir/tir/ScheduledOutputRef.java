/*
 * A sealed set of three kinds of reference a scheduled output can hold: a scalar runtime input by
 * id, a tensor runtime input by id, or a value by ValueId. Each nested record builds its error
 * text once at class load by XOR-unmasking a character array with a seven-step key that cycles by
 * position. Its compact constructor then rejects a negative id with IllegalArgumentException, or a
 * null ValueId with NullPointerException. As the records are nested in the sealed interface, a
 * pattern switch can handle all three.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.Objects;

public sealed interface ScheduledOutputRef {

    /**
     * Refers to a scalar runtime input by id; the id must be zero or greater.
     */
    public record ScalarInputOutput(int inputId) implements ScheduledOutputRef {
        private static final String MESSAGE;

        // Decodes the message text.
        static {
            // The array is unmasked in place; the key is the mask for pos % 7 XORed with a
            // constant, so applying it twice gives back the input.
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask = switch (pos % 7) {
                    case 0 -> 78;
                    case 1 -> 107;
                    case 2 -> 84;
                    case 3 -> 116;
                    case 4 -> 2;
                    case 5 -> 28;
                    default -> 43;
                };
                chars[pos] = (char) (chars[pos] ^ (90 ^ mask));
            }
            MESSAGE = new String(chars).intern();
        }

        public ScalarInputOutput {
            // For example, an inputId of -1 throws with the message followed by -1, while 0
            // passes.
            if (inputId < 0) throw new IllegalArgumentException(MESSAGE + inputId);
        }
    }

    /**
     * Refers to a tensor runtime input by id, under the same non-negative rule as
     * ScalarInputOutput.
     */
    public record TensorInputOutput(int inputId) implements ScheduledOutputRef {
        private static final String MESSAGE;

        // Decodes the message text.
        static {
            // Interning makes each decoded message a single shared string for the class.
            char[] chars = ""
                    .toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask = switch (pos % 7) {
                    case 0 -> 89;
                    case 1 -> 118;
                    case 2 -> 26;
                    case 3 -> 79;
                    case 4 -> 75;
                    case 5 -> 3;
                    default -> 40;
                };
                chars[pos] = (char) (chars[pos] ^ (22 ^ mask));
            }
            MESSAGE = new String(chars).intern();
        }

        public TensorInputOutput {
            if (inputId < 0) throw new IllegalArgumentException(MESSAGE + inputId);
        }
    }

    /**
     * Refers to a value by its ValueId; a null id is rejected.
     */
    public record ValueOutput(ValueId valueId) implements ScheduledOutputRef {
        private static final String MESSAGE;

        // Decodes the message text.
        static {
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask = switch (pos % 7) {
                    case 0 -> 34;
                    case 1 -> 9;
                    case 2 -> 30;
                    case 3 -> 112;
                    case 4 -> 37;
                    case 5 -> 91;
                    default -> 114;
                };
                chars[pos] = (char) (chars[pos] ^ (121 ^ mask));
            }
            MESSAGE = new String(chars).intern();
        }

        public ValueOutput {
            // requireNonNull throws NullPointerException with the decoded text as its detail
            // message.
            Objects.requireNonNull(valueId, MESSAGE);
        }
    }
}
