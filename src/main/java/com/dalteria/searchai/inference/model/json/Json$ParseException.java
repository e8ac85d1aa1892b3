package com.dalteria.searchai.inference.model.json;

/**
 * Parse failure with location information.
 */
public final class Json$ParseException extends RuntimeException {
    private static final String[] messages;
    private static final long serialVersionUID = 1L;
    private final int position;
    private final int line;
    private final int column;

    static {
        String[] decoded = new String[3];
        int decodedIndex = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\t';
        int offset = -1;

        // Decodes the packed, length-prefixed message parts.
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int key = 97;
            int index = 0;

            while (chars.length > index) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 93;
                        break;
                    default:
                        mask = 48;
                }

                chars[index] = (char) (chars[index] ^ (key ^ mask));
                ++index;
            }

            decoded[decodedIndex++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }

        messages = decoded;
    }

    /**
     * Creates a parse exception with a message only.
     */
    public Json$ParseException(String message) {
        super(message);
        this.line = this.position = -1;
        this.column = -1;
    }

    /**
     * Creates a parse exception with a message and cause.
     */
    public Json$ParseException(String message, Throwable cause) {
        super(message, cause);
        this.line = this.position = -1;
        this.column = -1;
    }

    Json$ParseException(String message, int position, int line, int column, CharSequence source, Throwable cause) {
        super(buildMessage(message, line, column, source, position), cause);
        this.position = position;
        this.line = line;
        this.column = column;
    }

    /**
     * Character offset where the parser failed.
     */
    public int getPosition() {
        return this.position;
    }

    /**
     * Line number where the parser failed.
     */
    public int getLine() {
        return this.line;
    }

    /**
     * Column number where the parser failed.
     */
    public int getColumn() {
        return this.column;
    }

    /**
     * Builds the human-readable exception message including line, column, and a small source excerpt.
     */
    private static String buildMessage(String message, int line, int column, CharSequence source, int position) {
        String header = messages[2] + line + messages[0] + column + messages[1] + message;
        if (source == null || position < 0) {
            return header;
        }

        int lineStart = position;
        while (lineStart > 0) {
            char previous = source.charAt(lineStart - 1);
            if (previous == '\n' || previous == '\r') {
                break;
            }
            lineStart--;
        }

        int lineEnd = position;
        while (lineEnd < source.length()) {
            char current = source.charAt(lineEnd);
            if (current == '\n' || current == '\r') {
                break;
            }
            lineEnd++;
        }

        String excerpt = source.subSequence(lineStart, lineEnd).toString();
        return header + "\n" + excerpt + "\n" + " ".repeat(Math.max(0, Math.min(position - lineStart, excerpt.length()))) + "";
    }
}
