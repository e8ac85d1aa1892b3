package com.dalteria.ecommerce.abtest;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public record ProductMetrics$ProductEvent(
        Instant timestamp,
        String eventType,
        String testId,
        String variant,
        String collectionId,
        String sessionId,
        String userId,
        String query,
        String productId,
        String orderId,
        int quantity,
        int position,
        double value,
        long latencyMs) {

    private static final String[] STRINGS;

    // Decodes the string table used for the map keys
    static {
        String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        int key = 87;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 40;
                        break;
                    case 1:
                        mask = 127;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    case 4:
                        mask = 31;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 98;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[1], timestamp.toString());
        map.put(STRINGS[6], eventType);
        map.put(STRINGS[3], testId);
        map.put(STRINGS[12], variant);
        map.put(STRINGS[7], collectionId);
        if (sessionId != null) map.put(STRINGS[4], sessionId);
        if (userId != null) map.put(STRINGS[2], userId);
        if (query != null) map.put(STRINGS[5], query);
        if (productId != null) map.put(STRINGS[9], productId);
        if (orderId != null) map.put(STRINGS[11], orderId);
        if (quantity > 0) map.put(STRINGS[10], quantity);
        if (position > 0) map.put(STRINGS[13], position);
        if (value > 0) map.put(STRINGS[8], value);
        if (latencyMs > 0) map.put(STRINGS[0], latencyMs);
        return map;
    }
}
