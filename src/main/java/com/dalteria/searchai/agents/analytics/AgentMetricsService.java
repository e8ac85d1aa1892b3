package com.dalteria.searchai.agents.analytics;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.store.AgentExecutionRecord;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Service for managing agent execution metrics and generating analytics summaries.
 */
public class AgentMetricsService {

    private static final SBLogger logger;

    private static volatile AgentMetricsService instance;

    private final RoiCalculator roiCalculator;


    private final AgentCostConfig costConfig;

    // In-memory cache of recent metrics (for quick dashboard access)
    private final Map<String, RoiMetrics> metricsById = new ConcurrentHashMap<>();

    // Maximum cached metrics
    private static final int MAX_CACHED_METRICS = 1000;

    // Daily aggregates cache
    private final Map<String, AgentMetricsService$DailyAggregate> dailyAggregates = new ConcurrentHashMap<>();

    private static final String[] STRINGS;

    static {
        String[] decoded = new String[6];
        int count = decodeStrings(decoded, 0, "", 21, 56);
        decodeStrings(decoded, count, "", 10, 37);
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[3]);
    }

    /**
     * Decodes the length-prefixed segments of an encoded string into target, starting at offset.
     * Returns the next free index.
     */
    private static int decodeStrings(String[] target, int offset, String encoded, int firstLength, int key) {
        int length = encoded.length();
        int segmentLength = firstLength;
        int position = 0;
        while (true) {
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            target[offset++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) {
                return offset;
            }
            segmentLength = encoded.charAt(position);
            position++;
        }
    }

    private AgentMetricsService() {
        this.roiCalculator = new RoiCalculator();
        this.costConfig = AgentCostConfig.getInstance();
    }

    public static AgentMetricsService getInstance() {
        if (instance == null) {
            synchronized (AgentMetricsService.class) {
                if (instance == null) {
                    instance = new AgentMetricsService();
                }
            }
        }
        return instance;
    }

    /**
     * Calculate and record ROI metrics for an execution.
     */
    public RoiMetrics recordExecution(AgentExecutionRecord record) {
        RoiMetrics metrics = roiCalculator.calculate(record);

        // Cache the metrics
        cacheMetrics(metrics);

        // Update daily aggregates
        updateDailyAggregate(metrics);

        return metrics;
    }

    /**
     * Calculate and record ROI from direct values.
     */
    public RoiMetrics recordExecution(
            String executionId,
            String agentId,
            String agentName,
            long durationMs,
            int inputTokens,
            int outputTokens,
            String modelName) {

        RoiMetrics metrics = roiCalculator.calculate(
                executionId, agentId, agentName,
                durationMs, inputTokens, outputTokens, modelName,
                null, null);

        cacheMetrics(metrics);
        updateDailyAggregate(metrics);
        return metrics;
    }

    /**
     * Cache metrics, evicting the oldest entries when over the limit.
     */
    private void cacheMetrics(RoiMetrics metrics) {
        if (metrics.getExecutionId() == null) {
            return;
        }

        metricsById.put(metrics.getExecutionId(), metrics);

        // Evict oldest entries if over limit
        if (metricsById.size() > MAX_CACHED_METRICS) {
            List<Map.Entry<String, RoiMetrics>> sorted = metricsById.entrySet().stream()
                    .sorted(Comparator.comparing(e -> e.getValue().getTimestamp()))
                    .collect(Collectors.toList());

            int toRemove = metricsById.size() - MAX_CACHED_METRICS;
            for (int i = 0; i < toRemove && i < sorted.size(); i++) {
                metricsById.remove(sorted.get(i).getKey());
            }
        }
    }

    /**
     * Update daily aggregate statistics.
     */
    private void updateDailyAggregate(RoiMetrics metrics) {
        String today = LocalDate.now().toString();

        AgentMetricsService$DailyAggregate aggregate = dailyAggregates.computeIfAbsent(
                today, k -> new AgentMetricsService$DailyAggregate(today));

        aggregate.addMetrics(metrics);
    }

    /**
     * Get metrics for a specific execution.
     */
    public RoiMetrics getMetrics(String executionId) {
        return metricsById.get(executionId);
    }

    /**
     * Get recent metrics.
     */
    public List<RoiMetrics> getRecentMetrics(int limit) {
        return metricsById.values().stream()
                .sorted((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Get metrics for an agent.
     */
    public List<RoiMetrics> getMetricsByAgent(String agentId, int limit) {
        return metricsById.values().stream()
                .filter(m -> agentId.equals(m.getAgentId()))
                .sorted((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Get dashboard summary for a time period.
     */
    public AgentMetricsService$DashboardSummary getDashboardSummary(AgentMetricsService$TimePeriod period) {
        AgentMetricsService$DashboardSummary summary = new AgentMetricsService$DashboardSummary();
        summary.setPeriod(period.name());
        summary.setCurrency(costConfig.getCurrency());

        // Get daily aggregates for the period
        LocalDate startDate = resolveStartDate(period);
        LocalDate endDate = LocalDate.now();

        LocalDate current = startDate;
        while (!current.isAfter(endDate)) {
            AgentMetricsService$DailyAggregate daily = dailyAggregates.get(current.toString());
            if (daily != null) {
                summary.addDailyAggregate(daily);
            }
            current = current.plusDays(1);
        }

        // Calculate averages
        summary.complete();

        // Calculate trends by comparing with previous period
        if (period != AgentMetricsService$TimePeriod.ALL_TIME) {
            AgentMetricsService$DashboardSummary previousPeriod = buildPreviousSummary(period);
            summary.calculateTrends(previousPeriod);
        }

        return summary;
    }

    /**
     * Resolve the start date for a time period.
     */
    private LocalDate resolveStartDate(AgentMetricsService$TimePeriod period) {
        LocalDate today = LocalDate.now();
        return switch (period) {
            case THIS_WEEK -> today.minusDays(today.getDayOfWeek().getValue() - 1);
            case THIS_MONTH -> today.withDayOfMonth(1);
            case THIS_YEAR -> today.withDayOfYear(1);
            case TODAY -> today;
            case LAST_30_DAYS -> today.minusDays(30);
            case LAST_90_DAYS -> today.minusDays(90);
            case ALL_TIME -> today.minusYears(10);
        };
    }

    /**
     * Build a summary for the previous equivalent period.
     */
    private AgentMetricsService$DashboardSummary buildPreviousSummary(AgentMetricsService$TimePeriod period) {
        LocalDate startDate = resolveStartDate(period);
        LocalDate endDate = startDate.minusDays(1);
        LocalDate periodStart = startDate.minusDays(
                java.time.temporal.ChronoUnit.DAYS.between(startDate, LocalDate.now()) + 1);

        AgentMetricsService$DashboardSummary previous = new AgentMetricsService$DashboardSummary();
        previous.setCurrency(costConfig.getCurrency());

        LocalDate current = periodStart;
        while (!current.isAfter(endDate)) {
            AgentMetricsService$DailyAggregate daily = dailyAggregates.get(current.toString());
            if (daily != null) {
                previous.addDailyAggregate(daily);
            }
            current = current.plusDays(1);
        }

        previous.complete();
        return previous;
    }

    /**
     * Get breakdown by agent for a time period.
     */
    public Map<String, AgentMetricsService$AgentSummary> getAgentBreakdown(AgentMetricsService$TimePeriod period) {
        Map<String, AgentMetricsService$AgentSummary> breakdown = new LinkedHashMap<>();

        LocalDate startDate = resolveStartDate(period);
        LocalDate endDate = LocalDate.now();

        LocalDate current = startDate;
        while (!current.isAfter(endDate)) {
            AgentMetricsService$DailyAggregate daily = dailyAggregates.get(current.toString());
            if (daily != null) {
                for (Map.Entry<String, AgentMetricsService$AgentDailyStats> entry : daily.getAgentStats().entrySet()) {
                    AgentMetricsService$AgentSummary summary = breakdown.computeIfAbsent(
                            entry.getKey(), AgentMetricsService$AgentSummary::new);
                    summary.addDailyStats(entry.getValue());
                }
            }
            current = current.plusDays(1);
        }

        // Calculate percentages
        BigDecimal totalCostSaved = breakdown.values().stream()
                .map(AgentMetricsService$AgentSummary::getTotalCostSaved)
                .reduce(BigDecimal.ZERO, java.math.BigDecimal::add);

        for (AgentMetricsService$AgentSummary summary : breakdown.values()) {
            summary.complete(totalCostSaved);
        }

        return breakdown;
    }

    /**
     * Get trend data for charts.
     */
    public List<AgentMetricsService$TrendDataPoint> getTrendData(AgentMetricsService$TimePeriod period,
            AgentMetricsService.TrendMetric metric) {
        List<AgentMetricsService$TrendDataPoint> dataPoints = new ArrayList<>();

        LocalDate startDate = resolveStartDate(period);
        LocalDate endDate = LocalDate.now();

        LocalDate current = startDate;
        while (!current.isAfter(endDate)) {
            AgentMetricsService$DailyAggregate daily = dailyAggregates.get(current.toString());

            BigDecimal value = BigDecimal.ZERO;
            if (daily != null) {
                value = switch (metric) {
                    case TIME_SAVED -> new BigDecimal(daily.getTotalTimeSavedSeconds() / 3600.0);
                    case COST_SAVED -> daily.getTotalCostSaved();
                    case ROI_PERCENTAGE -> daily.getAverageRoi();
                    case EXECUTION_COUNT -> new BigDecimal(daily.getExecutionCount());
                    case TOKEN_COST -> daily.getTotalTokenCost();
                };
            }

            dataPoints.add(new AgentMetricsService$TrendDataPoint(current.toString(), value));
            current = current.plusDays(1);
        }

        return dataPoints;
    }

    /**
     * Get current configuration.
     */
    public AgentCostConfig getCostConfig() {
        return costConfig;
    }

    /**
     * Get the ROI calculator.
     */
    public RoiCalculator getRoiCalculator() {
        return roiCalculator;
    }

    /**
     * Clear cached metrics.
     */
    public void clearCache() {
        metricsById.clear();
        dailyAggregates.clear();
        logger.info(STRINGS[0]);
    }

    /**
     * Get service statistics.
     */
    public Map<String, Object> getServiceStats() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put(STRINGS[1], metricsById.size());
        stats.put(STRINGS[5], dailyAggregates.size());
        stats.put(STRINGS[4], costConfig.isRoiEnabled());
        stats.put(STRINGS[2], costConfig.getCurrency());
        return stats;
    }

    /** Values the trend charts show per day. */
    public enum TrendMetric {
        TIME_SAVED, COST_SAVED, ROI_PERCENTAGE, EXECUTION_COUNT, TOKEN_COST
    }
}
