/*
 * Records per-execution ROI metrics and rolls them up into per-day and per-agent totals for
 * dashboards and charts. Each recorded execution is turned into RoiMetrics by RoiCalculator,
 * stored by execution id in a bounded in-memory map, and added to the aggregate keyed by the
 * current ISO date string. The read methods walk every date from a period's start date to today,
 * look up that day's aggregate, and fold it into DashboardSummary, AgentSummary or TrendDataPoint
 * objects. Both maps live on the single shared instance, are not persisted, and are emptied only
 * by clearCache.
 */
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

    /**
     * Assigned in the static block rather than inline because its name is read from STRINGS, which
     * must be filled first.
     */
    private static final SBLogger logger;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly constructed service.
     */
    private static volatile AgentMetricsService instance;

    /**
     * Turns execution data into RoiMetrics for both recordExecution overloads; getRoiCalculator
     * exposes the same object.
     */
    private final RoiCalculator roiCalculator;


    /**
     * Fetched once in the constructor; it supplies the currency written into every
     * DashboardSummary and the values reported by getServiceStats.
     */
    private final AgentCostConfig costConfig;

    // In-memory cache of recent metrics (for quick dashboard access)
    private final Map<String, RoiMetrics> metricsById = new ConcurrentHashMap<>();

    // Maximum cached metrics
    private static final int MAX_CACHED_METRICS = 1000;

    // Daily aggregates cache
    private final Map<String, DailyAggregate> dailyAggregates = new ConcurrentHashMap<>();

    /**
     * Filled once by the static block. Index 3 names the logger, index 0 is the clearCache log
     * message, and the rest are the keys used in getServiceStats.
     */
    private static final String[] STRINGS;

    static {
        // Six slots are filled by two decode calls; the second starts writing at the index the
        // first returns, so together they must produce exactly six entries.
        String[] decoded = new String[6];
        int count = decodeStrings(decoded, 0, "", 21, 56);
        decodeStrings(decoded, count, "", 10, 37);
        STRINGS = decoded;
        // This has to come after STRINGS is assigned, because the logger name is taken from it.
        logger = LogManager.getLogger(STRINGS[3]);
    }

    /**
     * Decodes the length-prefixed segments of an encoded string into target, starting at offset.
     * Returns the next free index.
     */
    private static int decodeStrings(String[] target, int offset, String encoded, int firstLength, int key) {
        // The input is split into segments. The first segment is firstLength chars long. The char
        // after each segment is read as the next segment's length and is skipped. Each char in a
        // segment is XORed with key ^ mask, where mask is picked from seven fixed values by the
        // char's index modulo 7. Because XOR reverses itself, applying the same key and mask to a
        // segment restores it. The method returns the next free slot in target.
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
                // The mask index restarts at zero for every segment, so the same char at the same
                // offset in two segments is changed the same way.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes equal decoded strings share one instance.
            target[offset++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) {
                return offset;
            }
            // The length char is not decoded. Position then moves past it, to the first char of
            // the next segment.
            segmentLength = encoded.charAt(position);
            position++;
        }
    }

    /**
     * Private so that getInstance is the only way to create the service. The cost config is
     * fetched once here and never refreshed.
     */
    private AgentMetricsService() {
        this.roiCalculator = new RoiCalculator();
        this.costConfig = AgentCostConfig.getInstance();
    }

    /**
     * The instance is created lazily on the first call. The second null check inside the lock
     * stops two threads that both saw null from each building a service and splitting the caches
     * between them.
     */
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
        // The object returned is the one stored in the cache and added to today's aggregate, so
        // callers see exactly what the dashboards will count.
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

        // Follows the same path as the record-based overload. The last two calculator arguments
        // are passed as null.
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
        // Metrics without an id are left out of the lookup cache. They are still counted, because
        // the callers run updateDailyAggregate separately afterwards.
        if (metrics.getExecutionId() == null) {
            return;
        }

        // A repeated execution id replaces the earlier entry and does not grow the map, but
        // updateDailyAggregate still adds the repeat to the day's totals.
        metricsById.put(metrics.getExecutionId(), metrics);

        // Evict oldest entries if over limit
        if (metricsById.size() > MAX_CACHED_METRICS) {
            // Sorting a snapshot of all entries by timestamp, oldest first, lets the loop below
            // remove the oldest ones. This full sort runs on every insert made while the map is
            // over the limit.
            List<Map.Entry<String, RoiMetrics>> sorted = metricsById.entrySet().stream()
                    .sorted(Comparator.comparing(e -> e.getValue().getTimestamp()))
                    .collect(Collectors.toList());

            // Usually this is one: after the 1001st put, 1001 - 1000 = 1. Concurrent puts can
            // raise it, and the bound on sorted.size keeps the loop within the snapshot.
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
        // The bucket is chosen by the day the metrics are recorded, using the system clock and
        // time zone, not by the metrics' own timestamp. The yyyy-MM-dd form matches the keys that
        // the read methods build with LocalDate.toString.
        String today = LocalDate.now().toString();

        // computeIfAbsent creates the day's aggregate atomically, so concurrent recorders share
        // one object. The synchronized addMetrics then keeps their totals from overwriting each
        // other.
        DailyAggregate aggregate = dailyAggregates.computeIfAbsent(
                today, k -> new DailyAggregate(today));

        aggregate.addMetrics(metrics);
    }

    /**
     * Get metrics for a specific execution.
     */
    public RoiMetrics getMetrics(String executionId) {
        // Returns null for an id that was never cached, had no id, or has already been evicted.
        return metricsById.get(executionId);
    }

    /**
     * Get recent metrics.
     */
    public List<RoiMetrics> getRecentMetrics(int limit) {
        // Sorted newest first, then cut to limit entries. A negative limit makes Stream.limit
        // throw IllegalArgumentException.
        return metricsById.values().stream()
                .sorted((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Get metrics for an agent.
     */
    public List<RoiMetrics> getMetricsByAgent(String agentId, int limit) {
        // Comparing with agentId.equals skips cached entries whose agent id is null. A null
        // argument throws NullPointerException once any metrics are cached.
        return metricsById.values().stream()
                .filter(m -> agentId.equals(m.getAgentId()))
                .sorted((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Get dashboard summary for a time period.
     */
    public DashboardSummary getDashboardSummary(TimePeriod period) {
        // Days with no aggregate add nothing. complete must run before calculateTrends, because
        // the ROI trend compares the averageRoi values that complete sets. For ALL_TIME no trends
        // are computed, so they stay null and are left out of toMap.
        DashboardSummary summary = new DashboardSummary();
        summary.setPeriod(period.name());
        summary.setCurrency(costConfig.getCurrency());

        // Get daily aggregates for the period
        LocalDate startDate = resolveStartDate(period);
        // The end date is included, so today's partial totals are part of every period.
        LocalDate endDate = LocalDate.now();

        LocalDate current = startDate;
        while (!current.isAfter(endDate)) {
            DailyAggregate daily = dailyAggregates.get(current.toString());
            if (daily != null) {
                summary.addDailyAggregate(daily);
            }
            current = current.plusDays(1);
        }

        // Calculate averages
        summary.complete();

        // Calculate trends by comparing with previous period
        if (period != TimePeriod.ALL_TIME) {
            // The earlier window has the same number of days as this one, so each trend is a
            // percent change between two windows of equal length.
            DashboardSummary previousPeriod = buildPreviousSummary(period);
            summary.calculateTrends(previousPeriod);
        }

        return summary;
    }

    /**
     * Resolve the start date for a time period.
     */
    private LocalDate resolveStartDate(TimePeriod period) {
        // For THIS_WEEK the week starts on Monday, because getValue returns 1 for Monday. On a
        // Wednesday (value 3) it goes back 2 days. LAST_30_DAYS goes back 30 days, and the
        // inclusive loops then cover 31 dates. ALL_TIME reaches ten years back, so each walk does
        // more than 3650 map lookups.
        LocalDate today = LocalDate.now();
        // This switch expression covers every TimePeriod constant without a default, so adding a
        // constant will not compile until it gets a case here.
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
    private DashboardSummary buildPreviousSummary(TimePeriod period) {
        // Builds the window that ends the day before this period starts and has the same length.
        // Example for THIS_MONTH on the 10th: start is the 1st, and DAYS.between gives 9. Adding 1
        // gives 10, so periodStart is 10 days before the 1st and the end is the day before the
        // 1st. That is 10 days, matching the 10 days of the current window. For TODAY only
        // yesterday is summed.
        LocalDate startDate = resolveStartDate(period);
        LocalDate endDate = startDate.minusDays(1);
        LocalDate periodStart = startDate.minusDays(
                java.time.temporal.ChronoUnit.DAYS.between(startDate, LocalDate.now()) + 1);

        DashboardSummary previous = new DashboardSummary();
        // The period is left unset because only the totals and averageRoi of this summary are
        // read, by calculateTrends.
        previous.setCurrency(costConfig.getCurrency());

        LocalDate current = periodStart;
        while (!current.isAfter(endDate)) {
            DailyAggregate daily = dailyAggregates.get(current.toString());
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
    public Map<String, AgentSummary> getAgentBreakdown(TimePeriod period) {
        // LinkedHashMap keeps agents in the order they are first seen while walking dates from
        // oldest to newest.
        Map<String, AgentSummary> breakdown = new LinkedHashMap<>();

        LocalDate startDate = resolveStartDate(period);
        LocalDate endDate = LocalDate.now();

        LocalDate current = startDate;
        while (!current.isAfter(endDate)) {
            DailyAggregate daily = dailyAggregates.get(current.toString());
            if (daily != null) {
                // getAgentStats returns the live ConcurrentHashMap. Iterating it while today's
                // aggregate is being updated does not throw, but may or may not include the newest
                // updates.
                for (Map.Entry<String, AgentDailyStats> entry : daily.getAgentStats().entrySet()) {
                    AgentSummary summary = breakdown.computeIfAbsent(
                            entry.getKey(), AgentSummary::new);
                    summary.addDailyStats(entry.getValue());
                }
            }
            current = current.plusDays(1);
        }

        // Calculate percentages
        BigDecimal totalCostSaved = breakdown.values().stream()
                .map(AgentSummary::getTotalCostSaved)
                .reduce(BigDecimal.ZERO, java.math.BigDecimal::add);

        // Percentages need the grand total, so complete runs only after every day has been added.
        // If the total is zero or less, every percentage stays zero.
        for (AgentSummary summary : breakdown.values()) {
            summary.complete(totalCostSaved);
        }

        return breakdown;
    }

    /**
     * Get trend data for charts.
     */
    public List<TrendDataPoint> getTrendData(TimePeriod period,
            AgentMetricsService.TrendMetric metric) {
        // One point is added for every date in the range, with zero on days without data, so a
        // chart gets a series with no gaps; LAST_30_DAYS yields 31 points.
        List<TrendDataPoint> dataPoints = new ArrayList<>();

        LocalDate startDate = resolveStartDate(period);
        LocalDate endDate = LocalDate.now();

        LocalDate current = startDate;
        while (!current.isAfter(endDate)) {
            DailyAggregate daily = dailyAggregates.get(current.toString());

            BigDecimal value = BigDecimal.ZERO;
            if (daily != null) {
                value = switch (metric) {
                    // Seconds are converted to hours through a double, and new BigDecimal(double)
                    // keeps the exact binary value. 5400 s gives exactly 1.5, but 1000 s gives a
                    // long expansion close to 0.2778.
                    case TIME_SAVED -> new BigDecimal(daily.getTotalTimeSavedSeconds() / 3600.0);
                    case COST_SAVED -> daily.getTotalCostSaved();
                    // Each day's ROI is that day's own saved-to-cost ratio. Days are never
                    // averaged together here.
                    case ROI_PERCENTAGE -> daily.getAverageRoi();
                    case EXECUTION_COUNT -> new BigDecimal(daily.getExecutionCount());
                    case TOKEN_COST -> daily.getTotalTokenCost();
                };
            }

            dataPoints.add(new TrendDataPoint(current.toString(), value));
            current = current.plusDays(1);
        }

        return dataPoints;
    }

    /**
     * Get current configuration.
     */
    public AgentCostConfig getCostConfig() {
        // Returns the config captured at construction.
        return costConfig;
    }

    /**
     * Get the ROI calculator.
     */
    public RoiCalculator getRoiCalculator() {
        // Returns the same calculator used by both recordExecution overloads.
        return roiCalculator;
    }

    /**
     * Clear cached metrics.
     */
    public void clearCache() {
        // Both maps are emptied, so until new executions are recorded every summary, breakdown and
        // trend shows zeros, and getMetrics returns null.
        metricsById.clear();
        dailyAggregates.clear();
        logger.info(STRINGS[0]);
    }

    /**
     * Get service statistics.
     */
    public Map<String, Object> getServiceStats() {
        // Insertion order is kept. The values are the cached metric count, the number of day
        // buckets, the config's ROI flag and the currency.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put(STRINGS[1], metricsById.size());
        stats.put(STRINGS[5], dailyAggregates.size());
        stats.put(STRINGS[4], costConfig.isRoiEnabled());
        stats.put(STRINGS[2], costConfig.getCurrency());
        return stats;
    }

    /** Values the trend charts show per day. */
    public enum TrendMetric {
        /**
         * getTrendData uses each constant to pick one DailyAggregate figure per day.
         */
        TIME_SAVED, COST_SAVED, ROI_PERCENTAGE, EXECUTION_COUNT, TOKEN_COST
    }

    /**
     * Agent-specific daily statistics.
     */
    public static class AgentDailyStats {
            /**
             * The agent this day's figures belong to. It is also the key under which the owning
             * DailyAggregate stores them.
             */
            private final String agentId;
            private int executionCount;
            private BigDecimal costSaved = BigDecimal.ZERO;
            private long timeSavedSeconds;

            public AgentDailyStats(String agentId) {
                this.agentId = agentId;
            }

            /**
             * This is called from DailyAggregate.addMetrics while that aggregate's lock is held.
             * It adds one execution's saved cost and saved time.
             */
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

    /**
     * Agent usage summary.
     */
    public static class AgentSummary {
            /**
             * These fields are running sums over every day in the breakdown range, filled by
             * addDailyStats.
             */
            private final String agentId;
            private int executionCount;
            private BigDecimal totalCostSaved = BigDecimal.ZERO;
            private long totalTimeSavedSeconds;
            /**
             * Stays zero until complete is given a positive grand total.
             */
            private BigDecimal percentageOfTotal = BigDecimal.ZERO;

            /**
             * Supplies the five keys used by toMap.
             */
            private static final String[] STRINGS;

            static {
                // Five slots are filled by two decode calls; the second continues at the index the
                // first returns.
                String[] decoded = new String[5];
                int count = decodeStrings(decoded, 0, "", 21, 80);
                decodeStrings(decoded, count, "", 7, 125);
                STRINGS = decoded;
            }

            /**
             * Decodes the length-prefixed segments of an encoded string into target, starting at offset.
             * Returns the next free index.
             */
            private static int decodeStrings(String[] target, int offset, String encoded, int firstLength, int key) {
                // Uses the same segment-and-XOR scheme as the outer class's decoder, but with its
                // own table of seven masks.
                int length = encoded.length();
                int segmentLength = firstLength;
                int position = 0;
                while (true) {
                    char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
                    for (int j = 0; j < chars.length; j++) {
                        int mask;
                        switch (j % 7) {
                            case 0:
                                mask = 38;
                                break;
                            case 1:
                                mask = 59;
                                break;
                            case 2:
                                mask = 69;
                                break;
                            case 3:
                                mask = 97;
                                break;
                            case 4:
                                mask = 49;
                                break;
                            case 5:
                                mask = 91;
                                break;
                            default:
                                mask = 106;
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

            public AgentSummary(String agentId) {
                this.agentId = agentId;
            }

            /**
             * Called once per day in the range, so an agent active on 3 days gets three calls, and
             * its counts and savings are summed.
             */
            public void addDailyStats(AgentDailyStats daily) {
                executionCount += daily.getExecutionCount();
                totalCostSaved = totalCostSaved.add(daily.getCostSaved());
                totalTimeSavedSeconds += daily.getTimeSavedSeconds();
            }

            /**
             * Divides this agent's savings by the grand total at 4 decimal places, then multiplies
             * by 100. Example: 25 of 200 gives 0.1250, which becomes 12.5000. With a total of zero
             * or less, the percentage keeps its zero default and no division happens.
             */
            public void complete(BigDecimal total) {
                if (total.compareTo(BigDecimal.ZERO) > 0) {
                    percentageOfTotal = totalCostSaved
                            .divide(total, 4, java.math.RoundingMode.HALF_UP)
                            .multiply(new BigDecimal(100));
                }
            }

            /**
             * Amounts and counts are kept as numbers. Only the percentage is rounded half up to
             * one decimal and converted to a string, so 12.5000 becomes "12.5".
             */
            public Map<String, Object> toMap() {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put(STRINGS[3], agentId);
                map.put(STRINGS[4], executionCount);
                map.put(STRINGS[1], totalCostSaved);
                map.put(STRINGS[0], totalTimeSavedSeconds);
                map.put(STRINGS[2], percentageOfTotal.setScale(1, java.math.RoundingMode.HALF_UP) + "");
                return map;
            }

            public String getAgentId() { return agentId; }
            public int getExecutionCount() { return executionCount; }
            public BigDecimal getTotalCostSaved() { return totalCostSaved; }
            public long getTotalTimeSavedSeconds() { return totalTimeSavedSeconds; }
            public BigDecimal getPercentageOfTotal() { return percentageOfTotal; }
        }

    /**
     * Daily aggregate statistics.
     */
    public static class DailyAggregate {
            /**
             * The yyyy-MM-dd key under which the service stores this aggregate.
             */
            private final String date;
            private int executionCount;
            private long totalAgentTimeMs;
            private long totalTimeSavedSeconds;
            private BigDecimal totalTokenCost = BigDecimal.ZERO;
            private BigDecimal totalAgentCost = BigDecimal.ZERO;
            private BigDecimal totalManualCost = BigDecimal.ZERO;
            private BigDecimal totalCostSaved = BigDecimal.ZERO;
            private int totalTokens;
            /**
             * A ConcurrentHashMap lets getAgentBreakdown iterate per-agent stats while
             * recordExecution is still adding to the same day.
             */
            private final Map<String, AgentDailyStats> agentStats = new ConcurrentHashMap<>();

            public DailyAggregate(String date) {
                this.date = date;
            }

            /**
             * Synchronized so that concurrent recordings on the same day do not lose increments.
             * Each call adds one execution to every total and to that agent's own entry.
             */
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
                agentStats.computeIfAbsent(metrics.getAgentId(), AgentDailyStats::new)
                        .addMetrics(metrics);
            }

            /**
             * Divides saved cost by agent cost, rounded half up to 2 places, then multiplies by
             * 100. Example: 30 over 40 gives 0.75, which becomes 75.00. Because rounding happens
             * before the multiplication, 1 over 3 gives 33.00, not 33.33. A zero agent cost
             * returns zero instead of dividing by zero.
             */
            public BigDecimal getAverageRoi() {
                if (totalAgentCost.compareTo(BigDecimal.ZERO) == 0) {
                    return BigDecimal.ZERO;
                }
                return totalCostSaved.divide(totalAgentCost, 2, java.math.RoundingMode.HALF_UP)
                        .multiply(new BigDecimal(100));
            }

            // Getters
            public String getDate() { return date; }
            /**
             * These getters read without taking the lock used by addMetrics.
             */
            public int getExecutionCount() { return executionCount; }
            public long getTotalAgentTimeMs() { return totalAgentTimeMs; }
            public long getTotalTimeSavedSeconds() { return totalTimeSavedSeconds; }
            public BigDecimal getTotalTokenCost() { return totalTokenCost; }
            public BigDecimal getTotalAgentCost() { return totalAgentCost; }
            public BigDecimal getTotalManualCost() { return totalManualCost; }
            public BigDecimal getTotalCostSaved() { return totalCostSaved; }
            public int getTotalTokens() { return totalTokens; }
            public Map<String, AgentDailyStats> getAgentStats() { return agentStats; }
        }

    /**
     * Dashboard summary for a time period.
     */
    public static class DashboardSummary {
            /**
             * The label comes from TimePeriod.name in getDashboardSummary. Summaries built for the
             * previous window leave it null.
             */
            private String period;
            private String currency;
            private int executionCount;
            private long totalTimeSavedSeconds;
            private BigDecimal totalCostSaved = BigDecimal.ZERO;
            private BigDecimal totalAgentCost = BigDecimal.ZERO;
            private BigDecimal averageRoi = BigDecimal.ZERO;
            /**
             * Set by complete from the total saved seconds.
             */
            private double fteEquivalent;

            // Trends (change from previous period)
            private Double timeSavedTrend;
            /**
             * All four trend fields stay null unless calculateTrends finds a positive value in the
             * previous period. toMap leaves out the null ones.
             */
            private Double costSavedTrend;
            private Double roiTrend;
            private Double executionCountTrend;

            /**
             * Supplies the 22 keys, suffixes and format patterns used by toMap.
             */
            private static final String[] STRINGS;

            static {
                String[] decoded = new String[22];
                int count = decodeStrings(decoded, 0, "", 9, 123);
                decodeStrings(decoded, count, "", 5, 89);
                STRINGS = decoded;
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
                                mask = 22;
                                break;
                            case 1:
                                mask = 2;
                                break;
                            case 2:
                                mask = 16;
                                break;
                            case 3:
                                mask = 38;
                                break;
                            case 4:
                                mask = 67;
                                break;
                            case 5:
                                mask = 53;
                                break;
                            default:
                                mask = 119;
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

            /**
             * Only four figures are carried over from each day: count, saved seconds, saved cost
             * and agent cost. Token cost, manual cost, tokens and agent time are not summed here.
             */
            public void addDailyAggregate(DailyAggregate daily) {
                executionCount += daily.getExecutionCount();
                totalTimeSavedSeconds += daily.getTotalTimeSavedSeconds();
                totalCostSaved = totalCostSaved.add(daily.getTotalCostSaved());
                totalAgentCost = totalAgentCost.add(daily.getTotalAgentCost());
            }

            /**
             * averageRoi uses the same formula as DailyAggregate.getAverageRoi, but on the whole
             * period's totals, so it is not a mean of the daily ROI values. It stays zero when
             * agent cost is not positive. For FTE, seconds become hours and are divided by 2080:
             * 7,488,000 s is 2080 h, which gives 1.0.
             */
            public void complete() {
                if (totalAgentCost.compareTo(BigDecimal.ZERO) > 0) {
                    averageRoi = totalCostSaved.divide(totalAgentCost, 2, java.math.RoundingMode.HALF_UP)
                            .multiply(new BigDecimal(100));
                }

                // Calculate FTE equivalent (2080 working hours per year)
                fteEquivalent = (totalTimeSavedSeconds / 3600.0) / 2080.0;
            }

            /**
             * Each trend is a percent change, (current - previous) / previous × 100. Example: 120
             * executions against 100 gives 20.0. A trend is set only when the previous value is
             * positive, which avoids division by zero and leaves it null otherwise. The cost and
             * ROI trends divide at 4 decimal places before multiplying, so they resolve to 0.01
             * percent.
             */
            public void calculateTrends(DashboardSummary previous) {
                if (previous.executionCount > 0) {
                    executionCountTrend = ((double) executionCount - previous.executionCount)
                            / previous.executionCount * 100;
                }

                if (previous.totalTimeSavedSeconds > 0) {
                    timeSavedTrend = ((double) totalTimeSavedSeconds - previous.totalTimeSavedSeconds)
                            / previous.totalTimeSavedSeconds * 100;
                }

                if (previous.totalCostSaved.compareTo(BigDecimal.ZERO) > 0) {
                    costSavedTrend = totalCostSaved.subtract(previous.totalCostSaved)
                            .divide(previous.totalCostSaved, 4, java.math.RoundingMode.HALF_UP)
                            .multiply(new BigDecimal(100))
                            .doubleValue();
                }

                if (previous.averageRoi.compareTo(BigDecimal.ZERO) > 0) {
                    roiTrend = averageRoi.subtract(previous.averageRoi)
                            .divide(previous.averageRoi, 4, java.math.RoundingMode.HALF_UP)
                            .multiply(new BigDecimal(100))
                            .doubleValue();
                }
            }

            /**
             * Builds a nested map. The top level holds period, currency, a metrics map with time,
             * cost, ROI and FTE sub-maps, the count and the agent cost. Each sub-map pairs a
             * rounded display string with the raw value, and a trend entry is added only when that
             * trend is not null.
             */
            public Map<String, Object> toMap() {
                Map<String, Object> baseStats = new LinkedHashMap<>();
                baseStats.put(STRINGS[2], period);
                baseStats.put(STRINGS[10], currency);

                Map<String, Object> metrics = new LinkedHashMap<>();

                // Time Saved
                Map<String, Object> timeSaved = new LinkedHashMap<>();
                // Integer division truncates, so 5399 s shows as 1 hour.
                long totalHours = totalTimeSavedSeconds / 3600;
                timeSaved.put(STRINGS[6], totalHours + STRINGS[18]);
                timeSaved.put(STRINGS[14], totalTimeSavedSeconds);
                if (timeSavedTrend != null) {
                    timeSaved.put(STRINGS[19], String.format(STRINGS[17], timeSavedTrend));
                }
                metrics.put(STRINGS[0], timeSaved);

                // Cost Saved
                Map<String, Object> costSaved = new LinkedHashMap<>();
                // Rounds half up to a whole number before converting to a string, so 12.5 shows as
                // "13". The unrounded BigDecimal is stored next to it.
                costSaved.put(STRINGS[3], totalCostSaved.setScale(0, java.math.RoundingMode.HALF_UP) + "");
                costSaved.put(STRINGS[11], totalCostSaved);
                if (costSavedTrend != null) {
                    costSaved.put(STRINGS[20], String.format(STRINGS[15], costSavedTrend));
                }
                metrics.put(STRINGS[8], costSaved);

                // ROI
                Map<String, Object> roi = new LinkedHashMap<>();
                roi.put(STRINGS[3], averageRoi.setScale(0, java.math.RoundingMode.HALF_UP) + "");
                roi.put(STRINGS[5], averageRoi);
                if (roiTrend != null) {
                    roi.put(STRINGS[20], String.format(STRINGS[15], roiTrend));
                }
                metrics.put(STRINGS[21], roi);

                // FTE Equivalent
                Map<String, Object> fte = new LinkedHashMap<>();
                // The FTE double is formatted with a pattern from STRINGS.
                fte.put(STRINGS[3], String.format(STRINGS[4], fteEquivalent));
                fte.put(STRINGS[13], STRINGS[12]);
                metrics.put(STRINGS[9], fte);

                baseStats.put(STRINGS[1], metrics);
                baseStats.put(STRINGS[7], executionCount);
                baseStats.put(STRINGS[16], totalAgentCost);

                return baseStats;
            }

            // Getters
            public String getPeriod() { return period; }
            /**
             * Callers must set this themselves. getDashboardSummary does so, and
             * buildPreviousSummary does not.
             */
            public void setPeriod(String period) { this.period = period; }
            public String getCurrency() { return currency; }
            public void setCurrency(String currency) { this.currency = currency; }
            public int getExecutionCount() { return executionCount; }
            public long getTotalTimeSavedSeconds() { return totalTimeSavedSeconds; }
            public BigDecimal getTotalCostSaved() { return totalCostSaved; }
            public BigDecimal getAverageRoi() { return averageRoi; }
            public double getFteEquivalent() { return fteEquivalent; }
        }

    /** Periods the agent metrics are summed over. */
    public enum TimePeriod {
        /**
         * resolveStartDate gives each constant a start date. Every period ends today, inclusive.
         */
        TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR, LAST_30_DAYS, LAST_90_DAYS, ALL_TIME
    }

    /**
     * Trend data point for charts.
     */
    public static class TrendDataPoint {
            /**
             * The day's yyyy-MM-dd string, in the same form as the aggregate keys.
             */
            private final String date;
            private final BigDecimal value;

            private static final String[] STRINGS;

            static {
                // A single decode call fills both slots, so its return value is not needed.
                String[] decoded = new String[2];
                decodeStrings(decoded, 0, "", 4, 54);
                STRINGS = decoded;
            }

            /**
             * Decodes the length-prefixed segments of an encoded string into target, starting at offset.
             * Returns the next free index.
             */
            private static int decodeStrings(String[] target, int offset, String encoded, int firstLength, int key) {
                // Uses the same segment-and-XOR scheme as the other decoders, but with this
                // class's own mask table.
                int length = encoded.length();
                int segmentLength = firstLength;
                int position = 0;
                while (true) {
                    char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
                    for (int j = 0; j < chars.length; j++) {
                        int mask;
                        switch (j % 7) {
                            case 0:
                                mask = 51;
                                break;
                            case 1:
                                mask = 59;
                                break;
                            case 2:
                                mask = 95;
                                break;
                            case 3:
                                mask = 69;
                                break;
                            case 4:
                                mask = 71;
                                break;
                            case 5:
                                mask = 17;
                                break;
                            default:
                                mask = 58;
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

            public TrendDataPoint(String date, BigDecimal value) {
                this.date = date;
                this.value = value;
            }

            public String getDate() { return date; }
            public BigDecimal getValue() { return value; }

            /**
             * Two entries, the date string and the value, under the keys in STRINGS. Insertion
             * order is kept.
             */
            public Map<String, Object> toMap() {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put(STRINGS[0], date);
                map.put(STRINGS[1], value);
                return map;
            }
        }
}
