package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluation result for a configuration
 */
public class OfflineEvaluator$EvaluationResult {
        public final String id;
        public final String collectionId;
        public final long timestamp;
        public int queryCount;
        public Map<Integer, Double> precisionAtK;
        public Map<Integer, Double> recallAtK;
        public Map<Integer, Double> ndcgAtK;
        public double ndcgAt10;
        public double precisionAt10;
        public double mrr;
        public double map;
        public double zeroResultRate;
        public long averageLatencyMs;
        public List<OfflineEvaluator$QueryResult> queryResults;

        public OfflineEvaluator$EvaluationResult(String id, String collectionId) {
                this.timestamp = System.currentTimeMillis();
                this.precisionAtK = new LinkedHashMap<>();
                this.recallAtK = new LinkedHashMap<>();
                this.ndcgAtK = new LinkedHashMap<>();
                this.id = id;
                this.collectionId = collectionId;
        }

        public Map<String, Object> toMap() {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put(messages[2], id);
                map.put(messages[8], collectionId);
                map.put(messages[4], timestamp);
                map.put(messages[10], queryCount);

                Map<String, Object> metrics = new LinkedHashMap<>();
                metrics.put(messages[7], ndcgAt10);
                metrics.put(messages[11], precisionAt10);
                metrics.put(messages[1], mrr);
                metrics.put(messages[12], this.map);
                metrics.put(messages[13], zeroResultRate);
                metrics.put(messages[3],
                                averageLatencyMs);
                map.put(messages[5], metrics);

                map.put(messages[0], precisionAtK);
                map.put(messages[9], recallAtK);
                map.put(messages[6], ndcgAtK);

                return map;
        }

        private static final String[] messages;

        // Decodes the string table
        static {
                String[] decoded = new String[14];
                int count = 0;
                String data = "";
                int dataLength = ""
                                .length();
                char chunkLength = '\f';
                int pos = -1;
                outer:
                while (true) {
                        int key = 123;
                        pos++;
                        String chunk = data.substring(pos, pos + chunkLength);
                        int state = -1;
                        while (true) {
                                char[] chars = chunk.toCharArray();
                                for (int j = 0; j < chars.length; j++) {
                                        int mask;
                                        switch (j % 7) {
                                                case 0:
                                                        mask = 103;
                                                        break;
                                                case 1:
                                                        mask = 28;
                                                        break;
                                                case 2:
                                                        mask = 56;
                                                        break;
                                                case 3:
                                                        mask = 55;
                                                        break;
                                                case 4:
                                                        mask = 57;
                                                        break;
                                                case 5:
                                                        mask = 51;
                                                        break;
                                                default:
                                                        mask = 9;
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
                                                chunkLength = '\u0003';
                                                pos = -1;
                                                break;
                                }
                                key = 11;
                                pos++;
                                chunk = data.substring(pos, pos + chunkLength);
                                state = 0;
                        }
                }
        }
}
