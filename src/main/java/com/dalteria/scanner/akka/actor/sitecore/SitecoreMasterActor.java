/*
 * Takes a batch of Sitecore item maps carried by a SitecoreURLToIndex message, turns each map into
 * its own SitecoreURLToIndex with the batch's base URL, auth header and database, and sends each
 * one to a child indexer actor. All items from one batch share a new SitecorePageStore whose
 * initiated-page counter is set to the batch size. Only the last item is marked FETCH_DONE; the
 * others are marked TO_INDEX. Map keys, the logger name and the dispatcher name are read by index
 * from a string table that is built once when the class loads. Stopping this actor stops the child
 * and terminates the actor system.
 */
package com.dalteria.scanner.akka.actor.sitecore;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.sitecore.SitecorePageIndexer;
import com.dalteria.scanner.akka.to.sitecore.SitecorePageStore;
import com.dalteria.scanner.akka.to.sitecore.SitecoreURLToIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.AbstractActor.Receive;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

/**
 * Master Actor for Sitecore indexing.
 * Converts the received items and hands them to the indexer actor.
 */
public class SitecoreMasterActor extends AbstractActor {

    /**
     * Child created in the constructor; every converted item is sent here, and postStop stops it.
     */
    private final ActorRef indexerActor;
    private SBLogger logger;
    private Collection collection;
    private Hashtable currentIndex;
    /**
     * Keys that are left out when fields are read from the item map itself in extractFields; the
     * set holds fourteen table entries and is fixed at class load.
     */
    private static final Set<String> skippedFields;
    private static String sharedKey;
    /**
     * Thirty-five strings from the static initializer, used by index as map keys, the logger and
     * dispatcher names, and log text.
     */
    private static final String[] stringTable;

