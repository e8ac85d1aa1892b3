package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Trend data point for charts.
 */
public class AgentMetricsService$TrendDataPoint {
        private final String date;
        private final BigDecimal value;

        private static final String[] STRINGS;

        static {
            String[] decoded = new String[2];
            decodeStrings(decoded, 0, "", 4, 54);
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

        public AgentMetricsService$TrendDataPoint(String date, BigDecimal value) {
            this.date = date;
            this.value = value;
        }

        public String getDate() { return date; }
        public BigDecimal getValue() { return value; }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(STRINGS[0], date);
            map.put(STRINGS[1], value);
            return map;
        }
    }
