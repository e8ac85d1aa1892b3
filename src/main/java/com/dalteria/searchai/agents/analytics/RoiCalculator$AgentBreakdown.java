package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-agent breakdown of ROI metrics.
 */
public class RoiCalculator$AgentBreakdown {
    private final String agentId;
    private int executionCount;
    private BigDecimal totalCostSaved = BigDecimal.ZERO;
    private long totalTimeSavedSeconds;
    private BigDecimal percentageOfTotal = BigDecimal.ZERO;

    public RoiCalculator$AgentBreakdown(String agentId) {
        this.agentId = agentId;
    }

    public void addExecution(RoiMetrics metrics) {
        executionCount++;
        totalCostSaved = totalCostSaved.add(metrics.getCostSaved());
        totalTimeSavedSeconds += metrics.getTimeSavedSeconds();
    }

    public void complete() {
    }

    public void setPercentageOfTotal(BigDecimal percentage) {
        this.percentageOfTotal = percentage;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(RoiCalculator$AgentBreakdown.decodedStrings[4], agentId);
        map.put(RoiCalculator$AgentBreakdown.decodedStrings[1], executionCount);
        map.put(RoiCalculator$AgentBreakdown.decodedStrings[2], totalCostSaved);
        map.put(RoiCalculator$AgentBreakdown.decodedStrings[0], totalTimeSavedSeconds);
        map.put(RoiCalculator$AgentBreakdown.decodedStrings[3], percentageOfTotal);
        return map;
    }

    // Getters
    public String getAgentId() { return agentId; }
    public int getExecutionCount() { return executionCount; }
    public BigDecimal getTotalCostSaved() { return totalCostSaved; }
    public long getTotalTimeSavedSeconds() { return totalTimeSavedSeconds; }
    private static final String[] decodedStrings;

    // Decodes the packed string tables; each table has its own key and is split into length-prefixed chunks
    static {
        String[] strings = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0015';
        int offset = -1;
        int key = 33;
        boolean lastPass = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 68;
                        break;
                    case 4:
                        mask = 79;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPass) {
                break;
            }
            lastPass = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0011';
            offset = -1;
            key = 14;
        }
        decodedStrings = strings;
    }
}
