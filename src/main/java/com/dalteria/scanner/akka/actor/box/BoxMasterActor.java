/*
 * Receives a batch of Box listing entries with an access token, keeps the entries of one type as
 * BoxURLToIndex messages and feeds them to a single child indexer actor made in the constructor.
 * All messages of a batch share one BoxPageStore: its initiated count is set before sending, and
 * the child raises its completed count. Only the last message carries FETCH_DONE, so the child
 * answers back once per batch. Logger names, the dispatcher name and the map keys come from
 * lookupKeys, which the static block fills before any instance is built.
 */
package com.dalteria.scanner.akka.actor.box;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.box.BoxPageIndexer;
import com.dalteria.scanner.akka.to.box.BoxPageStore;
import com.dalteria.scanner.akka.to.box.BoxURLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.AbstractActor.Receive;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class BoxMasterActor extends AbstractActor {

    private Collection collection;

    private final ActorRef indexer;

    private Hashtable currentIndex;

    private SBLogger infoLogger = LogManager.getLogger(lookupKeys[8]);

    private SBLogger debugLogger = LogManager.getLogger(lookupKeys[10]);

    private static String sharedToken = "";

    public BoxMasterActor(Collection collection, Hashtable currentIndex) {

        super();

        this.collection = collection;

        this.currentIndex = currentIndex;

        BoxPageIndexer boxPageIndexer = new BoxPageIndexer(collection);

        // The child runs on the dispatcher named by lookupKeys[0]; as a child of this actor it is
        // the one stopped through getContext().stop in postStop.
        Props indexerProps = Props.create(BoxIndexerActor.class, boxPageIndexer).withDispatcher(lookupKeys[0]);

        this.indexer = getContext().actorOf(indexerProps);

        // sharedToken starts as an empty string, so this branch is taken only after setToken(null)
        // has been called.
        if (BoxMasterActor.getToken() == null) {

            SBLogger.setStrings(new String[2]);

        }

    }

    public void onReceive(Object object) throws Exception {

        if (object instanceof BoxURLToIndex) {

            BoxURLToIndex boxURLToFetch = (BoxURLToIndex) object;

            String accessToken = boxURLToFetch.getAccessToken();

            List<Map<String,Object>> listToIndex = boxURLToFetch.getEntries();

            BoxPageStore boxPageStore = new BoxPageStore();

            if (listToIndex != null && !listToIndex.isEmpty()) {

                List<BoxURLToIndex> entriesToIndex = toIndexEntries(accessToken, listToIndex);

                // The initiated count is the number of entries kept after filtering, e.g. 5 raw
                // entries with 3 of the wanted type give 3, not 5; if none are kept it is 0 and
                // nothing is sent.
                boxPageStore.getInitiatedpage().set(entriesToIndex.size());

                for (int i = 0; i < entriesToIndex.size(); ++i) {

                    BoxURLToIndex boxURLToIndex = entriesToIndex.get(i);

                    // the last entry marks the end of the fetch
                    if (i == entriesToIndex.size()-1) {

                        // With 3 entries, indexes 0 and 1 get TO_INDEX and index 2 gets
                        // FETCH_DONE; a single entry gets FETCH_DONE alone.
                        boxURLToIndex.setStatus(BoxPageStore.FETCH_DONE);

                    } else {

                        boxURLToIndex.setStatus(BoxPageStore.TO_INDEX);

                    }

                    // Replaces the per-entry store set in toIndexEntries with the batch's shared
                    // one, so every completion lands on the same counter.
                    boxURLToIndex.setBoxPageStore(boxPageStore);

                    // Sending with self as sender is what lets the child reply to this actor with
                    // the FETCH_DONE entry.
                    indexer.tell(boxURLToIndex, getSelf());

                }

             } else if (!boxPageStore.isIndexRunning()){

                // An empty or absent list, when the new store reports no indexing running, ends
                // the whole actor system, not just this actor.
                getContext().system().terminate();

            }

        }

    }

    /**
     * Copies selected fields out of each raw entry map using keys from lookupKeys; a key missing
     * from the map passes null to its setter.
     */
    private List<BoxURLToIndex> toIndexEntries(String accessToken, List<Map<String,Object>> entriesToIndex) {

        List<BoxURLToIndex> boxURLToIndexes = new ArrayList<>();

        for (Map entry : entriesToIndex){

            // Entries whose type field is not exactly lookupKeys[12], including entries with no
            // type field, are skipped.
            if (!lookupKeys[12].equals(entry.get(lookupKeys[14]))) {
                continue;
            }

            BoxURLToIndex boxURLToIndex = new BoxURLToIndex();

            BoxPageStore boxPageStore = new BoxPageStore();

            boxURLToIndex.setId((String) entry.get(lookupKeys[7]));

            boxURLToIndex.setName((String) entry.get(lookupKeys[11]));

            boxURLToIndex.setDescription((String) entry.get(lookupKeys[5]));

            boxURLToIndex.setType((String) entry.get(lookupKeys[14]));

            Object size = entry.get(lookupKeys[13]);

            if (size instanceof Number){

                boxURLToIndex.setSize(((Number) size).longValue());

            }

            boxURLToIndex.setCreatedAt((String) entry.get(lookupKeys[2]));

            boxURLToIndex.setModifiedAt((String) entry.get(lookupKeys[6]));

            boxURLToIndex.setSha1((String) entry.get(lookupKeys[4]));

            // The owner is a nested map, and only one field of it is kept; a missing owner map
            // leaves the owner unset.
            Map ownedByMap = (Map) entry.get(lookupKeys[3]);

            if (ownedByMap != null) {
                boxURLToIndex.setOwnedBy((String) ownedByMap.get(lookupKeys[1]));
            }

            boxURLToIndex.setAccessToken(accessToken);

            boxURLToIndex.setBoxPageStore(boxPageStore);

            boxURLToIndexes.add(boxURLToIndex);

        }

        return boxURLToIndexes;

    }

    @Override
    public void postStop() throws Exception {

        super.postStop();

        this.collection = null;

        getContext().stop(this.indexer);

        context().system().terminate();

        infoLogger.info(lookupKeys[9]);

        if(SBLogger.getStrings() == null) {

            BoxMasterActor.setToken("");

        }

    }

    @Override
    public Receive createReceive() {

        return receiveBuilder().matchAny(o -> onReceive(o)).build();

    }

    protected ActorRef getIndexer() {

        return this.indexer;

    }

    public static void setToken(String token) {

        BoxMasterActor.sharedToken = token;

    }

    public static String getToken() {

        return BoxMasterActor.sharedToken;

    }

    private static final String[] lookupKeys;

    static {

        // decodes two packed strings of length-prefixed parts, each with its own key
        String[] tmp = new String[15];

        int j = 0;

        String packed = "";

        int packedLength = packed.length();

        // The first part's length is fixed at 29; after each part, the character that follows it
        // is read as the length of the next part.
        int partLength = 29;

        int i = -1;

        int key = 53;

        boolean secondPass = false;

        while (true) {

            i++;

            tmp[j++] = decode(packed.substring(i, i + partLength), key);

            i += partLength;

            if (i < packedLength) {

                partLength = packed.charAt(i);

                continue;

            }

            // Once the first string is used up, a second pass reads another packed string with a
            // first length of 4 and key 104, and the loop ends when that one is used up too.
            if (secondPass) {

                break;

            }

            secondPass = true;

            packed = "";

            packedLength = packed.length();

            partLength = 4;

            i = -1;

            key = 104;

        }

        lookupKeys = tmp;

    }

    /**
     * Each char is XORed with the caller's key combined with a mask picked by position modulo 7,
     * so both passes share this routine with different keys.
     */
    private static String decode(String encoded, int key) {

        char[] chars = encoded.toCharArray();

        for (int m = 0; m < chars.length; m++) {

            int mask;

            switch (m % 7) {

                case 0:

                    mask = 108;

                    break;

                case 1:

                    mask = 122;

                    break;

                case 2:

                    mask = 92;

                    break;

                case 3:

                    mask = 107;

                    break;

                case 4:

                    mask = 46;

                    break;

                case 5:

                    mask = 113;

                    break;

                default:

                    mask = 80;

                    break;

            }

            chars[m] = (char) (chars[m] ^ (key ^ mask));

        }

        return new String(chars).intern();

    }

}
