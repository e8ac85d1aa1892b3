package com.dalteria.searchai.inference.runtime.batch;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Per-request sampling & generation controls. */
public final class BatchEngine$SampleParams {
    public int maxTokens = 256;
    public double temperature = 0, topP = 1, repetitionPenalty = 1.0;
    public int topK = 0;
    public double minP = 0.0;
    public double frequencyPenalty = 0.0;
    public double presencePenalty = 0.0;
    public Long seed = null;
    public int minTokens = 0; public boolean ignoreEos = false;
    public List<String> stops = null;
    public Set<Integer> stopTokenIds = null;
    public Map<Integer, Double> logitBias = null;
    public boolean jsonMode = false;
    public Guided$Constraint constraint = null;
}
