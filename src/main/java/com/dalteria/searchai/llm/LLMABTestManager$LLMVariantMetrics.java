package com.dalteria.searchai.llm;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Metrics for a single variant (control or variant)
 */
public class LLMABTestManager$LLMVariantMetrics {
    final LongAdder attemptCount = new LongAdder();
    final LongAdder sampleCount = new LongAdder();
    final LongAdder correctCount = new LongAdder();
    final LongAdder promptTokens = new LongAdder();
    final LongAdder completionTokens = new LongAdder();
    final LongAdder totalTokens = new LongAdder();
    final AtomicLong costMicros = new AtomicLong(0L);
    final LongAdder scoredCount = new LongAdder();
    final LongAdder relevanceSum = new LongAdder();
    final LongAdder coherenceSum = new LongAdder();
    final LongAdder fluencySum = new LongAdder();
    final LongAdder successCount = new LongAdder();
    final LongAdder failureCount = new LongAdder();

    void recordRequest(long promptTokens, int completionTokens, int totalTokens, double costDollars) {
        sampleCount.increment();
        this.promptTokens.add(promptTokens);
        this.completionTokens.add(completionTokens);
        this.totalTokens.add(totalTokens);
        this.costMicros.addAndGet((long)(costDollars * 1_000_000));
    }

    void recordScores(double relevance, double coherence, double fluency) {
        scoredCount.increment();
        relevanceSum.add((long)(relevance * 1000));
        coherenceSum.add((long)(coherence * 1000));
        fluencySum.add((long)(fluency * 1000));
    }

    void recordOutcome(boolean success) {
        if (success) {
            this.successCount.increment();
        } else {
            this.failureCount.increment();
        }
    }

    double averagePromptTokens() {
        long count = sampleCount.sum();
        return count > 0 ? (double) this.promptTokens.sum() / count : 0;
    }

    double averageCompletionTokens() {
        long count = sampleCount.sum();
        return count > 0 ? (double) this.completionTokens.sum() / count : 0;
    }

    double averageTotalTokens() {
        long count = sampleCount.sum();
        return count > 0 ? (double) totalTokens.sum() / count : 0;
    }

    double averageCost() {
        long count = sampleCount.sum();
        return count > 0 ? costMicros.get() / (count * 1E06) : 0;
    }

    double averageRelevance() {
        long count = scoredCount.sum();
        return count > 0 ? relevanceSum.sum() / (count * 1000.0) : 0;
    }

    double averageCoherence() {
        long count = scoredCount.sum();
        return count > 0 ? coherenceSum.sum() / (count * 1000.0) : 0;
    }

    double averageFluency() {
        long count = scoredCount.sum();
        return count > 0 ? fluencySum.sum() / (count * 1000.0) : 0;
    }

    double compositeScore() {
        if (scoredCount.sum() == 0) return 0.5;
        return averageRelevance() * 0.4 + averageCoherence() * 0.3 + averageFluency() * 0.3;
    }

    double successRate() {
        long total = successCount.sum() + failureCount.sum();
        return total > 0 ? successCount.sum() / (double) total : 0.5;
    }

    double correctRate() {
        long count = sampleCount.sum();
        return count > 0 ? correctCount.sum() / (double) count : 0;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[7], attemptCount.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[2], sampleCount.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[8], correctCount.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[9], correctRate());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[3], averagePromptTokens());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[16], promptTokens.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[4], averageCompletionTokens());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[6], averageTotalTokens());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[5], completionTokens.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[14], totalTokens.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[0], costMicros.get() / 1000000.0);
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[12], averageCost());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[11], scoredCount.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[17], averageRelevance());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[19], averageCoherence());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[18], averageFluency());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[13], compositeScore());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[15], successCount.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[10], failureCount.sum());
        map.put(LLMABTestManager$LLMVariantMetrics.lookupKeys[1], successRate());
        return map;
    }

    private static final String[] lookupKeys;

    // Decodes the lookup key table
    static {
        String[] keys = new String[20];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 9;
        int position = -1;
        int seed = 35;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            keys[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = 11;
            position = -1;
            seed = 76;
            lastPart = true;
        }
        lookupKeys = keys;
    }
}
