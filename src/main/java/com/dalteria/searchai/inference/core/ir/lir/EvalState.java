/*
 * Mutable evaluation state for LIR expressions: name-keyed long and scalar bindings, plus per-node
 * caches for results and constants.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

final class EvalState {
    final Map<String, Long> longVars = new HashMap<>();
    final Map<String, ScalarValue> nodeVars = new HashMap<>();
    /**
     * Keyed by node identity, so two distinct nodes that are equal by value still keep separate
     * cache entries.
     */
    final Map<LIRExprNode, ScalarValue> nodeResults = new IdentityHashMap<>();
    final Map<LIRExprNode, Long> nodeConstants = new IdentityHashMap<>();

    // copies the variable bindings only; per-node caches start empty
    EvalState copy() {
        EvalState copy = new EvalState();
        copy.longVars.putAll(longVars);
        copy.nodeVars.putAll(nodeVars);
        return copy;
    }
}
