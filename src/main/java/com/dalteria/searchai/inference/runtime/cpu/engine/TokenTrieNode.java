/*
 * Trie node like JsonMaskNode, starting with Guided.TokenTrie's shared empty arrays and a null
 * edges map.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.HashMap;

final class TokenTrieNode {
        char[] chars = Guided.TokenTrie.EMPTY_CHARS;
        TokenTrieNode[] children = Guided.TokenTrie.EMPTY_CHILDREN;
        int[] tokenIds = Guided.TokenTrie.EMPTY_TOKEN_IDS;
        HashMap<Character, TokenTrieNode> edges;
    }
