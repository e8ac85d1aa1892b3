/*
 * Pairs a parse node with a list of consumers that take a parse node; both fields stay mutable.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.List;
import java.util.function.Consumer;

final class DeferredCallbacks {
        ParseNode node;
        List<Consumer<ParseNode>> callbacks;

        DeferredCallbacks(ParseNode node, List<Consumer<ParseNode>> callbacks) {
            this.node = node;
            this.callbacks = callbacks;
        }
    }
