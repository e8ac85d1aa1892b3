/*
 * Maps token strings to integer ids and back for the tokenizer. Tokens sit in an array indexed by
 * id, where null marks an unused id. A parallel byte array holds token types, and a hash map
 * points each string to the lowest id that holds it. The constructor fills all three in one pass
 * and fixes the special-token set, and no method changes them afterwards, so every lookup only
 * reads.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

import com.dalteria.searchai.inference.tokenizer.StandardTokenType;
import com.dalteria.searchai.inference.tokenizer.TokenType;
import com.dalteria.searchai.inference.tokenizer.Vocabulary;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** {@link Vocabulary} over a token array indexed by id, with a hash index from token to its first id. */
final class RankMap implements Vocabulary {
    /**
     * The constructor keeps the array passed in rather than a copy.
     */
    private final String[] tokens;
    /**
     * Holds one StandardTokenType id per slot, NORMAL unless the type array or the extra specials
     * say otherwise. Null slots keep NORMAL, but tokenType never reads them.
     */
    private final byte[] types;
    private final Map<String, Integer> ids;
    private final Set<String> specials;
    /**
     * Counts non-null slots only, so with gaps it is smaller than tokens.length: slots {"a", null,
     * "b"} give size 2.
     */
    private final int size;

    RankMap(Map<String, Integer> tokenIds) {
        this(toArray(tokenIds), null, Set.of());
    }

    /** @param tokenTypes optional {@link StandardTokenType} id per token; control and user-defined ones become specials */
    RankMap(String[] tokens, int[] tokenTypes, Set<String> extraSpecials) {
        this.tokens = tokens;
        this.types = new byte[tokens.length];
        Arrays.fill(types, (byte) StandardTokenType.NORMAL.getId());
        // An initial capacity of twice the slot count keeps the map from resizing while it is
        // filled.
        this.ids = new HashMap<>(tokens.length * 2);
        Set<String> special = new LinkedHashSet<>(extraSpecials);
        int count = 0;
        for (int id = 0; id < tokens.length; id++) {
            String token = tokens[id];
            if (token == null) {
                continue;
            }
            count++;
            // putIfAbsent keeps the first id when a string appears twice. For "x" at ids 3 and 7,
            // id("x") is 3, while token(7) still returns "x".
            ids.putIfAbsent(token, id);
            // Type ids are cast to byte. A type array shorter than tokens leaves the remaining
            // slots NORMAL.
            if (tokenTypes != null && id < tokenTypes.length) {
                types[id] = (byte) tokenTypes[id];
            }
            // An extra special is forced to CONTROL whatever type it was given.
            if (extraSpecials.contains(token)) {
                types[id] = (byte) StandardTokenType.CONTROL.getId();
            }
            // Empty strings never join the special set, even when typed as special.
            if (StandardTokenType.fromId(types[id]).isSpecial() && !token.isEmpty()) {
                special.add(token);
            }
        }
        this.size = count;
        this.specials = Collections.unmodifiableSet(special);
    }

    /**
     * Rejects null or negative ids and two tokens on one id; an empty map yields an empty array.
     */
    private static String[] toArray(Map<String, Integer> tokenIds) {
        int max = -1;
        for (Integer id : tokenIds.values()) {
            if (id == null || id < 0) {
                throw new IllegalArgumentException("Invalid token id " + id);
            }
            max = Math.max(max, id);
        }
        String[] tokens = new String[max + 1];
        for (Map.Entry<String, Integer> e : tokenIds.entrySet()) {
            if (tokens[e.getValue()] != null) {
                throw new IllegalArgumentException("Id " + e.getValue() + " is used by two tokens");
            }
            tokens[e.getValue()] = e.getKey();
        }
        return tokens;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(int id) {
        return id >= 0 && id < tokens.length && tokens[id] != null;
    }

    @Override
    public boolean contains(String token) {
        return ids.containsKey(token);
    }

    @Override
    public int id(String token) {
        Integer id = ids.get(token);
        if (id == null) {
            throw new NoSuchElementException("Token not in vocabulary: " + token);
        }
        return id;
    }

    /** The id of a token, or -1. */
    int idOrNegative(String token) {
        Integer id = ids.get(token);
        return id == null ? -1 : id;
    }

    @Override
    public String token(int id) {
        if (!contains(id)) {
            throw new NoSuchElementException("Id not in vocabulary: " + id);
        }
        return tokens[id];
    }

    @Override
    public TokenType tokenType(int id) {
        return contains(id) ? StandardTokenType.fromId(types[id]) : StandardTokenType.UNDEFINED;
    }

    @Override
    public Set<String> specialTokens() {
        return specials;
    }

    @Override
    public Iterator<Map.Entry<String, Integer>> iterator() {
        return new Iterator<>() {
            // Starts on the first non-null slot. advance moves past null slots, so hasNext is a
            // plain bounds test.
            private int next = advance(0);

            private int advance(int from) {
                while (from < tokens.length && tokens[from] == null) {
                    from++;
                }
                return from;
            }

            @Override
            public boolean hasNext() {
                return next < tokens.length;
            }

            @Override
            public Map.Entry<String, Integer> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Entries follow id order, one per non-null slot, so a string held at two ids is
                // reported twice, once with each id.
                Map.Entry<String, Integer> e = new AbstractMap.SimpleImmutableEntry<>(tokens[next], next);
                next = advance(next + 1);
                return e;
            }
        };
    }
}
