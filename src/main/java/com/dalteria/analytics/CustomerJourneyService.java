package com.dalteria.analytics;

import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.index.rag.OpensearchJavaClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Customer Journey Service.
 *
 * Stitches a customer's events together across multiple OpenSearch
 * indexes using pcode as the join key.
 */
public class CustomerJourneyService {

    private static final Logger logger = LoggerFactory.getLogger(CustomerJourneyService.class);

    /** Encoded string table, decoded once when the class loads. */
    private static final String[] STRINGS;

    static {
        String[] table = new String[67];
        int[] mask = {82, 50, 28, 38, 45, 71, 109};
        int next = unpack("", 9, 88, mask, table, 0);
        unpack("", 9, 20, mask, table, next);
        STRINGS = table;
    }

    /** Index -> name of the field that holds the pcode */
    private static final Map<String, String> fieldByIndex = new LinkedHashMap<>();
    static {
        fieldByIndex.put(STRINGS[5], STRINGS[9]);
        fieldByIndex.put(STRINGS[25], STRINGS[32]);
        fieldByIndex.put(STRINGS[52], STRINGS[32]);
        fieldByIndex.put(STRINGS[64], STRINGS[32]);
        fieldByIndex.put(STRINGS[63], STRINGS[32]);
    }

    /**
     * Decodes one packed block of length-prefixed, XOR-masked strings into the table.
     * The first entry has the given length; each following entry is preceded by a
     * char holding its length.
     *
     * @return the next free slot in the table
     */
    private static int unpack(String packed, int firstLength, int key, int[] mask, String[] table, int next) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
            }
            table[next++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return next;
            }
            length = packed.charAt(pos++);
        }
    }

    /**
     * Get the full customer journey for a pcode across all indexes.
     * Events are returned in chronological order (oldest first).
     *
     * @param pcode  Customer identifier used as the join key
     * @param maxEventsPerIndex  Max events to retrieve from each index
     * @return Chronological list of journey events
     */
    public static List<JourneyEvent> getJourney(String pcode, int maxEventsPerIndex) {
        List<JourneyEvent> events = new ArrayList<>();
        OpenSearchClient client = openClient();
        if (client == null) return events;

        // Query each index for this pcode
        for (Map.Entry<String, String> entry : fieldByIndex.entrySet()) {
            String index = entry.getKey();
            String pcodeField = entry.getValue();

            try {
                SearchResponse<Map> response = client.search(s -> s
                        .index(index)
                        .query(q -> q.bool(b -> b.must(m -> m.term(t -> t
                                .field(pcodeField).value(FieldValue.of(pcode))))))
                        .sort(so -> so.field(fs -> fs.field(STRINGS[45]).order(SortOrder.Desc)))
                        .size(maxEventsPerIndex),
                        Map.class);

                if (response.hits() != null && response.hits().hits() != null) {
                    for (var hit : response.hits().hits()) {
                        if (hit.source() == null) continue;
                        JourneyEvent je = mapToEvent(hit.source(), index);
                        events.add(je);
                    }
                }
            } catch (Exception e) {
                // Failures for one index are logged at debug level and skipped
                logger.debug(STRINGS[34], index, e.getMessage());
            }
        }

        // Sort all events by timestamp (oldest first)
        events.sort(Comparator.comparingLong(e -> e.timestamp));
        return events;
    }

    /**
     * Get a funnel summary for a pcode.
     * Counts the events per stage and reports the time span of the journey.
     */
    public static Map<String, Object> getJourneyFunnel(String pcode) {
        List<JourneyEvent> events = getJourney(pcode, 500);

        Map<String, Integer> stageCounts = new LinkedHashMap<>();
        stageCounts.put(STRINGS[40], 0);
        stageCounts.put(STRINGS[44], 0);
        stageCounts.put(STRINGS[53], 0);
        stageCounts.put(STRINGS[36], 0);
        stageCounts.put(STRINGS[6], 0);
        stageCounts.put(STRINGS[12], 0);
        stageCounts.put(STRINGS[24], 0);

        for (JourneyEvent e : events) {
            stageCounts.merge(e.stage, 1, Integer::sum);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put(STRINGS[38], pcode);
        result.put(STRINGS[28], events.size());
        result.put(STRINGS[35], stageCounts);
        if (!events.isEmpty()) {
            result.put(STRINGS[13], events.get(0).timestamp);
            result.put(STRINGS[0], events.get(events.size() - 1).timestamp);
            result.put(STRINGS[39], events.get(events.size() - 1).timestamp - events.get(0).timestamp);
        }

        return result;
    }

    /**
     * Get journey by customer email.
     * Resolves all pcodes from the profile store and aggregates their journeys.
     */
    public static List<JourneyEvent> getJourneyByEmail(String email, int collectionId, int maxEventsPerIndex) {
        List<JourneyEvent> allEvents = new ArrayList<>();
        try {
            List<String> pcodes = CustomerProfileService.getInstance().getPcodesForEmail(email, collectionId);
            for (String pcode : pcodes) {
                List<JourneyEvent> pcodeEvents = getJourney(pcode, maxEventsPerIndex);
                allEvents.addAll(pcodeEvents);
            }
            allEvents.sort(Comparator.comparingLong(e -> e.timestamp));
        } catch (Exception e) {
            logger.error(STRINGS[54], email, e.getMessage(), e);
        }
        return allEvents;
    }

    /**
     * Get journey by customer phone.
     * Resolves all pcodes from the profile store and aggregates their journeys.
     */
    public static List<JourneyEvent> getJourneyByPhone(String phone, int collectionId, int maxEventsPerIndex) {
        List<JourneyEvent> allEvents = new ArrayList<>();
        try {
            List<String> pcodes = CustomerProfileService.getInstance().getPcodesForPhone(phone, collectionId);
            for (String pcode : pcodes) {
                List<JourneyEvent> pcodeEvents = getJourney(pcode, maxEventsPerIndex);
                allEvents.addAll(pcodeEvents);
            }
            allEvents.sort(Comparator.comparingLong(e -> e.timestamp));
        } catch (Exception e) {
            logger.error(STRINGS[59], phone, e.getMessage(), e);
        }
        return allEvents;
    }

    // ---------- Internal mapping ----------

    private static JourneyEvent mapToEvent(Map<String, Object> source, String indexName) {
        JourneyEvent e = new JourneyEvent();
        e.sourceIndex = indexName;

        // Timestamp
        Object ts = source.get(STRINGS[37]);
        if (ts instanceof Number) {
            e.timestamp = ((Number) ts).longValue();
        }

        // Map based on source index
        if (STRINGS[48].equals(indexName)) {
            e.stage = STRINGS[33];
            e.type = STRINGS[46];
            e.detail = extractString(source, STRINGS[10]);
            e.collection = extractString(source, STRINGS[60]);
        } else if (STRINGS[65].equals(indexName)) {
            e.stage = STRINGS[49];
            e.type = STRINGS[66];
            e.detail = extractString(source, STRINGS[55]);
            e.query = extractString(source, STRINGS[31]);
            e.position = extractInt(source, STRINGS[21]);
        } else if (STRINGS[2].equals(indexName)) {
            e.stage = STRINGS[50];
            e.type = extractString(source, STRINGS[27]);
            e.detail = extractString(source, STRINGS[16]);
            e.query = extractString(source, STRINGS[31]);
            e.position = extractInt(source, STRINGS[43]);
        } else if (STRINGS[11].equals(indexName)) {
            String type = extractString(source, STRINGS[61]);
            if (STRINGS[58].equals(type)) {
                e.stage = STRINGS[62];
            } else {
                e.stage = STRINGS[17];
            }
            e.type = type;
            e.productId = extractString(source, STRINGS[18]);
            e.detail = e.productId;
            e.quantity = extractInt(source, STRINGS[30]);
        } else if (STRINGS[4].equals(indexName)) {
            String eventType = extractString(source, STRINGS[61]);
            String typeKey = eventType != null ? eventType : "";
            if (STRINGS[41].equals(typeKey)) {
                e.stage = STRINGS[14];
                e.productId = extractString(source, STRINGS[29]);
                e.detail = e.productId;
            } else if (STRINGS[33].equals(typeKey)) {
                e.stage = STRINGS[33];
                e.query = extractString(source, STRINGS[31]);
                e.detail = e.query;
            } else if (STRINGS[49].equals(typeKey)) {
                e.stage = STRINGS[49];
                e.detail = extractString(source, STRINGS[22]);
                e.query = extractString(source, STRINGS[31]);
                e.position = extractInt(source, STRINGS[43]);
            } else if (STRINGS[17].equals(typeKey)) {
                e.stage = STRINGS[17];
                e.productId = extractString(source, STRINGS[29]);
                e.quantity = extractInt(source, STRINGS[57]);
                e.detail = e.productId;
            } else if (STRINGS[62].equals(typeKey)) {
                e.stage = STRINGS[62];
                e.detail = extractString(source, STRINGS[15]);
            } else if (STRINGS[3].equals(typeKey)) {
                e.stage = STRINGS[3];
                e.productId = extractString(source, STRINGS[29]);
                e.detail = e.productId;
            } else if (STRINGS[1].equals(typeKey)) {
                e.stage = STRINGS[51];
                e.email = extractString(source, STRINGS[7]);
                e.detail = e.email;
            } else {
                // All other event types share the same mapping
                e.stage = STRINGS[14];
                e.detail = extractString(source, STRINGS[22]);
            }
            e.type = eventType;
        } else {
            e.stage = STRINGS[47];
            e.type = indexName;
        }

        // Campaign context
        e.campaignId = extractString(source, STRINGS[19]);

        return e;
    }

    private static String extractString(Map<String, Object> source, String field) {
        Object val = source.get(field);
        return val != null ? val.toString() : null;
    }

    private static int extractInt(Map<String, Object> source, String field) {
        Object val = source.get(field);
        if (val instanceof Number) return ((Number) val).intValue();
        try {
            return val != null ? Integer.parseInt(val.toString()) : 0;
        } catch (NumberFormatException e) {
            logger.warn(STRINGS[8], field, e.getMessage());
            return 0;
        }
    }

    private static OpenSearchClient openClient() {
        try {
            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
            if (client == null) {
                logger.warn(STRINGS[20]);
            }
            return client;
        } catch (Exception e) {
            logger.error(STRINGS[23], e.getMessage(), e);
            return null;
        }
    }

    /**
     * Represents a single event in a customer journey, normalized from any index source.
     */
    public static class JourneyEvent {

        public long   timestamp;
        public String stage;          // Journey stage the event belongs to
        public String type;           // Event type as reported by the source
        public String detail;         // Human-readable detail, e.g. product id, query or email
        public String query;          // Query text, if the event carries one
        public String productId;
        public String email;          // Email identifier if this event carries one
        public String campaignId;
        public String collection;     // Source DalteRia collection
        public int    position;       // Result position, if the event carries one
        public int    quantity;
        public String sourceIndex;    // Which index this came from

        /** Encoded key table, decoded once when the class loads. */
        private static final String[] KEYS;

        static {
            String[] table = new String[12];
            int[] mask = {104, 119, 121, 8, 109, 19, 77};
            int next = unpack("", 6, 60, mask, table, 0);
            unpack("", 8, 20, mask, table, next);
            KEYS = table;
        }

        /** Table set by the analytics resources, replacing the key table while set. */
        private static String[] strings;

        /** The table in use: the one set, else the key table of the events. */
        public static String[] getStrings() {
            return strings != null ? strings : KEYS;
        }

        public static void setStrings(String[] value) {
            strings = value;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(KEYS[1], timestamp);
            m.put(KEYS[9], stage);
            m.put(KEYS[4], type);
            if (detail != null) m.put(KEYS[0], detail);
            if (query != null) m.put(KEYS[3], query);
            if (productId != null) m.put(KEYS[11], productId);
            if (email != null) m.put(KEYS[6], email);
            if (campaignId != null) m.put(KEYS[7], campaignId);
            if (collection != null) m.put(KEYS[8], collection);
            if (position > 0) m.put(KEYS[2], position);
            if (quantity > 0) m.put(KEYS[10], quantity);
            m.put(KEYS[5], sourceIndex);
            return m;
        }
    }
}
