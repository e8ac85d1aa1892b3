package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Agent usage summary.
 */
public class AgentMetricsService$AgentSummary {
        private final String agentId;
        private int executionCount;
        private BigDecimal totalCostSaved = BigDecimal.ZERO;
        private long totalTimeSavedSeconds;
        private BigDecimal percentageOfTotal = BigDecimal.ZERO;

        private static final String[] STRINGS;

        static {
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

        public AgentMetricsService$AgentSummary(String agentId) {
            this.agentId = agentId;
        }

        public void addDailyStats(AgentMetricsService$AgentDailyStats daily) {
            executionCount += daily.getExecutionCount();
            totalCostSaved = totalCostSaved.add(daily.getCostSaved());
            totalTimeSavedSeconds += daily.getTimeSavedSeconds();
        }

        public void complete(BigDecimal total) {
            if (total.compareTo(BigDecimal.ZERO) > 0) {
                percentageOfTotal = totalCostSaved
                        .divide(total, 4, java.math.RoundingMode.HALF_UP)
                        .multiply(new BigDecimal(100));
            }
        }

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
