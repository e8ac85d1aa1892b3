package com.dalteria.searchai.inference.core.ir.tir;

public record ScheduleInputRef$ScalarInputRef(int inputId) implements ScheduleInputRef {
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

    public ScheduleInputRef$ScalarInputRef {
        if (inputId < 0) throw new IllegalArgumentException(MESSAGE + inputId);
    }
}
