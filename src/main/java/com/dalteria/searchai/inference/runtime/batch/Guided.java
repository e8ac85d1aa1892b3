/*
 * Masks a logits row so that only tokens whose entire text a character-level constraint accepts
 * keep their values. TokenTrie builds a character trie of all token pieces once. insert adds each
 * piece as a path whose end node records the token id, and freeze then turns every node's HashMap
 * into parallel key and child arrays. mask walks the frozen trie depth first, copying the
 * constraint state at each branch and advancing it one character. It marks every token whose path
 * was fully accepted and sets all other logits to negative infinity.
 */
package com.dalteria.searchai.inference.runtime.batch;

import com.dalteria.index.SBLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Guided decoding: a character-level {@link Constraint} and the {@link TokenTrie} that masks the logits of every
 * token whose text the constraint does not accept.
 */
public final class Guided {
    private static final SBLogger[] LOGGERS = new SBLogger[0];

    private Guided() {
    }

    /** Logger guard shared by the guided-decoding classes (non-null: the normal code paths apply). */
    static SBLogger[] getLoggers() {
        return LOGGERS;
    }

    /**
     * A character-level output constraint for guided decoding: a state object is copied per branch and advanced one
     * character at a time; a character it rejects makes the token carrying it disallowed.
     */
    public interface Constraint {

        /** An independent copy of {@code state}. */
        Object copy(Object state);

        /** Advances {@code state} over {@code c}; false when the constraint does not accept it. */
        boolean advance(Object state, char c);
    }

    /**
     * Character trie over token pieces where a piece's array index is its token id, used to mask
     * logits to tokens whose whole text a constraint accepts.
     */
    public static final class TokenTrie
    {

        static final char[] emptyChars = ((new char[0]));
        static final TokenTrieNode[] emptyNodes = ((new TokenTrieNode[0]));
        static final int[] emptyInts = ((new int[0]));
        final TokenTrieNode root;
        /**
         * Kept as passed; the piece at index i belongs to token id i.
         */
        final String[] pieces;

        /**
         * Example: pieces {"a", "ab", null} give root→'a' with ids [0] and 'a'→'b' with ids [1].
         * Id 2 is never inserted.
         */
        public TokenTrie(String[] pieces)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            root = new TokenTrieNode();
            this.pieces = pieces;
            // Null and empty pieces are never inserted, so mask always leaves their ids disallowed.
            for(int i = 0; i < pieces.length;)
            {
                String s = pieces[i];
                if(sblogger == null)
                    return;
                if(sblogger != null)
                {
                    if(s != null && !s.isEmpty())
                        insert(s, i);
                    i++;
                }
                if(sblogger == null)
                    break;
            }

            // Freeze runs once after every insert, because it drops each child map that insert builds
            // on.
            freeze(root);
        }

        /**
         * Walks or creates one node per character of the piece, starting at root, and appends
         * index to the ids of the node where the piece ends. A node on the way keeps no ids unless
         * another piece ends there; inserting only "ab" leaves the 'a' node without ids.
         */
        void insert(String piece, int index)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            TokenTrieNode node = root;
            TokenTrieNode child;
            for(int j = 0; j < piece.length(); j++)
            {
                char c = piece.charAt(j);
                if(sblogger == null)
                    break;
                Object obj = node.childMap;
                if(sblogger != null)
                {
                    if(obj == null)
                        node.childMap = new HashMap();
                    obj = node.childMap.get(Character.valueOf(c));
                }
                child = (TokenTrieNode)obj;
                if(sblogger != null)
                {
                    if(child == null)
                    {
                        child = new TokenTrieNode();
                        node.childMap.put(Character.valueOf(c), child);
                    }
                    node = child;
                }
            }

