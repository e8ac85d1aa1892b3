package com.dalteria.searchai.inference.core.ir.tir;

public record ScheduledOutputRef$TensorInputOutput(int inputId) implements ScheduledOutputRef {
    private static final String MESSAGE;

    // Decodes the message text.
    static {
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

    public ScheduledOutputRef$TensorInputOutput {
        if (inputId < 0) throw new IllegalArgumentException(MESSAGE + inputId);
    }
}
