package com.dalteria.searchai.agents.eval;

/** Outcome of an agent evaluation. */
public enum AgentEvaluationResult$Status {
    PENDING, PASSED, FAILED, ERROR
}
