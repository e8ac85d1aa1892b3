/*
 * Lookup contract between token strings and ids, iterable as (token, id) entries, with a type for
 * each id and the set of special tokens to match verbatim. The contains methods let callers test
 * for a key before calling id or token, which fail on an absent key.
 */
package com.dalteria.searchai.inference.tokenizer;

import java.util.Map;
import java.util.Set;

/** Bidirectional map between token strings and ids; iterates its (token, id) entries. */
public interface Vocabulary extends Iterable<Map.Entry<String, Integer>> {

    int size();

    boolean contains(int id);

    boolean contains(String token);

    /** The id of a token; fails when absent. */
    int id(String token);

    /** The token of an id; fails when absent. */
    String token(int id);

    /** The type of a token id ({@link StandardTokenType#NORMAL} unless the vocabulary says otherwise). */
    TokenType tokenType(int id);

    /** Tokens that are matched verbatim in the input before the model runs (control and user-defined). */
    Set<String> specialTokens();
}
