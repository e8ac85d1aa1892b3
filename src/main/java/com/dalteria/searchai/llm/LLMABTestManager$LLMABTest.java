package com.dalteria.searchai.llm;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Full A/B test configuration
 */
public class LLMABTestManager$LLMABTest {

    final String testId;
    final String taskType;
    final int collectionId;
    String name;
    String description;
    final LLMABTestManager$LLMConfig controlConfig;
    final LLMABTestManager$LLMConfig variantConfig;
    int variantTrafficPercent;  // 0-100, percentage going to variant
    int minSampleSize;          // Minimum samples before declaring winner
    int maxDurationHours;       // Max test duration in hours
    double confidenceLevel;     // Required confidence (0.5-0.99)
    boolean autoPromote;
    final String successMetric;
    Map<String, Double> compositeWeights;

    LLMABTestManager$TestStatus status = LLMABTestManager$TestStatus.CREATED;
    Instant startTime;
    Instant endTime;
    String winner;
    String conclusion;

    // Metrics tracking
    final LLMABTestManager$LLMVariantMetrics controlMetrics = new LLMABTestManager$LLMVariantMetrics();
    final LLMABTestManager$LLMVariantMetrics variantMetrics = new LLMABTestManager$LLMVariantMetrics();

    LLMABTestManager$LLMABTest(String testId, String taskType, int collectionId, String name, String description,
                         LLMABTestManager$LLMConfig controlConfig, LLMABTestManager$LLMConfig variantConfig,
                         int variantTrafficPercent, int minSampleSize, int maxDurationHours,
                         double confidenceLevel, boolean autoPromote, String successMetric,
                         Map<String, Double> compositeWeights) {
        this.testId = testId;
        this.taskType = taskType;
        this.collectionId = collectionId;
        this.name = name;
        this.description = description;
        this.controlConfig = controlConfig;
        this.variantConfig = variantConfig;
        this.variantTrafficPercent = variantTrafficPercent;
        this.minSampleSize = minSampleSize;
        this.maxDurationHours = maxDurationHours;
        this.confidenceLevel = confidenceLevel;
        this.autoPromote = autoPromote;
        this.successMetric = successMetric;
        this.compositeWeights = compositeWeights;
    }

    public String getId() { return testId; }
    public String getTaskType() { return taskType; }
    public int getCollectionId() { return collectionId; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public LLMABTestManager$TestStatus getStatus() { return status; }
    public LLMABTestManager$LLMConfig getControlConfig() { return controlConfig; }
    public LLMABTestManager$LLMConfig getVariantConfig() { return variantConfig; }
    public int getVariantTrafficPercent() { return variantTrafficPercent; }
    public int getMinSampleSize() { return minSampleSize; }
    public int getMaxDurationHours() { return maxDurationHours; }
    public double getConfidenceLevel() { return confidenceLevel; }
    public boolean isAutoPromote() { return autoPromote; }
    public String getSuccessMetric() { return successMetric; }
    public Map<String, Double> getCompositeWeights() { return compositeWeights; }

    // Setters for modification
    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setMinSampleSize(int minSampleSize) { this.minSampleSize = minSampleSize; }
    public void setMaxDurationHours(int maxDurationHours) { this.maxDurationHours = maxDurationHours; }
    public void setConfidenceLevel(double confidenceLevel) { this.confidenceLevel = confidenceLevel; }
    public void setAutoPromote(boolean autoPromote) { this.autoPromote = autoPromote; }
    public void setCompositeWeights(Map<String, Double> compositeWeights) { this.compositeWeights = compositeWeights; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(LLMABTestManager$LLMABTest.lookupKeys[7], testId);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[16], taskType);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[1], collectionId);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[3], name);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[4], description);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[9], controlConfig.toMap());
        map.put(LLMABTestManager$LLMABTest.lookupKeys[11], variantConfig.toMap());
        map.put(LLMABTestManager$LLMABTest.lookupKeys[21], variantTrafficPercent);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[19], minSampleSize);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[0], maxDurationHours);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[20], confidenceLevel);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[17], autoPromote);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[2], successMetric);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[10], compositeWeights);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[8], status.name());
        map.put(LLMABTestManager$LLMABTest.lookupKeys[18], startTime != null ? startTime.toString() : null);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[5], endTime != null ? endTime.toString() : null);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[15], winner);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[12], conclusion);
        map.put(LLMABTestManager$LLMABTest.lookupKeys[14], controlMetrics.toMap());
        map.put(LLMABTestManager$LLMABTest.lookupKeys[13], variantMetrics.toMap());

        // Add current duration
        if (startTime != null) {
            Instant end = endTime != null ? endTime : Instant.now();
            long durationMs = end.toEpochMilli() - startTime.toEpochMilli();
            map.put(LLMABTestManager$LLMABTest.lookupKeys[6], durationMs / 1000 / 60); // minutes
        }

        return map;
    }

    private static final String[] lookupKeys;

    // Decodes the lookup key table
    static {
        String[] keys = new String[22];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 16;
        int position = -1;
        int seed = 54;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 62;
                        break;
                    default:
                        mask = 44;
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
            chunkLength = 15;
            position = -1;
            seed = 84;
            lastPart = true;
        }
        lookupKeys = keys;
    }
}
