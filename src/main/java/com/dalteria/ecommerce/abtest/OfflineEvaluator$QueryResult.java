package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;

/** Per-query evaluation result */
public class OfflineEvaluator$QueryResult {
        public final String query;
        public int resultCount;
        public Map<Integer, Double> precisionAtK;
        public Map<Integer, Double> recallAtK;
        public Map<Integer, Double> ndcgAtK;
        public double reciprocalRank;
        public double averagePrecision;
        public long latencyMs;

        public OfflineEvaluator$QueryResult(String query) {
                this.precisionAtK = new LinkedHashMap<>();
                this.recallAtK = new LinkedHashMap<>();
                this.ndcgAtK = new LinkedHashMap<>();
                this.query = query;
        }

        public Map<String, Object> toMap() {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put(messages[1], query);
                map.put(messages[3], resultCount);
                map.put(messages[6],
                                latencyMs);
                map.put(messages[7], precisionAtK);
                map.put(messages[2], recallAtK);
                map.put(messages[4], ndcgAtK);
                map.put(messages[5], reciprocalRank);
                map.put(messages[0],
                                averagePrecision);
                return map;
        }

        private static final String[] messages;

        // Decodes the string table
        static {
                String[] decoded = new String[8];
                int count = 0;
                String data = "";
                int dataLength = ""
                                .length();
                char chunkLength = '\u0010';
                int pos = -1;
                outer:
                while (true) {
                        int key = 5;
                        pos++;
                        String chunk = data.substring(pos, pos + chunkLength);
                        int state = -1;
                        while (true) {
                                char[] chars = chunk.toCharArray();
                                for (int j = 0; j < chars.length; j++) {
                                        int mask;
                                        switch (j % 7) {
                                                case 0:
                                                        mask = 6;
                                                        break;
                                                case 1:
                                                        mask = 45;
                                                        break;
                                                case 2:
                                                        mask = 72;
                                                        break;
                                                case 3:
                                                        mask = 88;
                                                        break;
                                                case 4:
                                                        mask = 20;
                                                        break;
                                                case 5:
                                                        mask = 118;
                                                        break;
                                                default:
                                                        mask = 4;
                                                        break;
                                        }
                                        chars[j] = (char) (chars[j] ^ (key ^ mask));
                                }
                                String value = new String(chars).intern();
                                switch (state) {
                                        case 0:
                                                decoded[count++] = value;
                                                if ((pos += chunkLength) < dataLength) {
                                                        chunkLength = data.charAt(pos);
                                                        break;
                                                }
                                                messages = decoded;
                                                break outer;
                                        default:
                                                decoded[count++] = value;
                                                if ((pos += chunkLength) < dataLength) {
                                                        chunkLength = data.charAt(pos);
                                                        continue outer;
                                                }
                                                data = "";
                                                dataLength = "".length();
                                                chunkLength = '\t';
                                                pos = -1;
                                                break;
                                }
                                key = 17;
                                pos++;
                                chunk = data.substring(pos, pos + chunkLength);
                                state = 0;
                        }
                }
        }
}
