package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Webhook delivery record.
 */
public class ABTestWebhookManager$WebhookDelivery {
    public final String id;
    public final String webhookId;
    public final Map<String, Object> payload;
    public final long createdTime = System.currentTimeMillis();
    public int attemptCount = 1;
    public long lastAttemptTime;
    public long nextRetryTime;
    public ABTestWebhookManager$DeliveryStatus status = ABTestWebhookManager$DeliveryStatus.PENDING;
    public int responseStatus;
    public String responseBody;
    public String errorMessage;
    public final int maxRetries;
    private static final String[] STRINGS;

    static {
        // Decodes the packed string table
        String[] table = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\f';
        int position = -1;
        int key = 16;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 98;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = packed.length();
            segmentLength = '\f';
            position = -1;
            key = 80;
        }
        STRINGS = table;
    }

    public ABTestWebhookManager$WebhookDelivery(String id, String webhookId, Map<String, Object> payload,
            int maxRetries) {
        this.id = id;
        this.webhookId = webhookId;
        this.payload = payload;
        this.maxRetries = maxRetries;
    }

    public Map<String, Object> toMap() {
        boolean active = ProductABTestManager.isActive();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[2], id);
        map.put(STRINGS[1], webhookId);
        map.put(STRINGS[4], createdTime);
        map.put(STRINGS[6], attemptCount);
        map.put(STRINGS[7], lastAttemptTime);
        map.put(STRINGS[5], status.name());
        if (active) {
            map.put(STRINGS[3], responseStatus);
            if (errorMessage != null) {
                map.put(STRINGS[0], errorMessage);
            }
        }
        return map;
    }
}
