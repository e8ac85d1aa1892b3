package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;

/**
 * Agent-specific daily statistics.
 */
public class AgentMetricsService$AgentDailyStats {
        private final String agentId;
        private int executionCount;
        private BigDecimal costSaved = BigDecimal.ZERO;
        private long timeSavedSeconds;

        public AgentMetricsService$AgentDailyStats(String agentId) {
            this.agentId = agentId;
        }

        public synchronized void addMetrics(RoiMetrics metrics) {
            executionCount++;
            costSaved = costSaved.add(metrics.getCostSaved());
            timeSavedSeconds += metrics.getTimeSavedSeconds();
        }

        public String getAgentId() { return agentId; }
        public int getExecutionCount() { return executionCount; }
        public BigDecimal getCostSaved() { return costSaved; }
        public long getTimeSavedSeconds() { return timeSavedSeconds; }
    }
