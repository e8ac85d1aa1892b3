/*
 * Trie node with the same layout as MaskNode, holding an ids array, with empty defaults from
 * Guided.TokenTrie.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.HashMap;

final class TokenTrieNode {
    char[] keys = Guided.TokenTrie.emptyChars;
    TokenTrieNode[] children = Guided.TokenTrie.emptyNodes;
    int[] ids = Guided.TokenTrie.emptyInts;
    HashMap<Character, TokenTrieNode> childMap;
}
