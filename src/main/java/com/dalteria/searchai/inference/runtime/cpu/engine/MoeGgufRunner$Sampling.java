package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MoeGgufRunner$Sampling {
    public int maxTokens = 256;
    public double temperature = 0.0;
    public double topP = 1.0;
    public double minP = 0.0;
    public int topK = 0;
    public double repetitionPenalty = 1.0;
    public double frequencyPenalty = 0.0;
    public double presencePenalty = 0.0;
    public Long seed = null;
    public int minTokens = 0;
    public boolean ignoreEos = false;
    public List<String> stops = null;
    public Set<Integer> stopTokenIds = null;
    public Map<Integer, Double> logitBias = null;
    public boolean jsonMode = false;
    public Guided$Constraint constraint = null;
    
    public static MoeGgufRunner$Sampling greedy(int maxTokens) { MoeGgufRunner$Sampling s = new MoeGgufRunner$Sampling(); s.maxTokens = maxTokens; return s; }
}
