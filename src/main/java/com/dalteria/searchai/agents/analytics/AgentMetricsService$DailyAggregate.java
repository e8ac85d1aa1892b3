package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Daily aggregate statistics.
 */
public class AgentMetricsService$DailyAggregate {
        private final String date;
        private int executionCount;
        private long totalAgentTimeMs;
        private long totalTimeSavedSeconds;
        private BigDecimal totalTokenCost = BigDecimal.ZERO;
        private BigDecimal totalAgentCost = BigDecimal.ZERO;
        private BigDecimal totalManualCost = BigDecimal.ZERO;
        private BigDecimal totalCostSaved = BigDecimal.ZERO;
        private int totalTokens;
        private final Map<String, AgentMetricsService$AgentDailyStats> agentStats = new ConcurrentHashMap<>();

        public AgentMetricsService$DailyAggregate(String date) {
            this.date = date;
        }

        public synchronized void addMetrics(RoiMetrics metrics) {
            executionCount++;
            totalAgentTimeMs += metrics.getAgentTimeMs();
            totalTimeSavedSeconds += metrics.getTimeSavedSeconds();
            totalTokenCost = totalTokenCost.add(metrics.getTokenCost());
            totalAgentCost = totalAgentCost.add(metrics.getTotalAgentCost());
            totalManualCost = totalManualCost.add(metrics.getManualCost());
            totalCostSaved = totalCostSaved.add(metrics.getCostSaved());
            totalTokens += metrics.getTotalTokens();

            // Update agent-specific stats
            agentStats.computeIfAbsent(metrics.getAgentId(), AgentMetricsService$AgentDailyStats::new)
                    .addMetrics(metrics);
        }

        public BigDecimal getAverageRoi() {
            if (totalAgentCost.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }
            return totalCostSaved.divide(totalAgentCost, 2, java.math.RoundingMode.HALF_UP)
                    .multiply(new BigDecimal(100));
        }

        // Getters
        public String getDate() { return date; }
        public int getExecutionCount() { return executionCount; }
        public long getTotalAgentTimeMs() { return totalAgentTimeMs; }
        public long getTotalTimeSavedSeconds() { return totalTimeSavedSeconds; }
        public BigDecimal getTotalTokenCost() { return totalTokenCost; }
        public BigDecimal getTotalAgentCost() { return totalAgentCost; }
        public BigDecimal getTotalManualCost() { return totalManualCost; }
        public BigDecimal getTotalCostSaved() { return totalCostSaved; }
        public int getTotalTokens() { return totalTokens; }
        public Map<String, AgentMetricsService$AgentDailyStats> getAgentStats() { return agentStats; }
    }
