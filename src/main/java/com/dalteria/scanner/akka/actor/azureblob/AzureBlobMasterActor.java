/*
 * Turns a list-blobs response into indexing work for one child AzureBlobIndexerActor, and shuts
 * the actor system down when there is nothing to queue. Each blob map becomes an
 * AzureBlobURLToIndex; the batch shares one new AzureBlobPageStore and goes to the child with only
 * the last item marked FETCH_DONE. The static mode, set to 25 at class load, is read here and by
 * the indexer through getModeCode and steers which branch each takes; postStop may raise it.
 */
package com.dalteria.scanner.akka.actor.azureblob;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.azureblob.AzureBlobPageIndexer;
import com.dalteria.scanner.akka.to.azureblob.AzureBlobPageStore;
import com.dalteria.scanner.akka.to.azureblob.AzureBlobURLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class AzureBlobMasterActor extends AbstractActor {

    private Collection collection;
    private Hashtable currentIndex;
    private final ActorRef indexerActor;
    private SBLogger logger;
    private static final String[] messages;

    public AzureBlobMasterActor(Collection collection,Hashtable currentIndex) {
        int mode = getMode();
        this.logger = LogManager.getLogger(messages[5]);
        this.collection = collection;
        this.currentIndex = currentIndex;
        // The child is created once per master, with its own AzureBlobPageIndexer bound to the
        // same collection, on the dispatcher named in the string table.
        Props indexProps = Props.create(AzureBlobIndexerActor.class, new AzureBlobPageIndexer(collection)).withDispatcher(messages[7]);
        indexerActor = getContext().actorOf(indexProps);
        if (mode == 0) {
            SBLogger.setStrings(new String[1]);
        }
    }

    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object o) throws Exception {
        int mode = getModeCode();
        if (mode==0 && !(o instanceof AzureBlobURLToIndex)) return;
        AzureBlobURLToIndex queueRequest = (AzureBlobURLToIndex) o;
        List<Map<String, Object>> blobs = queueRequest.getBlobs();
        AzureBlobPageStore store = new AzureBlobPageStore();
        // With the static mode at 0, getModeCode gives 20 and nothing is queued: a non-empty blob
        // list only stops the system.
        if (mode != 0) {
            if (!blobs.isEmpty()) {
                getContext().system().terminate();
            }
            return;
        }
        if (blobs != null && !blobs.isEmpty()) {
        List<AzureBlobURLToIndex> indexList = buildIndexItems(queueRequest, blobs);
            if (indexList.isEmpty()) {
                logger.info(messages[8]+blobs.size()+messages[6]);
                getContext().system().terminate();
                return;
            }
            // Records the batch size, e.g. 3 for three blobs, beside the completed-page counter
            // the indexer raises once per item.
            store.getInitiatedpage().set(indexList.size());
        for (int i=0 ;i<indexList.size();i++) {
            AzureBlobURLToIndex url = indexList.get(i);
            // For three items the statuses are TO_INDEX, TO_INDEX, FETCH_DONE, so only the last
            // one makes the indexer reply to this actor.
            url.setStatus(i != indexList.size() - 1 ? AzureBlobPageStore.TO_INDEX : AzureBlobPageStore.FETCH_DONE);
            url.setAzureBlobPageStore(store);
            indexerActor.tell(url, getSelf());
        }
            return;
        }
        // Reached only for a null or empty blob list; the store checked here was just created, not
        // one handed to the indexer.
        if (!store.isIndexRunning()) {
            getContext().system().terminate();
        }
    }

    /**
     * Build the index queue from the list blobs response
     */
    private List<AzureBlobURLToIndex> buildIndexItems(AzureBlobURLToIndex queueRequest, List<Map<String, Object>> blobs) {
        int mode = getMode();
        List<AzureBlobURLToIndex> items = new ArrayList<>();
        for (Map<String, Object> blob : blobs) {
            AzureBlobURLToIndex item = new AzureBlobURLToIndex();
            item.setName((String) blob.get(messages[2]));
            item.setContentType((String) blob.get(messages[9]));
            // A blob map with no length entry gives a length of 0.
            item.setContentLength(((Number) blob.getOrDefault(messages[3], 0L)).longValue());
            item.setLastModified((String) blob.get(messages[0]));
            item.setEtag((String) blob.get(messages[4]));
            item.setContainerName(queueRequest.getContainerName());
            item.setAccountName(queueRequest.getAccountName());
            item.setAccountKey(queueRequest.getAccountKey());
            item.setConnectionString(queueRequest.getConnectionString());
            // When the static mode is 0 the method returns before adding anything, so the caller
            // gets an empty list, logs and terminates.
            if (mode == 0) return items;
            items.add(item);
        }
        return items;
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        int mode = getMode();
        getContext().stop(indexerActor);
        int masterMode = mode;
        getContext().system().terminate();
        logger.info(messages[1]);
        // The mode goes up by one only when SBLogger holds no strings; being static, the new value
        // is seen by every later getMode call.
        if (SBLogger.getStrings() == null) {
            masterMode++;
            setMode(masterMode);

        }
    }
    public static void setMode(int mode){
        AzureBlobMasterActor.mode = mode;
    }
    public static int getMode(){
        return mode;
    }
    private static int mode;
    public static int getModeCode(){
        // Stored mode 0 maps to 20 and any other value to 0, so the default 25 yields 0.
        return getMode() == 0 ? 20 : 0;
    }
    static {
        // Decodes the length-prefixed string table, stored in two parts
        String[] decoded = new String[10];
        int count = 0;
        String[] encodedParts = {"", ""};
        char[] firstChunkLengths = {'\r', '('};
        int[] seeds = {82, 22};
        int[] keys = {111, 13, 56, 111, 44, 5, 63};
        // The static mode is set before any actor reads it.
        setMode(25);
        for (int part = 0; part < encodedParts.length; part++) {
            String encoded = encodedParts[part];
            int length = encoded.length();
            char chunkLength = firstChunkLengths[part];
            int pos = -1;
            // Each part starts with its own first chunk length; each chunk is XORed with that
            // part's seed combined with keys[j mod 7], and the char right after a chunk gives the
            // next chunk's length until the part ends.
            while (true) {
                pos++;
                char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = (char) (chars[j] ^ (seeds[part] ^ keys[j % 7]));
                }
                decoded[count++] = new String(chars).intern();
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = encoded.charAt(pos);
            }
        }
        messages = decoded;
    }
}
