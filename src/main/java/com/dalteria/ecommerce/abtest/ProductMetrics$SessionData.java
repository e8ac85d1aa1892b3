package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.DoubleAdder;

/**
 * Session data for tracking user behavior within a session.
 */
public class ProductMetrics$SessionData {
    public final String sessionId;
    public final String userId;
    public final String testId;
    public final String variant;
    public final String collectionId;
    public final long startTime;
    public volatile long lastActivity;
    public final AtomicInteger searchCount = new AtomicInteger(0);
    public final Set<String> clickedProducts = ConcurrentHashMap.newKeySet();
    public final Set<String> viewedProducts = ConcurrentHashMap.newKeySet();
    public final Set<String> cartProducts = ConcurrentHashMap.newKeySet();
    public final Set<String> purchasedProducts = ConcurrentHashMap.newKeySet();
    public final DoubleAdder cartValue = new DoubleAdder();
    public final DoubleAdder orderValue = new DoubleAdder();
    public final AtomicBoolean purchased = new AtomicBoolean(false);
    private static final String[] STRINGS;

    // Decodes the string table used for the map keys
    static {
        String[] decoded = new String[16];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\f';
        int position = -1;
        int key = 47;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 31;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 26;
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
            chunkLength = '\t';
            position = -1;
            key = 89;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public ProductMetrics$SessionData(String sessionId, String userId, String testId, String variant,
            String collectionId) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.testId = testId;
        this.variant = variant;
        this.collectionId = collectionId;
        this.startTime = System.currentTimeMillis();
        this.lastActivity = System.currentTimeMillis();
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[11], sessionId);
        map.put(STRINGS[7], userId);
        map.put(STRINGS[5], testId);
        map.put(STRINGS[15], variant);
        map.put(STRINGS[12], collectionId);
        map.put(STRINGS[14], startTime);
        map.put(STRINGS[0], lastActivity);
        map.put(STRINGS[3], lastActivity - startTime);
        map.put(STRINGS[10], searchCount.get());
        map.put(STRINGS[13], clickedProducts.size());
        map.put(STRINGS[6], viewedProducts.size());
        map.put(STRINGS[4], cartProducts.size());
        map.put(STRINGS[8], purchasedProducts.size());
        map.put(STRINGS[2], cartValue.sum());
        map.put(STRINGS[9], orderValue.sum());
        map.put(STRINGS[1], purchased.get());
        return map;
    }
}
