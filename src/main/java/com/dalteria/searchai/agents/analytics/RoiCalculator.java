package com.dalteria.searchai.agents.analytics;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentResponse;
import com.dalteria.searchai.agents.store.AgentExecutionRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ROI Calculator for Agent Analytics
 *
 * <p>Calculates Return on Investment for AI agent executions by comparing:
 * <ul>
 *   <li>Agent API costs (LLM token costs + compute costs)</li>
 *   <li>Value generated (time saved converted to cost savings)</li>
 * </ul>
 */
public class RoiCalculator {

    private static final SBLogger logger;
    private final AgentCostConfig agentCostConfig;
    private static final String[] decodedStrings;

    // Decodes the packed string tables; each table has its own key and is split into length-prefixed chunks
    static {
        String[] strings = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u000b';
        int offset = -1;
        int key = 97;
        boolean lastPass = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 2;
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
            chunkLength = '\u0005';
            offset = -1;
            key = 75;
        }
        decodedStrings = strings;
        logger = LogManager.getLogger(decodedStrings[3]);
    }

    /**
     * Create a ROI calculator with default configuration.
     */
    public RoiCalculator() {
        this.agentCostConfig = AgentCostConfig.getInstance();
    }

    /**
     * Create a ROI calculator with a specific configuration.
     *
     * @param config The agent cost configuration
     */
    public RoiCalculator(AgentCostConfig config) {
        this.agentCostConfig = config;
    }

    /**
     * Calculate ROI metrics from an execution record.
     *
     * @param record The agent execution record
     * @return Calculated ROI metrics
     */
    public RoiMetrics calculate(AgentExecutionRecord record) {
        if (!agentCostConfig.isRoiEnabled()) {
            return createDisabledMetrics(record);
        }

        return calculateMetrics(
            record.getExecutionId(),
            record.getAgentName(),
            record.getAgentName(),
            record.getDurationMs(),
            record.getTokensUsed(),
            0,
            null,
            null,
            null
        );
    }

    /**
     * Calculate ROI metrics from an agent response.
     *
     * @param agentId The agent ID
     * @param agentName The agent name
     * @param response The agent response
     * @param modelName The model used (optional, for token cost calculation)
     * @return Calculated ROI metrics
     */
    public RoiMetrics calculate(
            String agentId,
            String agentName,
            AgentResponse response,
            String modelName) {

        if (!agentCostConfig.isRoiEnabled()) {
            return createDisabledMetrics(agentId, response);
        }

        return calculateMetrics(
            response.getExecutionId(),
            agentId,
            agentName,
            response.getDurationMs(),
            response.getTokensUsed(),
            0,
            modelName,
            null,
            null
        );
    }

    /**
     * Calculate ROI metrics with full parameters.
     *
     * @param executionId Unique execution identifier
     * @param agentId Agent identifier
     * @param agentName Agent display name
     * @param durationMs Execution duration in milliseconds
     * @param inputTokens Input tokens
     * @param outputTokens Output tokens
     * @param modelName LLM model name
     * @param userRole User role for wage lookup (can be null)
     * @param queryType Type of query for task-specific time estimate (can be null)
     * @return Calculated ROI metrics
     */
    public RoiMetrics calculate(
            String executionId,
            String agentId,
            String agentName,
            long durationMs,
            int inputTokens,
            int outputTokens,
            String modelName,
            String userRole,
            String queryType) {

        if (!agentCostConfig.isRoiEnabled()) {
            return createDisabledMetrics(executionId, agentId);
        }

        return calculateMetrics(
            executionId, agentId, agentName, durationMs,
            inputTokens, outputTokens, modelName, userRole, queryType
        );
    }

    /**
     * Internal calculation method.
     */
    private RoiMetrics calculateMetrics(
            String executionId,
            String agentId,
            String agentName,
            long durationMs,
            int inputTokens,
            int outputTokens,
            String modelName,
            String userRole,
            String queryType) {

        try {
            // 1. Calculate Agent Cost
            int tokensUsed = inputTokens + outputTokens;

            BigDecimal tokenCost = BigDecimal.ZERO;
            if (agentCostConfig.isTrackTokenUsage() && tokensUsed > 0) {
                tokenCost = agentCostConfig.calculateTokenCost(modelName, inputTokens, outputTokens);
            }

            BigDecimal computeCost = agentCostConfig.calculateComputeCost(durationMs);
            BigDecimal totalAgentCost = tokenCost.add(computeCost);

            // 2. Calculate Time Saved
            int manualTimeEstimate = agentCostConfig.getManualTimeEstimate(agentId);
            if (queryType != null) {
                int taskTime = agentCostConfig.getTaskTimeEstimate(queryType);
                if (taskTime > 0) {
                    manualTimeEstimate = taskTime;
                }
            }

            int agentTimeSeconds = (int) (durationMs / 1000);
            int timeSaved = Math.max(0, manualTimeEstimate - agentTimeSeconds);

            // 3. Calculate Manual Cost (opportunity cost)
            BigDecimal manualCost = agentCostConfig.calculateManualCost(manualTimeEstimate, userRole);

            // 4. Calculate Cost Saved and ROI
            BigDecimal costSaved = manualCost.subtract(totalAgentCost);
            BigDecimal roiPercent;

            if (totalAgentCost.compareTo(BigDecimal.ZERO) > 0) {
                roiPercent = costSaved.divide(totalAgentCost, 4, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal(100))
                    .setScale(1, RoundingMode.HALF_UP);
            } else {
                roiPercent = costSaved.compareTo(BigDecimal.ZERO) > 0
                    ? new BigDecimal(decodedStrings[6])
                    : BigDecimal.ZERO;
            }

            RoiMetrics metrics = RoiMetrics.builder()
                .executionId(executionId)
                .agentId(agentId)
                .agentName(agentName)
                .timestamp(Instant.now())
                .agentTimeMs(durationMs)
                .manualTimeSeconds(manualTimeEstimate)
                .timeSavedSeconds(timeSaved)
                .tokenCost(tokenCost)
                .computeCost(computeCost)
                .totalAgentCost(totalAgentCost)
                .manualCost(manualCost)
                .costSaved(costSaved)
                .roiPercent(roiPercent)
                .inputTokens(inputTokens)
                .outputTokens(outputTokens)
                .totalTokens(tokensUsed)
                .queryType(queryType)
                .currency(agentCostConfig.getCurrency())
                .build();

            logger.debug(decodedStrings[5] + executionId + decodedStrings[4] +
                         agentId + decodedStrings[1] +
                         costSaved + decodedStrings[9] +
                         roiPercent + "");

            return metrics;

        } catch (Exception e) {
            logger.error(decodedStrings[2] + executionId + decodedStrings[10] + e.getMessage(), e);
            return createErrorMetrics(executionId, agentId, e.getMessage());
        }
    }

    /**
     * Calculate cost saved only (quick calculation).
     *
     * @param agentId The agent ID
     * @param durationMs Execution duration in milliseconds
     * @return Cost saved in currency
     */
    public BigDecimal quickCalculateCostSaved(String agentId, long durationMs) {
        int manualTime = agentCostConfig.getManualTimeEstimate(agentId);
        BigDecimal manualCost = agentCostConfig.calculateManualCost(manualTime, null);
        BigDecimal agentCost = agentCostConfig.calculateComputeCost(durationMs);
        return manualCost.subtract(agentCost);
    }

    /**
     * Calculate time saved in seconds (quick calculation).
     *
     * @param agentId The agent ID
     * @param durationMs Execution duration in milliseconds
     * @return Time saved in seconds
     */
    public int quickCalculateTimeSaved(String agentId, long durationMs) {
        int manualTime = agentCostConfig.getManualTimeEstimate(agentId);
        int agentTime = (int) (durationMs / 1000);
        return Math.max(0, manualTime - agentTime);
    }

    /**
     * Generate a concise display string for ROI metrics.
     *
     * @param agentId The agent ID
     * @param durationMs Execution duration in milliseconds
     * @param tokens Tokens used
     * @param model Model name
     * @return Formatted display string
     */
    public String generateDisplayString(String agentId, long durationMs, int tokens, String model) {
        RoiMetrics metrics = calculate(null, agentId, agentId, durationMs, tokens, 0, model, null, null);
        return metrics.toDisplayString();
    }

    // ==================== Helper Methods ====================

    private RoiMetrics createDisabledMetrics(AgentExecutionRecord record) {
        return RoiMetrics.builder()
            .executionId(record.getExecutionId())
            .agentId(record.getAgentName())
            .agentTimeMs(record.getDurationMs())
            .currency(agentCostConfig.getCurrency())
            .metadata(decodedStrings[0], true)
            .build();
    }

    private RoiMetrics createDisabledMetrics(String agentId, AgentResponse response) {
        return RoiMetrics.builder()
            .executionId(response.getExecutionId())
            .agentId(agentId)
            .agentTimeMs(response.getDurationMs())
            .currency(agentCostConfig.getCurrency())
            .metadata(decodedStrings[8], true)
            .build();
    }

    private RoiMetrics createDisabledMetrics(String executionId, String agentId) {
        return RoiMetrics.builder()
            .executionId(executionId)
            .agentId(agentId)
            .currency(agentCostConfig.getCurrency())
            .metadata(decodedStrings[0], true)
            .build();
    }

    private RoiMetrics createErrorMetrics(String executionId, String agentId, String errorMessage) {
        return RoiMetrics.builder()
            .executionId(executionId)
            .agentId(agentId)
            .currency(agentCostConfig.getCurrency())
            .metadata(decodedStrings[7], errorMessage)
            .build();
    }

    // ==================== Aggregate Calculations ====================

    /**
     * Calculate aggregate ROI metrics from multiple executions.
     *
     * @param records List of execution records
     * @return Aggregate ROI metrics
     */
    public AggregateRoiMetrics calculateAggregate(Iterable<AgentExecutionRecord> records) {
        AggregateRoiMetrics aggregate = new AggregateRoiMetrics();
        aggregate.setCurrency(agentCostConfig.getCurrency());

        for (AgentExecutionRecord record : records) {
            RoiMetrics metrics = calculate(record);
            aggregate.addExecution(metrics);
        }

        aggregate.complete();
        return aggregate;
    }

    /**
     * Per-agent breakdown of ROI metrics.
     */
    public static class AgentBreakdown {
        private final String agentId;
        private int executionCount;
        private BigDecimal totalCostSaved = BigDecimal.ZERO;
        private long totalTimeSavedSeconds;
        private BigDecimal percentageOfTotal = BigDecimal.ZERO;

        public AgentBreakdown(String agentId) {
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
            map.put(AgentBreakdown.decodedStrings[4], agentId);
            map.put(AgentBreakdown.decodedStrings[1], executionCount);
            map.put(AgentBreakdown.decodedStrings[2], totalCostSaved);
            map.put(AgentBreakdown.decodedStrings[0], totalTimeSavedSeconds);
            map.put(AgentBreakdown.decodedStrings[3], percentageOfTotal);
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

    /**
     * Aggregate ROI metrics for multiple executions.
     */
    public static class AggregateRoiMetrics {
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
        private Map<String, AgentBreakdown> agentBreakdown = new LinkedHashMap<>();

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
            agentBreakdown.computeIfAbsent(agentId, k -> new AgentBreakdown(agentId))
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
            for (AgentBreakdown breakdown : agentBreakdown.values()) {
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
            map.put(AggregateRoiMetrics.decodedStrings[14], executionCount);
            map.put(AggregateRoiMetrics.decodedStrings[18], currency);

            Map<String, Object> timeMap = new LinkedHashMap<>();
            timeMap.put(AggregateRoiMetrics.decodedStrings[9], totalAgentTimeMs);
            timeMap.put(AggregateRoiMetrics.decodedStrings[17], totalManualTimeSeconds);
            timeMap.put(AggregateRoiMetrics.decodedStrings[7], totalTimeSavedSeconds);
            timeMap.put(AggregateRoiMetrics.decodedStrings[1], totalTimeSavedSeconds / 3600.0);
            timeMap.put(AggregateRoiMetrics.decodedStrings[16], String.format(AggregateRoiMetrics.decodedStrings[0], getFteEquivalent()));
            map.put(AggregateRoiMetrics.decodedStrings[6], timeMap);

            Map<String, Object> costMap = new LinkedHashMap<>();
            costMap.put(AggregateRoiMetrics.decodedStrings[11], totalTokenCost);
            costMap.put(AggregateRoiMetrics.decodedStrings[2], totalComputeCost);
            costMap.put(AggregateRoiMetrics.decodedStrings[5], totalAgentCost);
            costMap.put(AggregateRoiMetrics.decodedStrings[10], totalManualCost);
            costMap.put(AggregateRoiMetrics.decodedStrings[3], totalCostSaved);
            costMap.put(AggregateRoiMetrics.decodedStrings[8], averageRoiPercent);
            map.put(AggregateRoiMetrics.decodedStrings[13], costMap);

            map.put(AggregateRoiMetrics.decodedStrings[4], totalTokens);

            Map<String, Object> breakdownMap = new LinkedHashMap<>();
            for (Map.Entry<String, AgentBreakdown> entry : agentBreakdown.entrySet()) {
                breakdownMap.put(entry.getKey(), entry.getValue().toMap());
            }
            map.put(AggregateRoiMetrics.decodedStrings[12], breakdownMap);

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
        public Map<String, AgentBreakdown> getAgentBreakdown() { return agentBreakdown; }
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
}
