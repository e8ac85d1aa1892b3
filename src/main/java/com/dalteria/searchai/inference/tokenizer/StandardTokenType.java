/*
 * Enum of the GGUF token type codes, each constant holding its stored int id. fromId maps a stored
 * code back to a constant, and isSpecial marks CONTROL and USER_DEFINED as the types matched
 * verbatim.
 */
package com.dalteria.searchai.inference.tokenizer;

/** Token types as stored in GGUF {@code token_type} arrays. */
public enum StandardTokenType implements TokenType {
    UNDEFINED(0), NORMAL(1), UNKNOWN(2), CONTROL(3), USER_DEFINED(4), UNUSED(5), BYTE(6);

    private final int id;

    StandardTokenType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The type for a stored id; unknown ids map to {@link #UNDEFINED}. */
    public static StandardTokenType fromId(int id) {
        // Linear scan over the seven constants; for example 3 gives CONTROL, while 9 falls through
        // to UNDEFINED.
        for (StandardTokenType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNDEFINED;
    }

    /** Whether tokens of this type are matched verbatim before the model runs. */
    public boolean isSpecial() {
        return this == CONTROL || this == USER_DEFINED;
    }
}
