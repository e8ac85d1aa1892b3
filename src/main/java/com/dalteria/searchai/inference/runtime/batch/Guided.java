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
        final String[] pieces;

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

        void insert(String s, int index)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            TokenTrieNode tokentrienode = root;
            TokenTrieNode tokentrienode1;
            for(int j = 0; j < s.length(); j++)
            {
                char c = s.charAt(j);
                if(sblogger == null)
                    break;
                Object obj = tokentrienode.childMap;
                if(sblogger != null)
                {
                    if(obj == null)
                        tokentrienode.childMap = new HashMap();
                    obj = tokentrienode.childMap.get(Character.valueOf(c));
                }
                tokentrienode1 = (TokenTrieNode)obj;
                if(sblogger != null)
                {
                    if(tokentrienode1 == null)
                    {
                        tokentrienode1 = new TokenTrieNode();
                        tokentrienode.childMap.put(Character.valueOf(c), tokentrienode1);
                    }
                    tokentrienode = tokentrienode1;
                }
            }

            tokentrienode1 = tokentrienode;
            int ai[] = tokentrienode1.ids;
            // Pieces with identical text end on one node, so ids grows by one per duplicate, e.g. [3]
            // becomes [3, 7].
            tokentrienode.ids = Arrays.copyOf(ai, ai.length + 1);
            tokentrienode.ids[ai.length] = index;
        }

        // Replaces each node's child map with parallel key and child arrays, recursively.
        void freeze(TokenTrieNode tokentrienode)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            HashMap hashmap = tokentrienode.childMap;
            if(sblogger != null)
            {
                if(hashmap == null)
                    return;
                hashmap = tokentrienode.childMap;
            }
            // keys[j] labels children[j]; their order follows the map's iteration, not sorted
            // characters.
            int i = hashmap.size();
            tokentrienode.keys = new char[i];
            tokentrienode.children = new TokenTrieNode[i];
            int j = 0;
            Iterator iterator = tokentrienode.childMap.entrySet().iterator();
            do
            {
                if(!iterator.hasNext())
                {
                    tokentrienode.childMap = null;
                    break;
                }
                Map.Entry entry = (Map.Entry)iterator.next();
                tokentrienode.keys[j] = (Character)entry.getKey();
                tokentrienode.children[j] = (TokenTrieNode)entry.getValue();
                j++;
                if(sblogger == null)
                    break;
            } while(true);
            TokenTrieNode atokentrienode[] = tokentrienode.children;
            int k = atokentrienode.length;
            int l = 0;
            do
            {
                if(l >= k)
                    break;
                TokenTrieNode tokentrienode1 = atokentrienode[l];
                freeze(tokentrienode1);
                l++;
                if(sblogger == null)
                    break;
            } while(true);
        }

        public void mask(float af[], Constraint constraint, Object obj)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            // The logits length is taken as the vocabulary size; ids at or beyond it are ignored.
            int i = af.length;
            boolean aflag[] = new boolean[i];
            markAllowed(root, constraint, obj, aflag, i);
            int j = 0;
            do
            {
                if(j >= i)
                    break;
                // Negative infinity gives a disallowed token zero probability after softmax; if
                // nothing is allowed, every entry ends up negative infinity.
                if(!aflag[j])
                    af[j] = (-1.0F / 0.0F);
                j++;
                if(sblogger == null)
                    break;
            } while(true);
        }

        // Marks every token id reachable through characters the constraint accepts.
        void markAllowed(TokenTrieNode tokentrienode, Constraint constraint, Object obj, boolean aflag[], int i)
        {
            SBLogger[] sblogger = Guided.getLoggers();
            char ac[] = tokentrienode.keys;
            TokenTrieNode atokentrienode[] = tokentrienode.children;
            int j = 0;
    label0:
            do
            {
                if(j >= ac.length)
                    break;
                // Each branch advances its own copy, so siblings all start from this node's state.
                Object obj1 = constraint.copy(obj);
                if(sblogger != null)
                {
                    if(constraint.advance(obj1, ac[j]))
                    {
                        TokenTrieNode tokentrienode1 = atokentrienode[j];
                        int ai[] = tokentrienode1.ids;
                        int k = ai.length;
                        int l = 0;
                        do
                        {
                            if(l >= k)
                                break;
                            int j1 = ai[l];
                            if(sblogger == null)
                                continue label0;
                            // A token is marked only when every character of its piece was accepted
                            // along the path.
                            if(j1 < i)
                                aflag[j1] = true;
                            l++;
                            if(sblogger == null)
                                break;
                        } while(true);
                        markAllowed(tokentrienode1, constraint, obj1, aflag, i);
                    }
                    j++;
                }
                if(sblogger == null)
                    break;
            } while(true);
        }
    }
}
