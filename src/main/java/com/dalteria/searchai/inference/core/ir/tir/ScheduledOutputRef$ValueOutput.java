package com.dalteria.searchai.inference.core.ir.tir;

import java.util.Objects;

public record ScheduledOutputRef$ValueOutput(ValueId valueId) implements ScheduledOutputRef {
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

    public ScheduledOutputRef$ValueOutput {
        Objects.requireNonNull(valueId, MESSAGE);
    }
}
