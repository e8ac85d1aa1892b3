/*
 * Holds one parse branch: its position in a SchemaNode tree, the token list, counters, text
 * buffers, the set of keys seen so far and a grammar state.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.HashSet;
import java.util.List;

final class ParserBranch {
    SchemaNode current;
    int index;
    List<String> tokens;
    int start;
    int end;
    int count = 0;
    int position = 0;
    StringBuilder buffer;
    StringBuilder pathBuffer;
    HashSet<String> seen;
    JsonGrammar.St grammarState;
    SchemaNode root;

    /**
     * Schema nodes and the token list are shared, while seen, both buffers and grammarState are
     * copied, so the fork can change them apart from the original; null fields stay null.
     */
    ParserBranch copy() {
        ParserBranch c = new ParserBranch();
        c.root = this.root;
        c.position = this.position;
        c.start = this.start;
        c.end = this.end;
        c.count = this.count;
        c.index = this.index;
        c.current = this.current;
        c.tokens = this.tokens;
        if (this.seen != null) {
            c.seen = new HashSet<>(this.seen);
        }

        if (this.buffer != null) {
            c.buffer = new StringBuilder(this.buffer);
        }

        if (this.pathBuffer != null) {
            c.pathBuffer = new StringBuilder(this.pathBuffer);
        }

        if (this.grammarState != null) {
            c.grammarState = this.grammarState.copy();
        }

        return c;
    }
}
