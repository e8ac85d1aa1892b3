package com.dalteria.searchai.inference.runtime.batch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class BatchEngine$Seq {
    public int[] ids;
    int promptTokens, cursor, outputLength;
    final Map<Integer,Integer> tokenCounts = new HashMap<>();
    int startPos;
    int pos, endPos, genTokens;
    int limit, remaining, maxTokens, minTokens, stepCount; double lastLogitSum;
    double temperature, topP = 1.0, repetitionPenalty = 1.0, minP; int topK; double frequencyPenalty, presencePenalty;
    Random rng = BatchEngine.random; boolean ignoreEos; List<String> stops; Set<Integer> stopTokens, stopTokenIds;
    Map<Integer,Double> logitBias; boolean jsonMode; Guided$Constraint constraint; JsonGrammar$St grammarState;
    int[] generatedIds, pendingIds;
    final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    final StringBuilder output = new StringBuilder();
    boolean done, finished = false, cancelled = false;
    String finishReason = BatchEngine$Seq.defaultFinishReason;
    int batchSlot;
    Object userData;
    public BlockingQueue<String> queue(){ return queue; }
    public int promptTokens(){ return promptTokens; }
    public int genTokens(){ return genTokens; }
    public String finishReason(){ return finishReason; }
    private static final String defaultFinishReason;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 95;
                    break;
                case 4:
                    key = 123;
                    break;
                case 5:
                    key = 40;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (42 ^ key));
        }
        defaultFinishReason = new String(chars).intern();
    }
}
