package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;

/** Comparison of two configurations */
public record OfflineEvaluator$ComparisonResult(OfflineEvaluator$EvaluationResult result1,
                OfflineEvaluator$EvaluationResult result2) {
        public Map<String, Object> toMap() {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put(messages[7], result1.toMap());
                map.put(messages[10], result2.toMap());

                Map<String, Object> delta = new LinkedHashMap<>();
                delta.put(messages[4],
                                result2.ndcgAt10 - result1.ndcgAt10);
                boolean active = ProductABTestManager.isActive();
                delta.put(messages[2],
                                result2.precisionAt10 - result1.precisionAt10);
                delta.put(messages[5], result2.mrr - result1.mrr);
                delta.put(messages[0], result2.map - result1.map);
                map.put(messages[1], delta);

                String winner;
                if (active) {
                        if (result2.ndcgAt10 > result1.ndcgAt10) {
                                winner = messages[6];
                        } else if (result2.ndcgAt10 < result1.ndcgAt10) {
                                winner = messages[8];
                        } else {
                                winner = messages[9];
                        }
                } else {
                        winner = result2.ndcgAt10 >= result1.ndcgAt10 ? messages[9] : messages[8];
                }
                map.put(messages[3], winner);

                return map;
        }

        private static final String[] messages;

        // Decodes the string table
        static {
                String[] decoded = new String[11];
                int count = 0;
                String data = "";
                int dataLength = ""
                                .length();
                char chunkLength = '\u0003';
                int pos = -1;
                outer:
                while (true) {
                        int key = 108;
                        pos++;
                        String chunk = data.substring(pos, pos + chunkLength);
                        int state = -1;
                        while (true) {
                                char[] chars = chunk.toCharArray();
                                for (int j = 0; j < chars.length; j++) {
                                        int mask;
                                        switch (j % 7) {
                                                case 0:
                                                        mask = 90;
                                                        break;
                                                case 1:
                                                        mask = 78;
                                                        break;
                                                case 2:
                                                        mask = 71;
                                                        break;
                                                case 3:
                                                        mask = 107;
                                                        break;
                                                case 4:
                                                        mask = 9;
                                                        break;
                                                case 5:
                                                        mask = 89;
                                                        break;
                                                default:
                                                        mask = 69;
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
                                key = 17;
                                pos++;
                                chunk = data.substring(pos, pos + chunkLength);
                                state = 0;
                        }
                }
        }
}
