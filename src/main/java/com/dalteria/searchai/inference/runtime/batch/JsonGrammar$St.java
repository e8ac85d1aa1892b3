package com.dalteria.searchai.inference.runtime.batch;

import java.util.ArrayList;
import java.util.List;

/** Mutable JSON-validation state (cheap snapshot via copy). */
public final class JsonGrammar$St {
    int state; boolean inString; int depth; int position; String buffer = "";
    final List<Character> stack = new ArrayList<>();
    public JsonGrammar$St copy(){ JsonGrammar$St c = new JsonGrammar$St(); c.state=state; c.inString=inString; c.depth=depth; c.position=position; c.buffer=buffer; c.stack.addAll(stack); return c; }
}
