package com.dalteria.searchai.inference.core.ir.tir;

public record ScheduledOutputRef$ScalarInputOutput(int inputId) implements ScheduledOutputRef {
    private static final String MESSAGE;

    // Decodes the message text.
    static {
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

    public ScheduledOutputRef$ScalarInputOutput {
        if (inputId < 0) throw new IllegalArgumentException(MESSAGE + inputId);
    }
}
