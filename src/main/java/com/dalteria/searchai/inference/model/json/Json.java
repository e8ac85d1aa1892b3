/*
 * Reads and writes JSON text. A parser instance holds a read cursor into the source and moves it
 * forward by recursive descent: readValue picks a reader from the current character, and objects
 * and arrays call back into readValue with a depth one greater, which checkDepth limits. Every
 * failure goes through error(), which turns the cursor into a line and column and builds a
 * ParseException carrying an excerpt of the failing line. Writing is separate and stateless: write
 * recurses over maps, collections and arrays into one StringBuilder, adding two-space indentation
 * when pretty output is asked for. ParseOptions is immutable and fixes number types, the depth
 * limit and duplicate-key handling for one parse.
 */
package com.dalteria.searchai.inference.model.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small strict JSON reader and writer: objects become {@link LinkedHashMap}s, arrays {@link ArrayList}s,
 * integers {@link Long} (or {@link BigInteger}), decimals {@link BigDecimal} (or {@link Double}), and an explicit
 * null {@link Null#INSTANCE}.
 */
public final class Json {

    /**
     * Source text; it is never changed, and only pos moves.
     */
    private final CharSequence src;
    private final ParseOptions options;
    /**
     * Index of the next unread character; each reader leaves it just past what it consumed.
     */
    private int pos;

    private Json(CharSequence src, ParseOptions options) {
        this.src = src;
        this.options = options;
    }

    /** Parses a JSON document with the default options. */
    public static Object parse(CharSequence text) {
        return parse(text, ParseOptions.defaults());
    }

    /** Parses a JSON document with the given options. */
    public static Object parse(CharSequence text, ParseOptions options) {
        Json parser = new Json(text, options);
        // Leading and trailing whitespace is allowed around the single top-level value, but
        // anything else after it is rejected.
        parser.skipWhitespace();
        Object value = parser.readValue(0);
        parser.skipWhitespace();
        // A second value after the first, as in "1 2", ends up here rather than being ignored.
        if (parser.pos < text.length()) {
            throw parser.error("Unexpected trailing content");
        }
        return value;
    }

    /** Parses a JSON document whose top level must be an object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseMap(CharSequence text) {
        Object value = parse(text);
        if (!(value instanceof Map)) {
            // Built without a location, so its position, line and column are -1.
            throw new ParseException("Expected a JSON object at top level");
        }
        return (Map<String, Object>) value;
    }

    /** Serialises maps, collections, arrays, strings, numbers, booleans and nulls to JSON text. */
    public static String stringify(Object value, boolean pretty) {
        StringBuilder out = new StringBuilder();
        // Starts at indent 0; nested containers indent one level (two spaces) deeper when pretty
        // is true.
        write(out, value, pretty, 0);
        return out.toString();
    }

    private Object readValue(int depth) {
        // An empty or whitespace-only document fails here.
        if (pos >= src.length()) {
            throw error("Unexpected end of input");
        }
        char c = src.charAt(pos);
        // The first character alone chooses the reader; the literal readers then check the whole
        // word, so "tru" or "nul" fails in expectWord.
        switch (c) {
            case '{':
                // The depth grows only when entering a container, so a top-level object is depth 1
                // and a scalar never reaches checkDepth; with the default limit of 1000, 1000
                // nested brackets parse and 1001 fail.
                return readObject(depth + 1);
            case '[':
                return readArray(depth + 1);
            case '"':
                return readString();
            case 't':
                expectWord("true");
                return Boolean.TRUE;
            case 'f':
                expectWord("false");
                return Boolean.FALSE;
            case 'n':
                expectWord("null");
                // JSON null becomes the shared marker rather than Java null, so no map or list
                // value produced by the parser is ever null.
                return Null.INSTANCE;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("Unexpected character '" + c + "'");
        }
    }

    private Map<String, Object> readObject(int depth) {
        // Checked before anything is consumed, so the error points at the opening brace.
        checkDepth(depth);
        pos++;
        Map<String, Object> map = new LinkedHashMap<>();
        skipWhitespace();
        // peek returns 0 at the end of input, so an unclosed "{" falls through to the key check
        // and fails with "Expected a string key".
        if (peek() == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            // This also rejects a trailing comma, since after "," the next non-space character
            // must open a key.
            if (peek() != '"') {
                throw error("Expected a string key");
            }
            // Saved so that a duplicate-key error can point at the key rather than at the end of
            // its value.
            int keyPos = pos;
            String key = readString();
            skipWhitespace();
            expect(':');
            skipWhitespace();
            Object value = readValue(depth);
            // Because values are never Java null, a non-null return from put always means the key
            // was already present; when duplicates are allowed the later value wins, while
            // LinkedHashMap keeps the key in its first position.
            if (map.put(key, value) != null && options.failOnDuplicateKeys()) {
                pos = keyPos;
                throw error("Duplicate key \"" + key + "\"");
            }
            skipWhitespace();
            char c = peek();
            // The separator is consumed before testing it; on a bad character pos is moved back so
            // the error location names that character.
            pos++;
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                pos--;
                throw error("Expected ',' or '}'");
            }
        }
    }

    private List<Object> readArray(int depth) {
        checkDepth(depth);
        pos++;
        List<Object> list = new ArrayList<>();
        skipWhitespace();
        // An empty array returns here; otherwise "[1,]" fails because readValue does not accept
        // ']'.
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            skipWhitespace();
            list.add(readValue(depth));
            skipWhitespace();
            char c = peek();
            pos++;
            if (c == ']') {
                return list;
            }
            if (c != ',') {
                pos--;
                throw error("Expected ',' or ']'");
            }
        }
    }

    private String readString() {
        // Skips the opening quote; callers call this only when the current character is '"'.
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= src.length()) {
                throw error("Unterminated string");
            }
            char c = src.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            // Raw control characters below 0x20, including newline and tab, must be escaped inside
            // JSON strings; pos is stepped back so the error points at the character.
            if (c < 0x20) {
                pos--;
                throw error("Control character in string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash at the very end of input yields 0, which falls to the default branch and
            // reports an invalid escape.
            char e = pos < src.length() ? src.charAt(pos++) : 0;
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (pos + 4 > src.length()) {
                        throw error("Truncated unicode escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(src.subSequence(pos, pos + 4).toString(), 16));
                    } catch (NumberFormatException ex) {
                        throw error("Invalid unicode escape");
                    }
                    pos += 4;
                }
                default -> {
                    // Steps back onto the escape letter so the reported column is the letter after
                    // the backslash.
                    pos--;
                    throw error("Invalid escape character");
                }
            }
        }
    }

    private Number readNumber() {
        int start = pos;
        if (peek() == '-') {
            pos++;
        }
        int digits = pos;
        while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
            pos++;
        }
        // Needs at least one integer digit and forbids leading zeros, so "-", "01" and "-012" fail
        // while "0" and "-0" pass; the charAt is reached only when at least one digit was read.
        if (pos == digits || (src.charAt(digits) == '0' && pos - digits > 1)) {
            throw error("Invalid number");
        }
        boolean decimal = false;
        if (peek() == '.') {
            decimal = true;
            // A dot must be followed by at least one digit, so "1." fails.
            int fraction = ++pos;
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                pos++;
            }
            if (pos == fraction) {
                throw error("Invalid number fraction");
            }
        }
        if (peek() == 'e' || peek() == 'E') {
            // An exponent alone makes the value a decimal, so "1e3" is returned as a decimal type
            // and never as a Long.
            decimal = true;
            pos++;
            if (peek() == '+' || peek() == '-') {
                pos++;
            }
            int exponent = pos;
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                pos++;
            }
            if (pos == exponent) {
                throw error("Invalid number exponent");
            }
        }
        String text = src.subSequence(start, pos).toString();
        if (decimal) {
            // With the default options "0.1" becomes an exact BigDecimal; with
            // decimalsAsBigDecimal false it becomes the nearest double.
            return options.decimalsAsBigDecimal() ? new BigDecimal(text) : Double.parseDouble(text);
        }
        BigInteger big = new BigInteger(text);
        // bitLength leaves out the sign, so values from -2^63 to 2^63-1 fit and become Long;
        // 9223372036854775808 has bitLength 64 and stays a BigInteger.
        return big.bitLength() < 64 ? (Number) big.longValue() : big;
    }

    private void expectWord(String word) {
        // Checks the length first so a cut-off word at the end of input fails cleanly instead of
        // running past the source.
        if (pos + word.length() > src.length() || !src.subSequence(pos, pos + word.length()).toString().equals(word)) {
            throw error("Expected '" + word + "'");
        }
        pos += word.length();
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private char peek() {
        // Returns 0 at end of input; no JSON structural character is 0, so every caller treats it
        // as a mismatch.
        return pos < src.length() ? src.charAt(pos) : 0;
    }

    private void skipWhitespace() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // Only the four JSON whitespace characters are skipped; others, such as a form feed,
            // are left for the caller to reject.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            pos++;
        }
    }

    private void checkDepth(int depth) {
        // Limits recursion so deeply nested input fails with a ParseException instead of
        // exhausting the stack.
        if (depth > options.maxDepth()) {
            throw error("Nesting depth exceeds " + options.maxDepth());
        }
    }

    private ParseException error(String message) {
        int line = 1;
        int column = 1;
        for (int i = 0; i < pos && i < src.length(); i++) {
            if (src.charAt(i) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return new ParseException(message, pos, line, column, src, null);
    }

    private static void write(StringBuilder out, Object value, boolean pretty, int indent) {
        // Checked first, so both Java null and the parser's null marker are written as the literal
        // null.
        if (value == null || value instanceof Null) {
            out.append("null");
        } else if (value instanceof CharSequence || value instanceof Character || value instanceof Enum<?>) {
            // Characters and enum constants are written as JSON strings using their toString text.
            writeString(out, value.toString());
        } else if (value instanceof Double d && !Double.isFinite(d) || value instanceof Float f && !Float.isFinite(f)) {
            throw new IllegalArgumentException("Non-finite number: " + value);
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value instanceof BigDecimal bd ? bd.toString() : value.toString());
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                first = separator(out, first, pretty, indent + 1);
                // Keys of any type are written as strings through String.valueOf, so a null key
                // becomes "null" and two keys with the same text produce duplicate JSON keys.
                writeString(out, String.valueOf(e.getKey()));
                out.append(pretty ? ": " : ":");
                write(out, e.getValue(), pretty, indent + 1);
            }
            close(out, '}', first, pretty, indent);
        } else if (value instanceof Collection<?> || value.getClass().isArray()) {
            // Arrays, including primitive arrays, are read through reflection, which boxes each
            // element before it is written.
            List<?> items = value instanceof Collection<?> c ? new ArrayList<>(c) : arrayToList(value);
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                first = separator(out, first, pretty, indent + 1);
                write(out, item, pretty, indent + 1);
            }
            close(out, ']', first, pretty, indent);
        } else {
            // Any other object, such as a plain bean, is rejected rather than written through its
            // toString.
            throw new IllegalArgumentException("Unsupported JSON value type: " + value.getClass().getName());
        }
    }

    private static List<Object> arrayToList(Object array) {
        int n = java.lang.reflect.Array.getLength(array);
        List<Object> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    /**
     * Writes the comma before every element except the first and, when pretty, a newline and the
     * indent; it always returns false so the caller's first flag clears after one element.
     */
    private static boolean separator(StringBuilder out, boolean first, boolean pretty, int indent) {
        if (!first) {
            out.append(',');
        }
        if (pretty) {
            out.append('\n').append("  ".repeat(indent));
        }
        return false;
    }

    private static void close(StringBuilder out, char bracket, boolean empty, boolean pretty, int indent) {
        // An empty container gets no line break, so it is written as {} or [] even in pretty mode.
        if (pretty && !empty) {
            out.append('\n').append("  ".repeat(indent));
        }
        out.append(bracket);
    }

    private static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    /**
     * Marker object for an explicit JSON null.
     */
    public static final class Null {
        /**
         * Text that toString returns, set once when the class is initialised.
         */
        private static final String text;

        /**
         * The canonical JSON null value.
         */
        static final Null INSTANCE = new Null();

        private Null() {
        }

        static {
            char[] chars = "".toCharArray();
            int key = 31;
            int index = 0;

            // Decodes the obfuscated text in place.
            while (chars.length > index) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 80;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 48;
                }

                chars[index] = (char) (chars[index] ^ (key ^ mask));
                ++index;
            }

            text = new String(chars).intern();
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Parse failure with location information.
     */
    public static final class ParseException extends RuntimeException {
        /**
         * Three fixed fragments that buildMessage joins with the line, column and caller's message
         * to form the header.
         */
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
        public ParseException(String message) {
            super(message);
            // -1 in position, line and column marks an exception that has no source location.
            this.line = this.position = -1;
            this.column = -1;
        }

        /**
         * Creates a parse exception with a message and cause.
         */
        public ParseException(String message, Throwable cause) {
            super(message, cause);
            this.line = this.position = -1;
            this.column = -1;
        }

        ParseException(String message, int position, int line, int column, CharSequence source, Throwable cause) {
            // Instances that carry a location are built only inside this package, by Json.error.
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
            // Without a source or a valid position the message is only the header, with no
            // excerpt.
            if (source == null || position < 0) {
                return header;
            }

            // Walks back from the failing offset to the previous line break, so the excerpt starts
            // at the beginning of the failing line.
            int lineStart = position;
            while (lineStart > 0) {
                char previous = source.charAt(lineStart - 1);
                if (previous == '\n' || previous == '\r') {
                    break;
                }
                lineStart--;
            }

            // Walks forward to the next line break or the end of input, so the excerpt holds only
            // the failing line.
            int lineEnd = position;
            while (lineEnd < source.length()) {
                char current = source.charAt(lineEnd);
                if (current == '\n' || current == '\r') {
                    break;
                }
                lineEnd++;
            }

            String excerpt = source.subSequence(lineStart, lineEnd).toString();
            // Adds a line of spaces as wide as the failing offset within the excerpt, clamped
            // between 0 and the excerpt length; for position 10 on a line starting at 6 that is
            // four spaces.
            return header + "\n" + excerpt + "\n" + " ".repeat(Math.max(0, Math.min(position - lineStart, excerpt.length()))) + "";
        }
    }

    /**
     * Centralised parsing policy decisions.
     */
    public static final class ParseOptions {
        /**
         * Default nesting depth limit.
         */
        public static final int DEFAULT_MAX_DEPTH = 1000;
        /**
         * When true, decimals and exponent numbers parse to BigDecimal; otherwise they parse to
         * Double.
         */
        private final boolean decimalsAsBigDecimal;
        private final int maxDepth;
        private final boolean failOnDuplicateKeys;
        /**
         * Message of the IllegalArgumentException thrown by maxDepth for a limit of zero or less,
         * set once when the class is initialised.
         */
        private static final String maxDepthMessage;

        static {
            char[] chars = "".toCharArray();
            int key = 58;
            int index = 0;

            // Decodes the obfuscated message in place.
            while (chars.length > index) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 59;
                        break;
                    case 4:
                        mask = 30;
                        break;
                    case 5:
                        mask = 45;
                        break;
                    default:
                        mask = 69;
                }

                chars[index] = (char) (chars[index] ^ (key ^ mask));
                ++index;
            }

            maxDepthMessage = new String(chars).intern();
        }

        /**
         * Private constructor used by the fluent builder-style methods.
         */
        private ParseOptions(boolean decimalsAsBigDecimal, int maxDepth, boolean failOnDuplicateKeys) {
            this.decimalsAsBigDecimal = decimalsAsBigDecimal;
            this.maxDepth = maxDepth;
            this.failOnDuplicateKeys = failOnDuplicateKeys;
        }

        /**
         * Returns the default parse policy: exact decimals, depth limit {@value #DEFAULT_MAX_DEPTH}, and
         * duplicate-key rejection disabled.
         */
        public static ParseOptions defaults() {
            // Every setter below returns a new instance, so a shared defaults object cannot be
            // changed by a caller.
            return new ParseOptions(true, 1000, false);
        }

        /**
         * Returns a copy with exact decimal handling enabled or disabled.
         */
        public ParseOptions decimalsAsBigDecimal(boolean enabled) {
            return new ParseOptions(enabled, this.maxDepth, this.failOnDuplicateKeys);
        }

        /**
         * Returns a copy with a custom nesting limit.
         */
        public ParseOptions maxDepth(int depth) {
            // A limit of zero or less would reject every object and array, so it is refused.
            if (depth <= 0) {
                throw new IllegalArgumentException(maxDepthMessage);
            } else {
                return new ParseOptions(this.decimalsAsBigDecimal, depth, this.failOnDuplicateKeys);
            }
        }

        /**
         * Returns a copy with duplicate-key behaviour either tolerated or rejected.
         */
        public ParseOptions failOnDuplicateKeys(boolean enabled) {
            return new ParseOptions(this.decimalsAsBigDecimal, this.maxDepth, enabled);
        }

        /**
         * Whether decimal values are kept exact.
         */
        public boolean decimalsAsBigDecimal() {
            return this.decimalsAsBigDecimal;
        }

        /**
         * Maximum allowed nesting depth.
         */
        public int maxDepth() {
            return this.maxDepth;
        }

        /**
         * Whether duplicate keys inside an object should fail parsing.
         */
        public boolean failOnDuplicateKeys() {
            return this.failOnDuplicateKeys;
        }
    }
}
