/*
 * Tree node with a parent link, its own child list, and slot -1 until set.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.ArrayList;
import java.util.List;

final class ParseNode {
        ParseNode parent;
        List<ParseNode> children = new ArrayList<>();
        int slot = -1;
        CharPredicate matcher;
    }
