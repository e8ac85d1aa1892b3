/*
 * Mutable tree node with parent and child links, a character predicate and an index that starts at
 * -1.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.ArrayList;
import java.util.List;

final class ChildNode {
    List<ChildNode> children = new ArrayList<>();
    ChildNode parent;
    CharPredicate predicate;
    int index = -1;
}
