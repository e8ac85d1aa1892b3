/*
 * Masks logits so that only tokens whose piece the JSON grammar can consume from the current state
 * keep their values. The constructor runs once: it builds a character trie over all non-empty
 * pieces, freezes it into arrays, then sorts each piece by feeding it to a fresh mode-1 grammar
 * state. mask() then takes one of two paths. In mode 1 it reads the precomputed classes and only
 * re-checks the pieces that end outside mode 1. In any other mode it walks the trie with copied
 * grammar states.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Token mask driven by {@link JsonGrammar}: logits of tokens whose piece the
 * grammar would not accept from the current state are set to negative infinity.
 * In mode 1 the precomputed piece classes are used; otherwise the token trie is
 * walked with copies of the grammar state.
 */
public final class JsonMask {

    static final char[] EMPTY_CHARS = new char[0];
    static final JsonMaskNode[] EMPTY_NODES = new JsonMaskNode[0];
    static final int[] EMPTY_INTS = new int[0];

    final JsonMaskNode root = new JsonMaskNode();
    final String[] pieces;
    /**
     * Indexed by token id; true when the piece, started from mode 1, ends back in mode 1 without
     * rejection.
     */
    boolean[] freePieces;       // pieces that leave a fresh grammar state in mode 1
    int[] multiTokenPieces;     // other accepted pieces, checked with JsonGrammar.accepts in mode 1

    public JsonMask(String[] pieces) {
        this.pieces = pieces;
        for (int id = 0; id < pieces.length; id++) {
            String piece = pieces[id];
            // Null and empty pieces never enter the trie and are never classified, so mask()
            // always sets their logits to negative infinity.
            if (piece != null && !piece.isEmpty()) {
                insertPiece(piece, id);
            }
        }
        // Freezing must come after every insertPiece call, because markAllowed reads only the
        // chars and children arrays.
        freezeNode(root);

        boolean[] free = new boolean[pieces.length];
        List<Integer> multi = new ArrayList<>();
        for (int id = 0; id < pieces.length; id++) {
            String piece = pieces[id];
            if (piece == null || piece.isEmpty()) {
                continue;
            }
            // For example, a piece rejected on its first character gets status 0 and lands in
            // neither set.
            int status = classifyPiece(piece);
            if (status == 1) {
                free[id] = true;
            } else if (status == 2) {
                multi.add(id);
            }
        }
        this.freePieces = free;
        this.multiTokenPieces = multi.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Token ids with identical pieces share one trie node, and its tokenIds array grows by one for
     * each such id.
     */
    void insertPiece(String piece, int id) {
        JsonMaskNode node = root;
        for (int index = 0; index < piece.length(); index++) {
            char c = piece.charAt(index);
            if (node.edges == null) {
                node.edges = new HashMap<>();
            }
            JsonMaskNode next = node.edges.get(c);
            if (next == null) {
                next = new JsonMaskNode();
                node.edges.put(c, next);
            }
            node = next;
        }
        int[] old = node.tokenIds;
        node.tokenIds = Arrays.copyOf(old, old.length + 1);
        node.tokenIds[old.length] = id;
    }

    /**
     * Clears edges after copying them into parallel arrays. The child order follows HashMap
     * iteration, which does not change which tokens are allowed.
     */
    void freezeNode(JsonMaskNode node) {
        if (node.edges == null) {
            return;
        }
        int n = node.edges.size();
        node.chars = new char[n];
        node.children = new JsonMaskNode[n];
        int index = 0;
        for (var entry : node.edges.entrySet()) {
            node.chars[index] = entry.getKey();
            node.children[index] = entry.getValue();
            index++;
        }
        node.edges = null;
        for (JsonMaskNode child : node.children) {
            freezeNode(child);
        }
    }

    /**
     * Feeds a piece to a grammar state starting in mode 1: 0 if rejected, 1 if it
     * ends back in mode 1, 2 otherwise (including reaching mode 6 or 8).
     */
    int classifyPiece(String piece) {
        JsonGrammar.St state = new JsonGrammar.St();
        state.mode = 1;
        for (int index = 0; index < piece.length(); index++) {
            char c = piece.charAt(index);
            if (!JsonGrammar.advance(state, c)) {
                return 0;
            }
            // Returns as soon as mode 6 or 8 is reached, without reading the remaining characters.
            if (state.mode == 6) {
                return 2;
            }
            if (state.mode == 8) {
                return 2;
            }
        }
        return state.mode == 1 ? 1 : 2;
    }

    public void mask(float[] logits, JsonGrammar.St state) {
        int vocabSize = logits.length;
        int mode = state.mode;

        if (mode == 1) {
            Set<Integer> allowedMulti = null;
            for (int pieceId : multiTokenPieces) {
                // The pieces array may be longer than the logits, so ids at or beyond vocabSize
                // are skipped.
                if (pieceId < vocabSize && JsonGrammar.accepts(state, pieces[pieceId])) {
                    if (allowedMulti == null) {
                        allowedMulti = new HashSet<>();
                    }
                    allowedMulti.add(pieceId);
                }
            }
            for (int i = 0; i < vocabSize; i++) {
                // Free pieces are allowed without checking the live state; ids beyond freePieces
                // are masked.
                boolean free = i < freePieces.length && freePieces[i];
                boolean ok = free || (allowedMulti != null && allowedMulti.contains(i));
                if (!ok) {
                    logits[i] = Float.NEGATIVE_INFINITY;
                }
            }
            return;
        }

        boolean[] allowed = new boolean[vocabSize];
        // A token is marked only if every character of its piece advances the state in turn along
        // its trie path.
        markAllowed(root, state, allowed, vocabSize);
        for (int i = 0; i < vocabSize; i++) {
            if (!allowed[i]) {
                logits[i] = Float.NEGATIVE_INFINITY;
            }
        }
    }

    void markAllowed(JsonMaskNode node, JsonGrammar.St state, boolean[] allowed, int vocabSize) {
        char[] chars = node.chars;
        JsonMaskNode[] children = node.children;
        for (int index = 0; index < chars.length; index++) {
            // advance mutates its argument, so each sibling branch starts from its own copy of the
            // parent state.
            JsonGrammar.St next = state.copy();
            if (!JsonGrammar.advance(next, chars[index])) {
                continue;
            }
            JsonMaskNode child = children[index];
            for (int tokenId : child.tokenIds) {
                if (tokenId < vocabSize) {
                    allowed[tokenId] = true;
                }
            }
            // The recursion stops at the first rejected character, which prunes all longer pieces
            // sharing that prefix.
            markAllowed(child, next, allowed, vocabSize);
        }
    }
}
