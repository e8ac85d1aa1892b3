/*
 * Grammar state stack with a deep copy for branching.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.ArrayDeque;

final class StateStack {
        ArrayDeque<GrammarState> states = new ArrayDeque<>();
        boolean finished;
        int depth;

        StateStack copy() {
            var copy = new StateStack();
            copy.finished = this.finished;
            copy.depth = this.depth;
            // toArray lists the top state first.
            GrammarState[] all = this.states.toArray(new GrammarState[0]);
            // push from the bottom up so the copy keeps the original order
            for (int i = all.length - 1; i >= 0; i--) {
                // Each state is copied as well, so the two stacks share no builders or key sets.
                copy.states.push(all[i].copy());
            }
            return copy;
        }
    }