    // Decodes the string table and builds the set of keys skipped when reading fields from the item itself
    static {
        // The size must equal the number of chunks decoded over both passes; one chunk more would
        // throw ArrayIndexOutOfBoundsException.
        String[] table = new String[35];
        int tableIndex = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk, held as a char; each later length is read from the data
        // character that follows the previous chunk.
        char chunkLength = '&';
        setSharedKey("");
        // Starts at -1 so the increment at the top of the loop lands on 0; after that, the
        // increment steps past the length character in front of each chunk.
        int position = -1;
        decoding:
        while (true) {
            // Key for the first pass; the second pass switches to 46 further down.
            int key = 92;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            // -1 marks the first pass and 0 the second; only the second pass loops back through
            // the inner loop.
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    // The mask repeats every 7 characters, and each character is XORed with key ^
                    // mask; for example, in the first pass the character at index 8 uses mask 33,
                    // so it is XORed with 92 ^ 33 = 125.
                    switch (j % 7) {
                        case 0:
                            mask = 25;
                            break;
                        case 1:
                            mask = 33;
                            break;
                        case 2:
                            mask = 124;
                            break;
                        case 3:
                            mask = 23;
                            break;
                        case 4:
                            mask = 108;
                            break;
                        case 5:
                            mask = 105;
                            break;
                        default:
                            mask = 63;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String decodedString = new String(chars).intern();
                // Second pass: store the string and move past it, leaving the whole decode once
                // the position runs off the end of the data.
                if (stage == 0) {
                    table[tableIndex++] = decodedString;
                    if ((position += chunkLength) >= dataLength) {
                        break decoding;
                    }
                    chunkLength = data.charAt(position);
                } else {
                    // First pass: if data remains, go on to the next chunk; otherwise reset to the
                    // second data string with a chunk length of 8 and a position of -1.
                    table[tableIndex++] = decodedString;
                    if ((position += chunkLength) < dataLength) {
                        chunkLength = data.charAt(position);
                        continue decoding;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\b';
                    position = -1;
                }
                key = 46;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        stringTable = table;
        // Set.of throws on null or repeated elements, so these fourteen entries must be distinct
        // and non-null.
        skippedFields = Set.of(
                table[34], table[30], table[25], table[10], table[32],
                table[21], table[15], table[26], table[2], table[23],
                table[24], table[13], table[22], table[7]
        );
    }

    public SitecoreMasterActor(Collection collection, Hashtable currentIndex) {
        this.logger = LogManager.getLogger(stringTable[28]);
        this.collection = collection;
        this.currentIndex = currentIndex;

        SitecorePageIndexer sitecorePageIndexer = new SitecorePageIndexer(collection);

        // The child gets an indexer built on the same collection and runs on the dispatcher named
        // by table entry 20.
        Props props = Props.create(SitecoreIndexerActor.class, sitecorePageIndexer)
                .withDispatcher(stringTable[20]);

        // Created through this actor's context, so it is a child of this actor.
        indexerActor = getContext().actorOf(props);
        if (getSharedKey() == null) {
            SBLogger.setStrings(new String[5]);
        }
    }

    @Override
    public Receive createReceive() {
        // Every message goes to onReceive, which quietly ignores anything that is not a
        // SitecoreURLToIndex.
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object o) throws Exception {
        if (o instanceof SitecoreURLToIndex) {
            SitecoreURLToIndex sitecoreURLToIndex = (SitecoreURLToIndex) o;
            List<Map<String, Object>> items = sitecoreURLToIndex.getItems();
            final SitecorePageStore itemStore;
            // A new store for each batch, so counters from one batch never carry into the next.
            itemStore = new SitecorePageStore();

            if (items != null && !items.isEmpty()) {
                List<SitecoreURLToIndex> toIndexItems = toIndexItems(sitecoreURLToIndex, items);
                if (toIndexItems.isEmpty()) {
                    logger.info(stringTable[0] + items.size() + stringTable[33]);
                    getContext().system().terminate();
                    return;
                }
                // The count is set before any item is sent, so the indexer sees the full total
                // even if it handles the first item right away.
                itemStore.getInitiatedpage().set(toIndexItems.size());
                for (int i = 0; i < toIndexItems.size(); i++) {
                    SitecoreURLToIndex item = toIndexItems.get(i);
                    // With 3 items, indices 0 and 1 get TO_INDEX and index 2 gets FETCH_DONE;
                    // messages from one sender to one actor keep their order, so FETCH_DONE
                    // arrives last.
                    if (i == toIndexItems.size() - 1)
                        item.setStatus(SitecorePageStore.FETCH_DONE);
                    else
                        item.setStatus(SitecorePageStore.TO_INDEX);
                    item.setSitecorePageStore(itemStore);
                    indexerActor.tell(item, getSelf());
                }
            } else {
                // The store was just created, so this reads its starting state.
                if (!itemStore.isIndexRunning()) {
                    getContext().system().terminate();
                }
            }

        }
    }

    /**
     * Converts parsed items to SitecoreURLToIndex objects carrying the master's connection settings
     */
    private List<SitecoreURLToIndex> toIndexItems(SitecoreURLToIndex master, List<Map<String, Object>> items) {
        List<SitecoreURLToIndex> retval = new ArrayList<SitecoreURLToIndex>();
        for (Map<String, Object> item : items) {
            SitecoreURLToIndex sitecoreURLToIndex = new SitecoreURLToIndex();

            // A missing key gives null; a value that is not a String throws ClassCastException.
            sitecoreURLToIndex.setItemId((String) item.get(stringTable[3]));
            sitecoreURLToIndex.setItemName((String) item.get(stringTable[14]));
            sitecoreURLToIndex.setItemPath((String) item.get(stringTable[6]));
            sitecoreURLToIndex.setTemplateId((String) item.get(stringTable[17]));
            sitecoreURLToIndex.setTemplateName((String) item.get(stringTable[1]));
            sitecoreURLToIndex.setDisplayName((String) item.get(stringTable[4]));
            sitecoreURLToIndex.setLanguage((String) item.get(stringTable[27]));

            // Any Number is accepted and cut to an int, so 2.0 becomes 2; any other value leaves
            // the version unset.
            Object version = item.get(stringTable[31]);
            if (version instanceof Number) {
                sitecoreURLToIndex.setVersion(((Number) version).intValue());
            }

            sitecoreURLToIndex.setParentId((String) item.get(stringTable[29]));
            // Only Boolean.TRUE counts; the string "true" or a missing key gives false.
            sitecoreURLToIndex.setHasChildren(Boolean.TRUE.equals(item.get(stringTable[18])));
            sitecoreURLToIndex.setCreated((String) item.get(stringTable[11]));
            sitecoreURLToIndex.setCreatedBy((String) item.get(stringTable[9]));
            sitecoreURLToIndex.setUpdated((String) item.get(stringTable[8]));
            sitecoreURLToIndex.setUpdatedBy((String) item.get(stringTable[12]));

            // Extract fields
            Map<String, String> fields = extractFields(item);
            // May be null when the fallback in extractFields finds nothing.
            sitecoreURLToIndex.setFields(fields);

            // The batch message's connection settings are copied so each item carries everything
            // needed to reach the server.
            sitecoreURLToIndex.setBaseUrl(master.getBaseUrl());
            sitecoreURLToIndex.setAuthHeader(master.getAuthHeader());
            sitecoreURLToIndex.setDatabase(master.getDatabase());

            retval.add(sitecoreURLToIndex);
        }
        return retval;
    }

    /**
     * Extract fields from the item data, either from a nested field map or from the item's own entries.
     */
    private Map<String, String> extractFields(Map<String, Object> item) {
        // The first key wins; the second is checked only when the first is missing or maps to
        // null.
        Object fieldsObj = item.get(stringTable[16]);
        if (fieldsObj == null) {
            fieldsObj = item.get(stringTable[5]);
        }

        // A value that is not a Map, such as a list, falls through to the fallback below.
        if (fieldsObj instanceof Map) {
            // Fields given as a nested map
            Map<String, String> fields = new HashMap<String, String>();
            @SuppressWarnings("unchecked")
            Map<String, Object> fieldsMap = (Map<String, Object>) fieldsObj;
            for (Map.Entry<String, Object> entry : fieldsMap.entrySet()) {
                // Null values are kept as null entries; all other values go through toString, so
                // Integer 5 becomes "5".
                fields.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
            }
            return fields;
        }

        // Fallback - try to extract fields from the item map directly
        Map<String, String> fields = new HashMap<String, String>();
        // Every top-level entry whose key is not in skippedFields becomes a field; unlike the
        // nested branch, null values are dropped here.
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            if (!skippedFields.contains(entry.getKey())) {
                if (entry.getValue() instanceof String) {
                    fields.put(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() != null) {
                    fields.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        // Returns null rather than an empty map, so the item's fields end up null.
        return fields.isEmpty() ? null : fields;
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        // Stops the child and then terminates the whole system, so stopping the master for any
        // reason shuts everything down.
        getContext().stop(this.indexerActor);
        super.context().system().terminate();
        logger.info(stringTable[19]);
        if (SBLogger.getStrings() == null) {
            setSharedKey("");
        }
    }

    /**
     * Static, so one value is shared by every instance; the static initializer sets it before the
     * table is built.
     */
    public static void setSharedKey(String sharedKey) {
        SitecoreMasterActor.sharedKey = sharedKey;
    }

    public static String getSharedKey() {
        return SitecoreMasterActor.sharedKey;
    }
}
