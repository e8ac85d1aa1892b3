package com.dalteria.ecommerce.abtest;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registered webhook endpoint.
 */
public class ABTestWebhookManager$Webhook {
    public final String id;
    public final String name;
    public final String url;
    public final Set<ABTestWebhookManager$EventType> events;
    public final ABTestWebhookManager$WebhookConfig config;
    public boolean enabled = true;
    public long successCount = 0;
    public long failureCount = 0;
    public final long createdTime = System.currentTimeMillis();
    private static final String[] STRINGS;

    static {
        // Decodes the packed string table
        String[] table = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0002';
        int position = -1;
        int key = 93;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    case 4:
                        mask = 116;
                        break;
                    case 5:
                        mask = 42;
                        break;
                    default:
                        mask = 96;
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
            segmentLength = '\u0007';
            position = -1;
            key = 96;
        }
        STRINGS = table;
    }

    public ABTestWebhookManager$Webhook(String id, String name, String url, Set<ABTestWebhookManager$EventType> events,
            ABTestWebhookManager$WebhookConfig config) {
        this.id = id;
        boolean managerEnabled = ProductABTestManager.isEnabled();
        this.name = name;
        this.url = url;
        this.events = new HashSet<>(events);
        if (!managerEnabled) {
            this.config = config != null ? config : new ABTestWebhookManager$WebhookConfig();
        } else {
            this.config = config;
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[0], id);
        map.put(STRINGS[6], name);
        map.put(STRINGS[2], url.replaceAll(STRINGS[5], STRINGS[4]));
        map.put(STRINGS[3], events.stream().map(Enum::name).toList());
        map.put(STRINGS[8], enabled);
        map.put(STRINGS[1], successCount);
        map.put(STRINGS[9], failureCount);
        map.put(STRINGS[7], createdTime);
        return map;
    }
}
