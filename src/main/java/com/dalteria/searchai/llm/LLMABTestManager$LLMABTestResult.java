package com.dalteria.searchai.llm;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of A/B test analysis
 */
public record LLMABTestManager$LLMABTestResult(String testId,
                                    String taskType,
                                    int collectionId,
                                    String status,
                                    long totalSamples,
                                    boolean hasSufficientData,
                                    double controlScore,
                                    double variantScore,
                                    double significance,
                                    boolean isSignificant,
                                    String winner,
                                    double improvement,
                                    Map<String, Object> controlMetrics,
                                    Map<String, Object> variantMetrics,
                                    Map<String, Object> controlConfig,
                                    Map<String, Object> variantConfig,
                                    Instant startTime,
                                    Instant endTime) {
    public boolean hasWinner() {
        return winner != null && !LLMABTestManager$LLMABTestResult.lookupKeys[14].equals(winner) && !LLMABTestManager$LLMABTestResult.lookupKeys[10].equals(winner);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[13], testId);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[18], taskType);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[9], collectionId);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[11], status);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[8], totalSamples);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[17], hasSufficientData);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[12], controlScore);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[19], variantScore);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[1], significance);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[3], isSignificant);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[16], winner);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[6], improvement);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[15], controlMetrics);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[4], variantMetrics);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[0], controlConfig);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[7], variantConfig);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[5], startTime != null ? startTime.toString() : null);
        map.put(LLMABTestManager$LLMABTestResult.lookupKeys[2], endTime != null ? endTime.toString() : null);
        return map;
    }

    private static final String[] lookupKeys;

    // Decodes the lookup key table
    static {
        String[] keys = new String[20];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 13;
        int position = -1;
        int seed = 4;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    case 4:
                        mask = 104;
                        break;
                    case 5:
                        mask = 69;
                        break;
                    default:
                        mask = 70;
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
            chunkLength = 8;
            position = -1;
            seed = 11;
            lastPart = true;
        }
        lookupKeys = keys;
    }
}