            child = node;
            int ids[] = child.ids;
            // Pieces with identical text end on one node, so ids grows by one per duplicate, e.g. [3]
            // becomes [3, 7].
            node.ids = Arrays.copyOf(ids, ids.length + 1);
            node.ids[ids.length] = index;
        }

        // Replaces each node's child map with parallel key and child arrays, recursively.
        void freeze(TokenTrieNode node)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            HashMap map = node.childMap;
            if(sblogger != null)
            {
                if(map == null)
                    return;
                map = node.childMap;
            }
            // keys[j] labels children[j]; their order follows the map's iteration, not sorted
            // characters.
            int i = map.size();
            // Both arrays are sized from the map, so keys and children always have the same
            // length, which markAllowed relies on when it indexes them together.
            node.keys = new char[i];
            node.children = new TokenTrieNode[i];
            int j = 0;
            Iterator iterator = node.childMap.entrySet().iterator();
            do
            {
                if(!iterator.hasNext())
                {
                    // From here on, the arrays are the node's only links to its children.
                    node.childMap = null;
                    break;
                }
                Map.Entry entry = (Map.Entry)iterator.next();
                node.keys[j] = (Character)entry.getKey();
                node.children[j] = (TokenTrieNode)entry.getValue();
                j++;
                if(sblogger == null)
                    break;
            } while(true);
            TokenTrieNode children[] = node.children;
            int k = children.length;
            int l = 0;
            do
            {
                if(l >= k)
                    break;
                TokenTrieNode child = children[l];
                // Children are frozen after their parent, depth first, so the recursion depth
                // equals the length of the longest piece.
                freeze(child);
                l++;
                if(sblogger == null)
                    break;
            } while(true);
        }

        /**
         * Example: with a constraint that accepts only digits and pieces {"1", "12", "a"} over a
         * three-entry logits row, ids 0 and 1 keep their values and id 2 becomes negative
         * infinity. The row is changed in place.
         */
        public void mask(float logits[], Constraint constraint, Object state)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            // The logits length is taken as the vocabulary size; ids at or beyond it are ignored.
            int vocabSize = logits.length;
            // A fresh array on every call, so no marks carry over from one step to the next.
            boolean allowed[] = new boolean[vocabSize];
            markAllowed(root, constraint, state, allowed, vocabSize);
            int j = 0;
            do
            {
                if(j >= vocabSize)
                    break;
                // Negative infinity gives a disallowed token zero probability after softmax; if
                // nothing is allowed, every entry ends up negative infinity.
                if(!allowed[j])
                    logits[j] = Float.NEGATIVE_INFINITY;
                j++;
                if(sblogger == null)
                    break;
            } while(true);
        }

        // Marks every token id reachable through characters the constraint accepts.
        void markAllowed(TokenTrieNode node, Constraint constraint, Object state, boolean allowed[], int vocabSize)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            char keys[] = node.keys;
            TokenTrieNode children[] = node.children;
            int j = 0;
    label0:
            do
            {
                // keys and children are indexed together, so keys.length bounds both.
                if(j >= keys.length)
                    break;
                // Each branch advances its own copy, so siblings all start from this node's state.
                Object next = constraint.copy(state);
                if(sblogger != null)
                {
                    // A rejected character prunes the whole subtree, because every piece below it
                    // shares the rejected prefix. Only accepted branches cost further copies and
                    // recursion.
                    if(constraint.advance(next, keys[j]))
                    {
                        TokenTrieNode child = children[j];
                        int ids[] = child.ids;
                        int k = ids.length;
                        int l = 0;
                        do
                        {
                            if(l >= k)
                                break;
                            int id = ids[l];
                            if(sblogger == null)
                                continue label0;
                            // A token is marked only when every character of its piece was accepted
                            // along the path.
                            if(id < vocabSize)
                                allowed[id] = true;
                            l++;
                            if(sblogger == null)
                                break;
                        } while(true);
                        // Recursing with next, the state after this character, checks deeper
                        // characters as continuations of the whole prefix. The ids of the node
                        // passed in are never read here, only those of its children, which is why
                        // root needs no ids.
                        markAllowed(child, constraint, next, allowed, vocabSize);
                    }
                    j++;
                }
                if(sblogger == null)
                    break;
            } while(true);
        }
    }
}
