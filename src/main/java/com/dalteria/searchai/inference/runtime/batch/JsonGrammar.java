package com.dalteria.searchai.inference.runtime.batch;

import java.util.ArrayList;
import java.util.List;

/**
 * Character-level JSON recogniser for guided decoding: {@link #advance} feeds one character to a {@link St} and
 * says whether the text so far is still a prefix of a JSON document whose top-level value is an object or an
 * array. Modes (held in {@link St#depth}): 0 value expected, 1 in a string, 2 after a backslash, 3 in a {@code \}{@code uXXXX} escape,
 * 4 in a number, 5 in {@code true}/{@code false}/{@code null}, 6 after a value, 7 after '{', 8 after a key,
 * 9 after ',' in an object, 10 after '['. A closing quote leads from mode 1 to mode 6 (value) or 8 (key) only.
 */
public final class JsonGrammar {

    private JsonGrammar() {
    }

    /** Mutable JSON-validation state (cheap snapshot via copy): {@code depth} holds the mode. */
    public static final class St {
        int state; boolean inString; int depth; int position; String buffer = "";
        final List<Character> stack = new ArrayList<>();
        public St copy(){ St c = new St(); c.state=state; c.inString=inString; c.depth=depth; c.position=position; c.buffer=buffer; c.stack.addAll(stack); return c; }
    }

    /** True when the whole top-level value has been read (only whitespace may follow). */
    public static boolean complete(St st) {
        return st.depth == 6 && st.stack.isEmpty();
    }

    /** Whether every character of {@code text} is accepted from {@code st}; {@code st} itself is left unchanged. */
    public static boolean accepts(St st, String text) {
        St s = st.copy();
        for (int i = 0; i < text.length(); i++) {
            if (!advance(s, text.charAt(i))) return false;
        }
        return true;
    }

    /** Feeds {@code c} to {@code st}; false (with {@code st} unspecified) when no JSON text can continue so. */
    public static boolean advance(St st, char c) {
        boolean ws = c == ' ' || c == '\t' || c == '\n' || c == '\r';
        switch (st.depth) {
            case 0:
            case 10:
                if (ws) return true;
                if (c == ']' && st.depth == 10) return close(st, '[');
                return startValue(st, c);
            case 1:
                if (c == '"') {
                    st.depth = st.inString ? 8 : 6;
                    st.inString = false;
                    return true;
                }
                if (c == '\\') {
                    st.depth = 2;
                    return true;
                }
                return c >= 0x20;
            case 2:
                if (c == 'u') {
                    st.depth = 3;
                    st.position = 0;
                    return true;
                }
                st.depth = 1;
                return "\"\\/bfnrt".indexOf(c) >= 0;
            case 3:
                if (Character.digit(c, 16) < 0) return false;
                if (++st.position == 4) st.depth = 1;
                return true;
            case 4:
                return number(st, c);
            case 5:
                if (st.buffer.isEmpty() || st.buffer.charAt(0) != c) return false;
                st.buffer = st.buffer.substring(1);
                if (st.buffer.isEmpty()) st.depth = 6;
                return true;
            case 6:
                if (ws) return true;
                if (st.stack.isEmpty()) return false;
                char open = st.stack.get(st.stack.size() - 1);
                if (c == ',') {
                    st.depth = open == '{' ? 9 : 0;
                    return true;
                }
                return c == (open == '{' ? '}' : ']') && close(st, open);
            case 7:
            case 9:
                if (ws) return true;
                if (c == '}' && st.depth == 7) return close(st, '{');
                if (c != '"') return false;
                st.depth = 1;
                st.inString = true;
                return true;
            case 8:
                if (ws) return true;
                if (c != ':') return false;
                st.depth = 0;
                return true;
            default:
                return false;
        }
    }

    private static boolean startValue(St st, char c) {
        if (st.stack.isEmpty() && c != '{' && c != '[') return false;
        switch (c) {
            case '{':
            case '[':
                st.stack.add(c);
                st.state = st.stack.size();
                st.depth = c == '{' ? 7 : 10;
                return true;
            case '"':
                st.depth = 1;
                st.inString = false;
                return true;
            case 't':
            case 'f':
            case 'n':
                st.depth = 5;
                st.buffer = (c == 't' ? "true" : c == 'f' ? "false" : "null").substring(1);
                return true;
            default:
                if (c != '-' && (c < '0' || c > '9')) return false;
                st.depth = 4;
                st.position = c == '-' ? 1 : c == '0' ? 2 : 3;
                return true;
        }
    }

    private static boolean close(St st, char open) {
        if (st.stack.isEmpty() || st.stack.get(st.stack.size() - 1) != open) return false;
        st.stack.remove(st.stack.size() - 1);
        st.state = st.stack.size();
        st.depth = 6;
        return true;
    }

    /**
     * Number sub-states in {@code position}: 1 after '-', 2 after a leading 0, 3 in integer digits, 4 after '.',
     * 5 in fraction digits, 6 after 'e', 7 after the exponent sign, 8 in exponent digits. A character that cannot
     * extend a complete number ends it and is read as coming after the value.
     */
    private static boolean number(St st, char c) {
        boolean digit = c >= '0' && c <= '9';
        int p = st.position;
        if (digit) {
            if (p == 2) return false;
            st.position = p == 1 ? (c == '0' ? 2 : 3) : p == 4 ? 5 : p == 6 || p == 7 ? 8 : p;
            return true;
        }
        if ((c == '.') && (p == 2 || p == 3)) {
            st.position = 4;
            return true;
        }
        if ((c == 'e' || c == 'E') && (p == 2 || p == 3 || p == 5)) {
            st.position = 6;
            return true;
        }
        if ((c == '+' || c == '-') && p == 6) {
            st.position = 7;
            return true;
        }
        if (p != 2 && p != 3 && p != 5 && p != 8) return false;
        st.depth = 6;
        return advance(st, c);
    }
}
