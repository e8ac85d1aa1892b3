package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.ArrayList;
import java.util.List;

public final class JsonGrammar$St {
        int mode = 0;
        int depth;
        int position;
        boolean inString;
        String buffer = "";
        final List<Character> stack = new ArrayList<>();

        public JsonGrammar$St copy() {
            JsonGrammar$St state = new JsonGrammar$St();
            state.mode = mode;
            state.depth = depth;
            state.position = position;
            state.inString = inString;
            state.buffer = buffer;
            state.stack.addAll(stack);
            return state;
        }
    }
