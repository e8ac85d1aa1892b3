package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aggregate ROI metrics for multiple executions.
 */
public class RoiCalculator$AggregateRoiMetrics {
    private int executionCount;
    private long totalAgentTimeMs;
    private long totalManualTimeSeconds;
    private long totalTimeSavedSeconds;
    private BigDecimal totalTokenCost = BigDecimal.ZERO;
    private BigDecimal totalComputeCost = BigDecimal.ZERO;
    private BigDecimal totalAgentCost = BigDecimal.ZERO;
    private BigDecimal totalManualCost = BigDecimal.ZERO;
    private BigDecimal totalCostSaved = BigDecimal.ZERO;
    private BigDecimal averageRoiPercent = BigDecimal.ZERO;
    private int totalTokens;
    private String currency = decodedStrings[15];
    private Map<String, RoiCalculator$AgentBreakdown> agentBreakdown = new LinkedHashMap<>();

    public void addExecution(RoiMetrics metrics) {
        executionCount++;
        totalAgentTimeMs += metrics.getAgentTimeMs();
        totalManualTimeSeconds += metrics.getManualTimeSeconds();
        totalTimeSavedSeconds += metrics.getTimeSavedSeconds();
        totalTokenCost = totalTokenCost.add(metrics.getTokenCost());
        totalComputeCost = totalComputeCost.add(metrics.getComputeCost());
        totalAgentCost = totalAgentCost.add(metrics.getTotalAgentCost());
        totalManualCost = totalManualCost.add(metrics.getManualCost());
        totalCostSaved = totalCostSaved.add(metrics.getCostSaved());
        totalTokens += metrics.getTotalTokens();

        // Track per-agent breakdown
        String agentId = metrics.getAgentId();
        agentBreakdown.computeIfAbsent(agentId, k -> new RoiCalculator$AgentBreakdown(agentId))
            .addExecution(metrics);
    }

    public void complete() {
        // Calculate average ROI
        if (totalAgentCost.compareTo(BigDecimal.ZERO) > 0) {
            averageRoiPercent = totalCostSaved.divide(totalAgentCost, 4, RoundingMode.HALF_UP)
                .multiply(new BigDecimal(100))
                .setScale(1, RoundingMode.HALF_UP);
        }

        // Complete agent breakdowns
        for (RoiCalculator$AgentBreakdown breakdown : agentBreakdown.values()) {
            breakdown.complete();
        }
    }

    public double getFteEquivalent() {
        // FTE = Full-Time Equivalent (2080 work hours per year)
        double hoursSaved = totalTimeSavedSeconds / 3600.0;
        return hoursSaved / 2080.0;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[14], executionCount);
        map.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[18], currency);

        Map<String, Object> timeMap = new LinkedHashMap<>();
        timeMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[9], totalAgentTimeMs);
        timeMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[17], totalManualTimeSeconds);
        timeMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[7], totalTimeSavedSeconds);
        timeMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[1], totalTimeSavedSeconds / 3600.0);
        timeMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[16], String.format(RoiCalculator$AggregateRoiMetrics.decodedStrings[0], getFteEquivalent()));
        map.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[6], timeMap);

        Map<String, Object> costMap = new LinkedHashMap<>();
        costMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[11], totalTokenCost);
        costMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[2], totalComputeCost);
        costMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[5], totalAgentCost);
        costMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[10], totalManualCost);
        costMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[3], totalCostSaved);
        costMap.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[8], averageRoiPercent);
        map.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[13], costMap);

        map.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[4], totalTokens);

        Map<String, Object> breakdownMap = new LinkedHashMap<>();
        for (Map.Entry<String, RoiCalculator$AgentBreakdown> entry : agentBreakdown.entrySet()) {
            breakdownMap.put(entry.getKey(), entry.getValue().toMap());
        }
        map.put(RoiCalculator$AggregateRoiMetrics.decodedStrings[12], breakdownMap);

        return map;
    }

    // Getters
    public int getExecutionCount() { return executionCount; }
    public long getTotalAgentTimeMs() { return totalAgentTimeMs; }
    public long getTotalManualTimeSeconds() { return totalManualTimeSeconds; }
    public long getTotalTimeSavedSeconds() { return totalTimeSavedSeconds; }
    public BigDecimal getTotalTokenCost() { return totalTokenCost; }
    public BigDecimal getTotalComputeCost() { return totalComputeCost; }
    public BigDecimal getTotalAgentCost() { return totalAgentCost; }
    public BigDecimal getTotalManualCost() { return totalManualCost; }
    public BigDecimal getTotalCostSaved() { return totalCostSaved; }
    public BigDecimal getAverageRoiPercent() { return averageRoiPercent; }
    public int getTotalTokens() { return totalTokens; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public Map<String, RoiCalculator$AgentBreakdown> getAgentBreakdown() { return agentBreakdown; }
    private static final String[] decodedStrings;

    // Decodes the packed string tables; each table has its own key and is split into length-prefixed chunks
    static {
        String[] strings = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0004';
        int offset = -1;
        int key = 111;
        boolean lastPass = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 95;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 89;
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
            chunkLength = '\u0016';
            offset = -1;
            key = 64;
        }
        decodedStrings = strings;
    }
}
