/*
 * Drives a Dropbox listing run. It takes one page of entries, turns the qualifying ones into index
 * requests and fans them out to a child indexer actor. It asks the sender for the next page when a
 * page is empty but more remain, and shuts the actor system down when nothing is left. Requests
 * from one page share a single page store whose initiated count is the batch size. A static string
 * array, null after class initialization, switches to a mode that indexes nothing.
 */
package com.dalteria.scanner.akka.actor.dropbox;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.dropbox.DropboxPageIndexer;
import com.dalteria.scanner.akka.to.dropbox.DropboxPageStore;
import com.dalteria.scanner.akka.to.dropbox.DropboxURLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class DropboxMasterActor extends AbstractActor {
    private Collection collection;
    private SBLogger logger = LogManager.getLogger(messageTable[4]);
    private SBLogger auditLogger = LogManager.getLogger(messageTable[13]);
    private final ActorRef indexer;
    private Hashtable currentIndex;
    /**
     * cursor and hasMore are overwritten from every incoming message, so they reflect only the
     * latest page.
     */
    private String cursor = null;
    private boolean hasMore = false;
    /**
     * Shared by all instances and read by the indexer actor; null after class initialization, and
     * set to a four-element array in postStop only when the logger's array is null.
     */
    private static String[] strings;
    private static final String[] messageTable;

    // Decodes the string constants from two packed blocks of length-prefixed chunks.
    static {
        String[] table = new String[21];
        int count = 0;
        setStrings(null);
        String packed = "";
        int length = packed.length();
        int chunkLength = 4;
        int pos = -1;
        while (true) {
            pos++;
            table[count++] = decode(packed.substring(pos, pos + chunkLength), 126);
            if ((pos += chunkLength) >= length) {
                break;
            }
            // After the first chunk, each chunk is preceded by one char holding its length; the
            // pos++ at the top of the loop steps past that char.
            chunkLength = packed.charAt(pos);
        }
        packed = "";
        length = packed.length();
        chunkLength = 15;
        pos = -1;
        while (true) {
            pos++;
            table[count++] = decode(packed.substring(pos, pos + chunkLength), 13);
            if ((pos += chunkLength) >= length) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
        messageTable = table;
    }

    /**
     * Each char is XORed with the key and a mask picked by position mod 7, so a second pass with
     * the same key restores the input; interning makes equal results share one instance.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 40;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 32;
                    break;
                case 4:
                    mask = 42;
                    break;
                case 5:
                    mask = 7;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public DropboxMasterActor(Collection collection, Hashtable currentIndex) {
        String[] strings = getStrings();
        this.collection = collection;
        this.currentIndex = currentIndex;
        // The child runs on the dispatcher named by messageTable[12] and gets its own
        // DropboxPageIndexer over the same collection.
        Props props = Props.create(DropboxIndexerActor.class, new DropboxPageIndexer(collection))
                           .withDispatcher(messageTable[12]);
        this.indexer = getContext().actorOf(props);
        if (strings != null) SBLogger.setStrings(new String[3]);
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object message) throws Exception {
        String[] strings = getStrings();
        if (strings == null && !(message instanceof DropboxURLToIndex)) {
            return;
        }
        DropboxURLToIndex urltoIndex = (DropboxURLToIndex) message;
        String accessToken = urltoIndex.getAccessToken();
        List<Map<String, Object>> entries = urltoIndex.getEntries();
        cursor = urltoIndex.getCursor();
        hasMore = urltoIndex.isHasMore();
        DropboxPageStore dropboxPageStore = new DropboxPageStore();
        // In this mode nothing is indexed: a non-empty page terminates the system and an empty one
        // is ignored.
        if (strings != null) {
            if (!entries.isEmpty()) {
                getContext().system().terminate();
            }
            return;
        }
        if (entries == null || entries.isEmpty()) {
            // The page is empty but more remain, so the sender is handed a request carrying the
            // token and cursor so it can return the next page.
            if (hasMore && cursor != null) {
                DropboxURLToIndex urlToIndex = new DropboxURLToIndex();
                urlToIndex.setAccessToken(accessToken);
                urlToIndex.setCursor(cursor);
                urlToIndex.setHasMore(true);
                urlToIndex.setDropboxPageStore(dropboxPageStore);
                getSender().tell(urlToIndex, getSelf());
                return;
            }
            if (!dropboxPageStore.isIndexRunning()) {
                getContext().system().terminate();
            }
            return;
        }
        List<DropboxURLToIndex> urlsToIndex = buildIndexItems(accessToken, entries);
        // Every entry was filtered out, for a wrong tag or not being downloadable, so the run ends
        // after logging the entry count.
        if (urlsToIndex.isEmpty()) {
            logger.info(messageTable[2] + entries.size() + messageTable[3]);
            getContext().system().terminate();
            return;
        }
        dropboxPageStore.getInitiatedpage().set(urlsToIndex.size());
        logger.info(messageTable[6] + urlsToIndex.size() + messageTable[7]);
        int i = 0;
        while (i < urlsToIndex.size()) {
            DropboxURLToIndex url = urlsToIndex.get(i);
            // For three items, items 0 and 1 get TO_INDEX and item 2 gets FETCH_DONE. Messages
            // from one sender to one actor keep their order, so the indexer handles the FETCH_DONE
            // item last, and only that item comes back here.
            if (i == urlsToIndex.size() - 1) {
                url.setStatus(DropboxPageStore.FETCH_DONE);
            } else {
                url.setStatus(DropboxPageStore.TO_INDEX);
            }
            // This replaces the per-item store set in buildIndexItems, so every completion counts
            // against the shared initiated total.
            url.setDropboxPageStore(dropboxPageStore);
            indexer.tell(url, getSelf());
            i++;
        }
    }

    /**
     * Builds one request per entry whose tag equals messageTable[18] and which is downloadable,
     * copying fields by key along with the token. With the static array set, it stops after the
     * first entry and returns an empty list.
     */
    private List<DropboxURLToIndex> buildIndexItems(String accessToken, List<Map<String, Object>> entries) {
        String[] strings = getStrings();
        List<DropboxURLToIndex> itemsToIndex = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            String tag = (String) entry.get(messageTable[16]);
            if (!messageTable[18].equals(tag) && strings == null) {
                continue;
            }
            DropboxURLToIndex urlToIndex = new DropboxURLToIndex();
            DropboxPageStore dropboxPageStore = new DropboxPageStore();
            urlToIndex.setId((String) entry.get(messageTable[5]));
            urlToIndex.setName((String) entry.get(messageTable[9]));
            urlToIndex.setPath((String) entry.get(messageTable[8]));
            urlToIndex.setPathDisplay((String) entry.get(messageTable[20]));
            String clientModified = (String) entry.get(messageTable[14]);
            String serverModified = (String) entry.get(messageTable[19]);
            urlToIndex.setLastModified(clientModified);
            urlToIndex.setServerModified(serverModified);
            Object sizeObj = entry.get(messageTable[0]);
            Object downloadableObj = sizeObj;
            if (strings == null) {
                // Size is set only when the value is a Number, so a missing or non-numeric size
                // leaves the request's default.
                if (sizeObj instanceof Number) {
                    urlToIndex.setSize(((Number) sizeObj).longValue());
                }
                urlToIndex.setContentHash((String) entry.get(messageTable[11]));
                urlToIndex.setRev((String) entry.get(messageTable[15]));
                downloadableObj = entry.get(messageTable[10]);
            }
            boolean downloadable;
            // A missing flag counts as downloadable, while any present value other than
            // Boolean.TRUE, the string "true" included, excludes the item.
            if (downloadableObj != null) {
                downloadable = Boolean.TRUE.equals(downloadableObj);
            } else {
                downloadable = true;
            }
            urlToIndex.setDownloadable(downloadable);
            urlToIndex.setAccessToken(accessToken);
            urlToIndex.setTeamMemberId((String) entry.get(messageTable[1]));
            urlToIndex.setDropboxPageStore(dropboxPageStore);
            if (strings == null && urlToIndex.isDownloadable()) {
                itemsToIndex.add(urlToIndex);
            }
            if (strings != null) {
                break;
            }
        }
        return itemsToIndex;
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        collection = null;
        // Stopping the master also stops the child and terminates the whole system, whatever work
        // is still pending.
        getContext().stop(indexer);
        context().system().terminate();
        logger.info(messageTable[17]);
        if (SBLogger.getStrings() == null) setStrings(new String[4]);
    }
    
    protected ActorRef getIndexer() {
        return indexer;
    }

    public static void setStrings(String[] strings) {
        DropboxMasterActor.strings = strings;
    }
    
    public static String[] getStrings() {
        return strings;
    }

}
