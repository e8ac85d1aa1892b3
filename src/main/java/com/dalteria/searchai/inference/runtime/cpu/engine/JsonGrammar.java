/*
 * Tracks, one character at a time, whether output can still grow into a JSON object or array, so
 * guided decoding can reject tokens that would break it. The abstract State holds the transition
 * logic and the shared fields, while mode and nesting depth are stored by each subclass through
 * the mode and nesting hooks. St is the concrete state, and the static methods only delegate to
 * it. Containers are tracked on a stack of their opening brackets, and a close that does not match
 * the innermost one is rejected.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Character-level JSON recogniser for guided decoding: {@link #advance} feeds one character to a {@link St} and
 * says whether the text so far is still a prefix of a JSON document whose top-level value is an object or an
 * array. Modes: 0 value expected, 1 in a string, 2 after a backslash, 3 in a {@code \}{@code uXXXX} escape,
 * 4 in a number, 5 in {@code true}/{@code false}/{@code null}, 6 after a value, 7 after '{', 8 after a key,
 * 9 after ',' in an object, 10 after '['. A closing quote leads from mode 1 to mode 6 (value) or 8 (key) only.
 * The recogniser itself is {@link State}, which the batch engine's grammar state shares.
 */
public final class JsonGrammar {

    private JsonGrammar() {
    }

    /**
     * Recogniser state and transitions; each subclass keeps the mode and the nesting depth under its own field
     * names, which its token mask reads.
     */
    public abstract static class State {
        /**
         * Shared counter: the number of hex digits read in a unicode escape in mode 3, or the
         * number sub-state in mode 4.
         */
        protected int position;
        /**
         * Set while reading an object key, so the closing quote leads to mode 8 instead of 6.
         */
        protected boolean inString;
        /**
         * The rest of a literal still to be matched in mode 5.
         */
        protected String buffer = "";
        /**
         * Opening brackets of the containers not yet closed, innermost last; empty means top
         * level.
         */
        protected final List<Character> stack = new ArrayList<>();

        /** The recogniser mode (see {@link JsonGrammar}). */
        protected abstract int mode();

        protected abstract void mode(int mode);

        /** Records the count of open brackets. */
        protected abstract void nesting(int depth);

        /** An independent snapshot of this state. */
        public abstract State copy();

        /** Copies the fields held here into {@code copy} and returns it. */
        protected final <T extends State> T copyInto(T copy) {
            copy.position = position;
            copy.inString = inString;
            copy.buffer = buffer;
            // The stack is copied element by element, so copy and original evolve independently;
            // buffer is an immutable String and can be shared.
            copy.stack.addAll(stack);
            return copy;
        }

        /** True when the whole top-level value has been read (only whitespace may follow). */
        public final boolean complete() {
            // Mode 6 with an empty stack means the outermost container has just closed.
            return mode() == 6 && stack.isEmpty();
        }

        /** Whether every character of {@code text} is accepted from here; this state is left unchanged. */
        public final boolean accepts(String text) {
            // Works on a copy, so a character rejected midway leaves this state as it was.
            State s = copy();
            for (int i = 0; i < text.length(); i++) {
                if (!s.advance(text.charAt(i))) return false;
            }
            return true;
        }

        /** Feeds {@code c}; false (with this state unspecified) when no JSON text can continue so. */
        public final boolean advance(char c) {
            boolean ws = c == ' ' || c == '\t' || c == '\n' || c == '\r';
            switch (mode()) {
                case 0:
                case 10:
                    if (ws) return true;
                    // A ']' is only valid right after '[' (an empty array); after a comma (mode 0)
                    // it is rejected, which forbids trailing commas.
                    if (c == ']' && mode() == 10) return close('[');
                    return startValue(c);
                case 1:
                    if (c == '"') {
                        mode(inString ? 8 : 6);
                        inString = false;
                        return true;
                    }
                    if (c == '\\') {
                        mode(2);
                        return true;
                    }
                    // Raw control characters below 0x20 are not allowed inside a string; they must
                    // be escaped.
                    return c >= 0x20;
                case 2:
                    if (c == 'u') {
                        mode(3);
                        position = 0;
                        return true;
                    }
                    mode(1);
                    return "\"\\/bfnrt".indexOf(c) >= 0;
                case 3:
                    if (Character.digit(c, 16) < 0) return false;
                    // After the fourth hex digit the escape ends and the string continues.
                    if (++position == 4) mode(1);
                    return true;
                case 4:
                    return number(c);
                case 5:
                    if (buffer.isEmpty() || buffer.charAt(0) != c) return false;
                    buffer = buffer.substring(1);
                    if (buffer.isEmpty()) mode(6);
                    return true;
                case 6:
                    if (ws) return true;
                    if (stack.isEmpty()) return false;
                    char open = stack.get(stack.size() - 1);
                    if (c == ',') {
                        // A comma in an object expects a key (mode 9); in an array it expects
                        // another value (mode 0).
                        mode(open == '{' ? 9 : 0);
                        return true;
                    }
                    // The close must match the innermost open bracket, e.g. '[1}' fails here.
                    return c == (open == '{' ? '}' : ']') && close(open);
                case 7:
                case 9:
                    if (ws) return true;
                    // '}' is accepted right after '{' only, so an empty object is valid but a
                    // trailing comma before '}' is not.
                    if (c == '}' && mode() == 7) return close('{');
                    if (c != '"') return false;
                    mode(1);
                    inString = true;
                    return true;
                case 8:
                    if (ws) return true;
                    if (c != ':') return false;
                    mode(0);
                    return true;
                default:
                    return false;
            }
        }

