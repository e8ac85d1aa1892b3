/*
 * Stack of parse branches with a done flag and a depth; copy makes a deep copy of it.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.ArrayDeque;

final class ParserStack {
    ArrayDeque<ParserBranch> stack = new ArrayDeque<>();
    boolean done;
    int depth;

    ParserStack copy() {
        ParserStack c = new ParserStack();
        c.done = this.done;
        c.depth = this.depth;
        ParserBranch[] arr = this.stack.toArray(new ParserBranch[0]);
        // Push in reverse so the copy keeps the original order.
        for (int i = arr.length - 1; i >= 0; i--) {
            // Each branch is copied as well, so the new stack shares no ParserBranch objects with
            // this one.
            c.stack.push(arr[i].copy());
        }
        return c;
    }
}
