package com.dalteria.searchai.inference.runtime.cpu.engine;

/**
 * A character-level output constraint for guided decoding: a state object is copied per branch and advanced one
 * character at a time; a character it rejects makes the token carrying it disallowed.
 */
public interface Guided$Constraint {

    /** An independent copy of {@code state}. */
    Object copy(Object state);

    /** Advances {@code state} over {@code c}; false when the constraint does not accept it. */
    boolean advance(Object state, char c);
}