        private boolean startValue(char c) {
            // At top level only '{' or '[' may begin a value, so a bare string or number is
            // rejected.
            if (stack.isEmpty() && c != '{' && c != '[') return false;
            switch (c) {
                case '{':
                case '[':
                    stack.add(c);
                    nesting(stack.size());
                    mode(c == '{' ? 7 : 10);
                    return true;
                case '"':
                    mode(1);
                    inString = false;
                    return true;
                case 't':
                case 'f':
                case 'n':
                    mode(5);
                    // The first letter is already consumed, so buffer holds the rest, e.g. 'f'
                    // leaves "alse".
                    buffer = (c == 't' ? "true" : c == 'f' ? "false" : "null").substring(1);
                    return true;
                default:
                    if (c != '-' && (c < '0' || c > '9')) return false;
                    mode(4);
                    // Sets the number sub-state: '-' still needs a digit, '0' forbids more integer
                    // digits, and 1 to 9 begin the integer part.
                    position = c == '-' ? 1 : c == '0' ? 2 : 3;
                    return true;
            }
        }

        private boolean close(char open) {
            if (stack.isEmpty() || stack.get(stack.size() - 1) != open) return false;
            stack.remove(stack.size() - 1);
            nesting(stack.size());
            mode(6);
            return true;
        }

        /**
         * Number sub-states in {@code position}: 1 after '-', 2 after a leading 0, 3 in integer digits, 4 after '.',
         * 5 in fraction digits, 6 after 'e', 7 after the exponent sign, 8 in exponent digits. A character that
         * cannot extend a complete number ends it and is read as coming after the value.
         */
        private boolean number(char c) {
            boolean digit = c >= '0' && c <= '9';
            int p = position;
            if (digit) {
                // A leading zero may not be followed by another digit, so '01' is rejected.
                if (p == 2) return false;
                // Digits move state 1 to 2 or 3, 4 to 5, and 6 or 7 to 8, and leave 3, 5 and 8
                // unchanged.
                position = p == 1 ? (c == '0' ? 2 : 3) : p == 4 ? 5 : p == 6 || p == 7 ? 8 : p;
                return true;
            }
            if ((c == '.') && (p == 2 || p == 3)) {
                position = 4;
                return true;
            }
            if ((c == 'e' || c == 'E') && (p == 2 || p == 3 || p == 5)) {
                position = 6;
                return true;
            }
            if ((c == '+' || c == '-') && p == 6) {
                position = 7;
                return true;
            }
            // Only states 2, 3, 5 and 8 end a complete number, e.g. '1.' then ',' fails because
            // state 4 still needs a digit.
            if (p != 2 && p != 3 && p != 5 && p != 8) return false;
            mode(6);
            // The terminating character is fed again in mode 6, so in '12]' the ']' both ends the
            // number and closes the array.
            return advance(c);
        }
    }

    /** Mutable recogniser state of the CPU engine: {@code mode} holds the mode, {@code depth} the nesting. */
    public static final class St extends State {
        /**
         * Starts in mode 0, expecting the top-level value.
         */
        int mode = 0;
        int depth;

        public St copy() {
            St state = new St();
            state.mode = mode;
            state.depth = depth;
            return copyInto(state);
        }

        @Override
        protected int mode() {
            return mode;
        }

        @Override
        protected void mode(int mode) {
            this.mode = mode;
        }

        @Override
        protected void nesting(int depth) {
            this.depth = depth;
        }
    }

    /** True when the whole top-level value has been read (only whitespace may follow). */
    public static boolean complete(St st) {
        return st.complete();
    }

    /** Whether every character of {@code text} is accepted from {@code st}; {@code st} itself is left unchanged. */
    public static boolean accepts(St st, String text) {
        return st.accepts(text);
    }

    /** Feeds {@code c} to {@code st}; false (with {@code st} unspecified) when no JSON text can continue so. */
    public static boolean advance(St st, char c) {
        return st.advance(c);
    }
}
