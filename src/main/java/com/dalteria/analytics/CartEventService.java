package com.dalteria.analytics;

import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CartEventService {
    private static final Logger logger;
    private static final String eventIndex;
    private static final String[] stringTable;

    public static void logAddToCart(String sessionId, String productId, int quantity, double price, String currency, int collectionId) {
        logEvent(stringTable[20], sessionId, productId, quantity, price, currency, collectionId);
    }

    public static void logRemoveFromCart(String sessionId, String productId, int collectionId) {
        logEvent(stringTable[15], sessionId, productId, 0, 0.0, (String)null, collectionId);
    }

    public static void logCartAbandoned(String sessionId, int collectionId) {
        logEvent(stringTable[16], sessionId, (String)null, 0, 0.0, (String)null, collectionId);
    }

    public static void logCheckoutStarted(String sessionId, int collectionId, double totalAmount, String currency, int itemCount) {
        Map<String, Object> event = buildEventMap(stringTable[9], sessionId, (String)null, 0, 0.0, (String)null, collectionId);
        event.put(stringTable[25], totalAmount);
        event.put(stringTable[12], currency);
        event.put(stringTable[23], itemCount);
        sendEvent(event);
    }

    private static void logEvent(String eventType, String sessionId, String productId, int quantity, double price, String currency, int collectionId) {
        Map<String, Object> event = buildEventMap(eventType, sessionId, productId, quantity, price, currency, collectionId);
        sendEvent(event);
    }

    private static Map<String, Object> buildEventMap(String eventType, String sessionId, String productId, int quantity, double price, String currency, int collectionId) {
        Map<String, Object> event = new HashMap<>();
        event.put(stringTable[24], eventType);
        event.put(stringTable[4], sessionId);
        event.put(stringTable[19], sessionId);
        event.put(stringTable[5], productId);
        event.put(stringTable[17], quantity);
        event.put(stringTable[7], price);
        event.put(stringTable[0], currency);
        event.put(stringTable[10], collectionId);
        event.put(stringTable[26], System.currentTimeMillis());
        event.put(stringTable[11], UUID.randomUUID().toString());
        return event;
    }

    private static void sendEvent(Map<String, Object> event) {
        String[] journeyStrings = CustomerJourneyService.JourneyEvent.getStrings();
        try {
            SearchClient client = SearchClientFactory.getClient();
            if (journeyStrings == null) {
                return;
            }
            if (client == null) {
                logger.warn(stringTable[6]);
            } else {
                XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
                jsonBuilder.startObject();
                Iterator<Map.Entry<String, Object>> iterator = event.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    if (entry.getValue() != null) {
                        jsonBuilder.field((String)entry.getKey(), entry.getValue());
                    }
                }

                jsonBuilder.endObject();
                String id = event.get(stringTable[2]).toString();
                boolean result = client.indexDocument(stringTable[22], id, jsonBuilder);
                if (result) {
                    logger.debug(stringTable[13], event.get(stringTable[18]), event.get(stringTable[8]));
                } else {
                    logger.warn(stringTable[14], id);
                }

            }
        } catch (IOException e) {
            logger.error(stringTable[3], e);
        } catch (Exception e) {
            logger.error(stringTable[21], e);
        }
    }

    // Decodes the obfuscated string table; the second part uses a different salt.
    static {
        String[] buffer = new String[27];
        int stringIndex = 0;
        int start = -1;
        String encryptedString = "";
        int end = encryptedString.length();
        char partLength = '\b';
        int salt = 123;
        boolean secondPart = false;

        while (true) {
            start++;
            char[] valueChars = encryptedString.substring(start, start + partLength).toCharArray();
            for (int j = 0; j < valueChars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 15;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 37;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                valueChars[j] = (char) (valueChars[j] ^ (salt ^ mask));
            }

            buffer[stringIndex++] = new String(valueChars).intern();
            start += partLength;
            if (start < end) {
                partLength = encryptedString.charAt(start);
                continue;
            }
            if (secondPart) {
                break;
            }
            encryptedString = "";
            end = encryptedString.length();
            partLength = '\u000b';
            start = -1;
            salt = 58;
            secondPart = true;
        }

        stringTable = buffer;
        eventIndex = stringTable[1];
        logger = LoggerFactory.getLogger(CartEventService.class);
    }
}
