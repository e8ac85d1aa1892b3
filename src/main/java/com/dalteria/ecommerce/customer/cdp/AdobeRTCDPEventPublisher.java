package com.dalteria.ecommerce.customer.cdp;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pushes shopper activity to Adobe RTCDP for collections that have a
 * configured CDP connection with outbound publishing enabled.
 *
 * Publish is fire-and-forget on a small bounded executor; failures are
 * only logged.
 */
public class AdobeRTCDPEventPublisher {

    private static final SBLogger logger;

    private static final String[] strings;

    /**
     * Bounded executor keeps publish off the request thread without
     * unbounded queue growth; rejected tasks are logged and dropped.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 2, 60L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1000),
            r -> {
                Thread t = new Thread(r, AdobeRTCDPEventPublisher.strings[31]);
                t.setDaemon(true);
                return t;
            },
            (r, e) -> AdobeRTCDPEventPublisher.logger.debug(AdobeRTCDPEventPublisher.strings[16]));

    private static volatile AdobeRTCDPEventPublisher instance;

    // Decodes the class's encoded string table, then creates the logger.
    static {
        String[] decoded = new String[40];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u000e';
        int position = -1;
        int keyOffset = 2;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 119;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 63;
                        break;
                    case 3:
                        key = 5;
                        break;
                    case 4:
                        key = 86;
                        break;
                    case 5:
                        key = 82;
                        break;
                    default:
                        key = 54;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (keyOffset ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '\f';
            position = -1;
            keyOffset = 22;
            secondBlock = true;
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[33]);
    }

    private AdobeRTCDPEventPublisher() {
    }

    public static AdobeRTCDPEventPublisher getInstance() {
        if (instance == null) {
            synchronized (AdobeRTCDPEventPublisher.class) {
                if (instance == null) {
                    instance = new AdobeRTCDPEventPublisher();
                }
            }
        }
        return instance;
    }

    /**
     * @param collectionId  source of truth for which CDP credentials apply
     * @param eventType     event to publish
     * @param identities    identity values (email, ECID) by key
     * @param attributes    optional event details
     */
    public void publish(int collectionId,
                        String eventType,
                        Map<String, String> identities,
                        Map<String, Object> attributes) {
        try {
            AdobeRTCDPCredentials config = AdobeRTCDPConfigStore.getInstance().getConfig(collectionId);
            if (config == null || !config.isConfigured() || !config.isOutboundEnabled()) {
                return;
            }
            // A missing or empty opt-in list lets every event through;
            // otherwise the event must be on the list.
            if (eventType != null) {
                List<String> optedIn = config.getOutboundEvents();
                if (optedIn != null && !optedIn.isEmpty() && !optedIn.contains(eventType)) {
                    return;
                }
            }
            executor.submit(() -> dispatch(config, eventType, identities, attributes));
        } catch (Exception e) {
            logger.debug(strings[17] + e.getMessage());
        }
    }

    private void dispatch(AdobeRTCDPCredentials config,
                          String eventType,
                          Map<String, String> identities,
                          Map<String, Object> attributes) {
        try {
            JSONObject event = buildEvent(config, eventType, identities, attributes);
            AdobeRTCDPClient.getInstance().postStreamingEvent(config, event);
        } catch (Exception e) {
            logger.debug(strings[14] + e.getMessage());
        }
    }

    private JSONObject buildEvent(AdobeRTCDPCredentials config,
                                  String eventType,
                                  Map<String, String> identities,
                                  Map<String, Object> attributes) {
        JSONObject event = new JSONObject();
        if (config.getDatasetId() != null) {
            event.put(strings[0], config.getDatasetId());
        }

        JSONObject identityMap = new JSONObject();
        String email = identities == null ? null : identities.get(strings[32]);
        String ecid = identities == null ? null : identities.get(strings[23]);
        // The email identity is primary only when no ECID is present.
        if (email != null) {
            identityMap.put(config.getEmailNamespace(), new JSONArray().put(new JSONObject()
                    .put(strings[1], email)
                    .put(strings[24], ecid == null)));
        }
        if (ecid != null) {
            identityMap.put(config.getEcidNamespace(), new JSONArray().put(new JSONObject()
                    .put(strings[28], ecid)
                    .put(strings[20], true)));
        }

        JSONObject eventMetadata = new JSONObject();
        eventMetadata.put(strings[9], identityMap);
        eventMetadata.put(strings[30], mapEventType(eventType));
        if (attributes != null) {
            Object detailMarker = attributes.get(strings[11]);
            if (detailMarker != null) {
                eventMetadata.put(strings[12],
                        new JSONObject().put(strings[13], String.valueOf(attributes.get(strings[27]))));
            }
            Object itemValue = attributes.get(strings[6]);
            if (itemValue != null) {
                eventMetadata.put(strings[3],
                        new JSONArray().put(new JSONObject().put(strings[19], String.valueOf(itemValue))));
            }
        }

        event.put(strings[26], new JSONObject().put(strings[21],
                new JSONObject().put(strings[36], strings[18])));
        event.put(strings[37], new JSONObject().put(strings[7], eventMetadata));
        return event;
    }

    private String mapEventType(String canonical) {
        if (canonical == null) return strings[15];
        String upper = canonical.toUpperCase();
        if (upper.equals(strings[10])) return strings[5];
        if (upper.equals(strings[25]) || upper.equals(strings[38])) return strings[39];
        if (upper.equals(strings[34])) return strings[4];
        if (upper.equals(strings[35])) return strings[8];
        if (upper.equals(strings[29])) return strings[2];
        return strings[22];
    }

}
