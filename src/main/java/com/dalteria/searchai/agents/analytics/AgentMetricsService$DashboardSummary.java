package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dashboard summary for a time period.
 */
public class AgentMetricsService$DashboardSummary {
        private String period;
        private String currency;
        private int executionCount;
        private long totalTimeSavedSeconds;
        private BigDecimal totalCostSaved = BigDecimal.ZERO;
        private BigDecimal totalAgentCost = BigDecimal.ZERO;
        private BigDecimal averageRoi = BigDecimal.ZERO;
        private double fteEquivalent;

        // Trends (change from previous period)
        private Double timeSavedTrend;
        private Double costSavedTrend;
        private Double roiTrend;
        private Double executionCountTrend;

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

        public void addDailyAggregate(AgentMetricsService$DailyAggregate daily) {
            executionCount += daily.getExecutionCount();
            totalTimeSavedSeconds += daily.getTotalTimeSavedSeconds();
            totalCostSaved = totalCostSaved.add(daily.getTotalCostSaved());
            totalAgentCost = totalAgentCost.add(daily.getTotalAgentCost());
        }

        public void complete() {
            if (totalAgentCost.compareTo(BigDecimal.ZERO) > 0) {
                averageRoi = totalCostSaved.divide(totalAgentCost, 2, java.math.RoundingMode.HALF_UP)
                        .multiply(new BigDecimal(100));
            }

            // Calculate FTE equivalent (2080 working hours per year)
            fteEquivalent = (totalTimeSavedSeconds / 3600.0) / 2080.0;
        }

        public void calculateTrends(AgentMetricsService$DashboardSummary previous) {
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

        public Map<String, Object> toMap() {
            Map<String, Object> baseStats = new LinkedHashMap<>();
            baseStats.put(STRINGS[2], period);
            baseStats.put(STRINGS[10], currency);

            Map<String, Object> metrics = new LinkedHashMap<>();

            // Time Saved
            Map<String, Object> timeSaved = new LinkedHashMap<>();
            long totalHours = totalTimeSavedSeconds / 3600;
            timeSaved.put(STRINGS[6], totalHours + STRINGS[18]);
            timeSaved.put(STRINGS[14], totalTimeSavedSeconds);
            if (timeSavedTrend != null) {
                timeSaved.put(STRINGS[19], String.format(STRINGS[17], timeSavedTrend));
            }
            metrics.put(STRINGS[0], timeSaved);

            // Cost Saved
            Map<String, Object> costSaved = new LinkedHashMap<>();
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
        public void setPeriod(String period) { this.period = period; }
        public String getCurrency() { return currency; }
        public void setCurrency(String currency) { this.currency = currency; }
        public int getExecutionCount() { return executionCount; }
        public long getTotalTimeSavedSeconds() { return totalTimeSavedSeconds; }
        public BigDecimal getTotalCostSaved() { return totalCostSaved; }
        public BigDecimal getAverageRoi() { return averageRoi; }
        public double getFteEquivalent() { return fteEquivalent; }
    }
