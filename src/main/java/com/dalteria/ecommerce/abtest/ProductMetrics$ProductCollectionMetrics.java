package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;

/**
 * Metrics breakdown by collection.
 */
public class ProductMetrics$ProductCollectionMetrics {
    public final String collectionId;
    public final LongAdder totalSearches = new LongAdder();
    public final LongAdder totalAddToCarts = new LongAdder();
    public final LongAdder totalPurchases = new LongAdder();
    public final DoubleAdder totalRevenue = new DoubleAdder();
    private static final String[] STRINGS;

    // Decodes the string table used for the map keys
    static {
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\f';
        int position = -1;
        int key = 106;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 30;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 115;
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
            chunkLength = '\u000f';
            position = -1;
            key = 61;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public ProductMetrics$ProductCollectionMetrics(String collectionId) {
        this.collectionId = collectionId;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[0], collectionId);
        map.put(STRINGS[1], totalSearches.sum());
        map.put(STRINGS[3], totalAddToCarts.sum());
        map.put(STRINGS[4], totalPurchases.sum());
        map.put(STRINGS[2], totalRevenue.sum());
        return map;
    }
}
