/*
 * Limits a logit array to the pieces (strings indexed like the logits) that JsonGrammar can accept
 * from a given state. The constructor builds a character trie of all non-empty pieces, then turns
 * each node's map into arrays. It also classifies each piece by running the grammar from a state
 * whose depth is 1. For that state, mask uses the stored classes. For any other state, it walks
 * the trie, advancing a grammar copy one character at a time.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class JsonMask {
    /**
     * Shared zero-length defaults, so a new MaskNode has arrays that loops can read without null
     * checks.
     */
    static final char[] EMPTY_CHARS = new char[0];
    static final MaskNode[] EMPTY_NODES = new MaskNode[0];
    static final int[] EMPTY_INTS = new int[0];
    final MaskNode root = new MaskNode();
    /**
     * Indexed by piece index; true where classify returned 1.
     */
    boolean[] completePieces;
    /**
     * Piece indices where classify returned 2; only these get a grammar check in the depth-1 path
     * of mask.
     */
    int[] partialPieces;
    final String[] pieces;

    public JsonMask(String[] pieces) {
        this.pieces = pieces;
        for (int i = 0; i < pieces.length; i++) {
            String p = pieces[i];
            // Null and empty pieces are neither inserted nor classified, so mask always sets their
            // logits to negative infinity.
            if (p != null && !p.isEmpty()) {
                insert(p, i);
            }
        }

        // Must run after every insert, because insert works on childMap, which freeze clears.
        freeze(this.root);
        boolean[] cp = new boolean[pieces.length];
        ArrayList<Integer> partial = new ArrayList<Integer>();
        for (int i = 0; i < pieces.length; i++) {
            String p = pieces[i];
            if (p == null || p.isEmpty()) {
                continue;
            }
            int kind = classify(p);
            if (kind == 1) {
                cp[i] = true;
            } else if (kind == 2) {
                partial.add(i);
            }
        }

        this.completePieces = cp;
        this.partialPieces = partial.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Follows or creates one node per character and appends idx at the last node; duplicate
     * strings share that node, so "ab" at 3 and 7 leaves pieceIndices [3, 7].
     */
    void insert(String s, int idx) {
        MaskNode node = this.root;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (node.childMap == null) {
                node.childMap = new HashMap<>();
            }
            MaskNode next = node.childMap.get(c);
            if (next == null) {
                next = new MaskNode();
                node.childMap.put(c, next);
            }
            node = next;
        }
        int[] arr = node.pieceIndices;
        node.pieceIndices = Arrays.copyOf(arr, arr.length + 1);
        node.pieceIndices[arr.length] = idx;
    }

    // Turns the child maps of the trie into parallel key/child arrays.
    void freeze(MaskNode n) {
        // Leaves never got a map and keep the empty arrays.
        if (n.childMap == null) {
            return;
        }

        int sz = n.childMap.size();
        n.keys = new char[sz];
        n.children = new MaskNode[sz];
        int i = 0;
        // Key order follows HashMap iteration, which does not matter because markAllowed visits
        // every key.
        for (Map.Entry<Character, MaskNode> entry : n.childMap.entrySet()) {
            n.keys[i] = entry.getKey();
            n.children[i] = entry.getValue();
            i++;
        }
        n.childMap = null;
        for (MaskNode c : n.children) {
            freeze(c);
        }
    }

    // 0: rejected by the grammar, 1: ends back in state 1, 2: anything else.
    int classify(String text) {
        // Starts from the depth-1 state that mask treats specially; a piece that leaves depth at 1
        // after its last character is class 1.
        JsonGrammar.St st = new JsonGrammar.St();
        st.depth = 1;
        for (int i = 0; i < text.length(); i++) {
            if (!JsonGrammar.advance(st, text.charAt(i))) {
                return 0;
            }

            if (st.depth == 6) {
                return 2;
            }

            if (st.depth == 8) {
                return 2;
            }
        }
        return st.depth == 1 ? 1 : 2;
    }

    /**
     * Sets lg[i] to negative infinity for every index i that is not allowed; allowed entries keep
     * their values, and indices at or past pieces.length are never allowed.
     */
    public void mask(float[] lg, JsonGrammar.St st) {
        int v = lg.length;
        // Class-1 pieces pass without a grammar check, class-0 pieces are never allowed, and only
        // class-2 pieces are tested with accepts.
        if (st.depth == 1) {
            HashSet<Integer> hits = null;
            for (int pi : this.partialPieces) {
                if (pi < v && JsonGrammar.accepts(st, this.pieces[pi])) {
                    if (hits == null) {
                        hits = new HashSet<>();
                    }
                    hits.add(pi);
                }
            }
            for (int i = 0; i < v; i++) {
                boolean allowed = (i < this.completePieces.length && this.completePieces[i])
                        || (hits != null && hits.contains(i));
                if (!allowed) {
                    lg[i] = Float.NEGATIVE_INFINITY;
                }
            }

            return;
        }

        boolean[] ok = new boolean[v];
        this.markAllowed(this.root, st, ok, v);
        for (int i = 0; i < v; i++) {
            if (!ok[i]) {
                lg[i] = Float.NEGATIVE_INFINITY;
            }
        }
    }

    /**
     * Marks a piece when every character on its path advances the grammar; a failed edge skips its
     * whole subtree, so if 'a' is accepted but 'b' is not after it, "a" is marked and "ab" is not.
     */
    void markAllowed(MaskNode node, JsonGrammar.St st, boolean[] ok, int v) {
        char[] keys = node.keys;
        MaskNode[] children = node.children;
        for (int k = 0; k < keys.length; k++) {
            // advance changes the state it is given, so each sibling edge needs its own copy.
            JsonGrammar.St child = st.copy();
            if (JsonGrammar.advance(child, keys[k])) {
                MaskNode next = children[k];
                for (int idx : next.pieceIndices) {
                    if (idx < v) {
                        ok[idx] = true;
                    }
                }
                this.markAllowed(next, child, ok, v);
            }
        }
    }
}
