/*
 * Builds a character trie over token pieces once. Each decoding step then walks the trie
 * depth-first alongside a copied constraint state, marks every token whose whole piece the
 * constraint accepts, and sets all other logits to negative infinity. Shared prefixes are advanced
 * only once per step. The caller passes the current constraint state, and mask only advances
 * copies of it.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Guided decoding: a character-level {@link Constraint} and the {@link TokenTrie} that masks the logits of every
 * token whose text the constraint does not accept.
 */
public final class Guided {

    private Guided() {
    }

    /**
     * A character-level output constraint for guided decoding: a state object is copied per branch and advanced one
     * character at a time; a character it rejects makes the token carrying it disallowed.
     */
    public interface Constraint {

        /** The state before any output. */
        Object start();

        /** An independent copy of {@code state}. */
        Object copy(Object state);

        /** Advances {@code state} over {@code c}; false when the constraint does not accept it. */
        boolean advance(Object state, char c);
    }

    /** Character trie over token pieces (a piece's index is its token id); null and empty pieces stay masked. */
    public static final class TokenTrie {
        static final char[] EMPTY_CHARS = new char[0];
        static final TokenTrieNode[] EMPTY_CHILDREN = new TokenTrieNode[0];
        static final int[] EMPTY_TOKEN_IDS = new int[0];

        final TokenTrieNode root = new TokenTrieNode();
        final String[] pieces;

        public TokenTrie(String[] pieces) {
            this.pieces = pieces;
            for (int id = 0; id < pieces.length; id++) {
                String piece = pieces[id];
                if (piece == null || piece.isEmpty()) continue;
                TokenTrieNode node = root;
                for (int i = 0; i < piece.length(); i++) {
                    // Edges live in a HashMap while building and are turned into parallel arrays
                    // by freeze.
                    if (node.edges == null) node.edges = new HashMap<>();
                    node = node.edges.computeIfAbsent(piece.charAt(i), k -> new TokenTrieNode());
                }
                // Duplicate pieces end on the same node, so a node may carry several token ids.
                node.tokenIds = Arrays.copyOf(node.tokenIds, node.tokenIds.length + 1);
                node.tokenIds[node.tokenIds.length - 1] = id;
            }
            freeze(root);
        }

        private static void freeze(TokenTrieNode node) {
            if (node.edges == null) return;
            node.chars = new char[node.edges.size()];
            node.children = new TokenTrieNode[node.chars.length];
            int i = 0;
            for (Map.Entry<Character, TokenTrieNode> e : node.edges.entrySet()) {
                node.chars[i] = e.getKey();
                node.children[i++] = e.getValue();
            }
            // Dropping the map after copying leaves only the compact arrays that markAllowed
            // iterates.
            node.edges = null;
            for (TokenTrieNode child : node.children) freeze(child);
        }

        /** Sets to negative infinity the logits of tokens whose whole piece {@code constraint} rejects from {@code state}. */
        public void mask(float[] logits, Constraint constraint, Object state) {
            // Everything starts disallowed, so ids never reached, including those with null or
            // empty pieces, stay masked.
            boolean[] allowed = new boolean[logits.length];
            markAllowed(root, constraint, state, allowed);
            for (int i = 0; i < logits.length; i++) {
                if (!allowed[i]) logits[i] = Float.NEGATIVE_INFINITY;
            }
        }

        private void markAllowed(TokenTrieNode node, Constraint constraint, Object state, boolean[] allowed) {
            for (int i = 0; i < node.chars.length; i++) {
                // Each edge gets its own copy because advance mutates the state, and every sibling
                // must start from the same state.
                Object next = constraint.copy(state);
                // A rejected character prunes the whole subtree, since every longer piece below
                // shares that prefix.
                if (!constraint.advance(next, node.chars[i])) continue;
                TokenTrieNode child = node.children[i];
                for (int id : child.tokenIds) {
                    // Ids beyond the logits length are skipped rather than indexed.
                    if (id < allowed.length) allowed[id] = true;
                }
                markAllowed(child, constraint, next, allowed);
            }
        }
    }
}
