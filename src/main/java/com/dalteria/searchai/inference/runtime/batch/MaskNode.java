/*
 * Trie node for JsonMask: childMap is used during insertion, and freeze moves it into the parallel
 * keys and children arrays.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.HashMap;

final class MaskNode {
    char[] keys = JsonMask.EMPTY_CHARS;
    MaskNode[] children = JsonMask.EMPTY_NODES;
    int[] pieceIndices = JsonMask.EMPTY_INTS;
    HashMap<Character, MaskNode> childMap;
}
