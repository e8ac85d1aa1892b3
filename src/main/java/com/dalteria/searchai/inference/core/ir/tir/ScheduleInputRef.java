/*
 * A closed set of three ways a schedule names an input: a value produced within it, identified by
 * ValueId, or a scalar or tensor runtime input identified by integer id. The records are nested in
 * the sealed interface, so they are its only permitted subtypes, and a pattern switch over a
 * ScheduleInputRef can cover all three. Each record unmasks its own error text once at class load,
 * and its compact constructor rejects a null ValueId or a negative id.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.Objects;

public sealed interface ScheduleInputRef {

    /**
     * Names an input by the ValueId of a value; the id must be non-null.
     */
    public record ProducedValueRef(ValueId valueId) implements ScheduleInputRef {
        private static final String MESSAGE;

        // Decodes the message text.
        static {
            // Each character is XORed with a key cycled over seven positions and combined with a
            // constant, and the resulting text is interned once and shared by every instance.
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask = switch (pos % 7) {
                    case 0 -> 96;
                    case 1 -> 78;
                    case 2 -> 47;
                    case 3 -> 106;
                    case 4 -> 116;
                    case 5 -> 74;
                    default -> 76;
                };
                chars[pos] = (char) (chars[pos] ^ (67 ^ mask));
            }
            MESSAGE = new String(chars).intern();
        }

        public ProducedValueRef {
            // A null valueId throws NullPointerException carrying the decoded message.
            Objects.requireNonNull(valueId, MESSAGE);
        }
    }

    /**
     * Ids 0 and up are accepted, while an id of -3, for example, throws IllegalArgumentException
     * with the message followed by -3.
     */
    public record ScalarInputRef(int inputId) implements ScheduleInputRef {
        private static final String MESSAGE;

        // Decodes the message text.
        static {
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask = switch (pos % 7) {
                    case 0 -> 19;
                    case 1 -> 17;
                    case 2 -> 5;
                    case 3 -> 2;
                    case 4 -> 86;
                    case 5 -> 39;
                    default -> 45;
                };
                chars[pos] = (char) (chars[pos] ^ (23 ^ mask));
            }
            MESSAGE = new String(chars).intern();
        }

        public ScalarInputRef {
            if (inputId < 0) throw new IllegalArgumentException(MESSAGE + inputId);
        }
    }

    /**
     * The same id rule applies as for ScalarInputRef. Record equality includes the class, so a
     * ScalarInputRef and a TensorInputRef with equal ids are not equal.
     */
    public record TensorInputRef(int inputId) implements ScheduleInputRef {
        private static final String MESSAGE;

        // Decodes the message text.
        static {
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask = switch (pos % 7) {
                    case 0 -> 38;
                    case 1 -> 87;
                    case 2 -> 101;
                    case 3 -> 84;
                    case 4 -> 111;
                    case 5 -> 47;
                    default -> 12;
                };
                chars[pos] = (char) (chars[pos] ^ (123 ^ mask));
            }
            MESSAGE = new String(chars).intern();
        }

        public TensorInputRef {
            if (inputId < 0) throw new IllegalArgumentException(MESSAGE + inputId);
        }
    }
}
