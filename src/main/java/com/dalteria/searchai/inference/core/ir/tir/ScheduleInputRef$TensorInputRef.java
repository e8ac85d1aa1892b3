package com.dalteria.searchai.inference.core.ir.tir;

public record ScheduleInputRef$TensorInputRef(int inputId) implements ScheduleInputRef {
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

    public ScheduleInputRef$TensorInputRef {
        if (inputId < 0) throw new IllegalArgumentException(MESSAGE + inputId);
    }
}
