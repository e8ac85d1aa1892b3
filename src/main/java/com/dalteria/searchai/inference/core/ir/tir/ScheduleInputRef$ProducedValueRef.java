package com.dalteria.searchai.inference.core.ir.tir;

import java.util.Objects;

public record ScheduleInputRef$ProducedValueRef(ValueId valueId) implements ScheduleInputRef {
    private static final String MESSAGE;

    // Decodes the message text.
    static {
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

    public ScheduleInputRef$ProducedValueRef {
        Objects.requireNonNull(valueId, MESSAGE);
    }
}
