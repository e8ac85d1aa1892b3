/*
 * Trie node whose arrays start as JsonMask's shared empty arrays; edges begins null.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.HashMap;

final class JsonMaskNode {
        char[] chars = JsonMask.EMPTY_CHARS;
        JsonMaskNode[] children = JsonMask.EMPTY_NODES;
        int[] tokenIds = JsonMask.EMPTY_INTS;
        HashMap<Character, JsonMaskNode> edges;
    }
