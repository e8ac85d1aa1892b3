/*
 * Adapts the CPU engine's JSON State for the batch engine. St stores the recogniser's mode in its
 * own depth field by overriding both mode accessors, and it discards nesting updates. The static
 * helpers forward to State's accepts and advance.
 */
package com.dalteria.searchai.inference.runtime.batch;

import com.dalteria.searchai.inference.runtime.cpu.engine.JsonGrammar.State;

/**
 * The JSON recogniser for the batch engine's guided decoding: the CPU engine's {@link State} over a state whose
 * mode is held in {@link St#depth}.
 */
public final class JsonGrammar {

    private JsonGrammar() {
    }

    /** Mutable JSON-validation state (cheap snapshot via copy): {@code depth} holds the mode. */
    public static final class St extends State {
        int depth;
        /**
         * depth is copied before copyInto fills in the base-class state; the value copyInto
         * returns is the snapshot.
         */
        public St copy(){ St c = new St(); c.depth=depth; return copyInto(c); }

        @Override
        protected int mode() {
            return depth;
        }

        @Override
        protected void mode(int mode) {
            depth = mode;
        }

        @Override
        protected void nesting(int depth) {
            // the batch mask reads no nesting depth
        }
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
