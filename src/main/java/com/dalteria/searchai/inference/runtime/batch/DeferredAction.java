/*
 * Pairs a ChildNode with a list of callbacks that each take a ChildNode.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.List;
import java.util.function.Consumer;

final class DeferredAction {
    ChildNode node;
    List<Consumer<ChildNode>> actions;

    /**
     * Keeps the given list reference itself, so later changes made through it are seen here.
     */
    DeferredAction(ChildNode node, List<Consumer<ChildNode>> actions) {
        this.node = node;
        this.actions = actions;
    }
}
