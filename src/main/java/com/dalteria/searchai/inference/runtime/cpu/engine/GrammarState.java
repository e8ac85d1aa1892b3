/*
 * Mutable frame of a JSON grammar walk, with a copy method that lets a caller branch without
 * disturbing the original.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.HashSet;
import java.util.List;

final class GrammarState {
        JsonSchemaNode current;
        JsonGrammar.St frame;
        int depth = 0;
        List<String> names;
        int index;
        int count = 0;
        StringBuilder buffer;
        StringBuilder pendingBuffer;
        HashSet<String> keys;
        JsonSchemaNode root;
        int start;
        int end;

        /**
         * Deep-copies the frame, both builders and the key set, so changes to those in the copy
         * never reach this state; the schema nodes and the names list stay shared, so they must
         * not be mutated through either.
         */
        GrammarState copy() {
            var copy = new GrammarState();
            copy.current = this.current;
            copy.frame = this.frame != null ? this.frame.copy() : null;
            copy.depth = this.depth;
            copy.names = this.names;
            copy.index = this.index;
            copy.count = this.count;
            copy.buffer = this.buffer != null ? new StringBuilder(this.buffer) : null;
            copy.pendingBuffer = this.pendingBuffer != null ? new StringBuilder(this.pendingBuffer) : null;
            copy.keys = this.keys != null ? new HashSet<>(this.keys) : null;
            copy.root = this.root;
            copy.start = this.start;
            copy.end = this.end;
            return copy;
        }
    }
