package com.dalteria.scanner.akka.actor.zendesk;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.zendesk.ZendeskPageIndexer;
import com.dalteria.scanner.akka.to.zendesk.ZendeskPageStore;
import com.dalteria.scanner.akka.to.zendesk.ZendeskURLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

/**
 * Master actor that splits Zendesk item batches and dispatches them to the indexer actor.
 */
public class ZendeskMasterActor extends AbstractActor {

    private Collection collection;
    private Hashtable currentIndex;
    private final ActorRef indexerActor;
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private SBLogger logger = LogManager.getLogger(labels[12]);
    private static String[] strings;

    private static final String[] labels;

    static {
        // Unpacks two length-prefixed, XOR-masked string tables into the label array
        String[] appLabels = new String[15];
        setStrings(null);
        int index = unpack("", '#', 34, appLabels, 0);
        unpack("", '\u0004', 33, appLabels, index);
        labels = appLabels;
    }

    private static int unpack(String packed, int firstLength, int key, String[] target, int index) {
        int length = packed.length();
        int entryLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            target[index++] = decode(packed.substring(position, position + entryLength), key);
            position += entryLength;
            if (position >= length) {
                return index;
            }
            entryLength = packed.charAt(position);
        }
    }

    private static String decode(String text, int key) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 27;
                    break;
                case 4:
                    mask = 62;
                    break;
                case 5:
                    mask = 70;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Instantiates master actor for Zendesk collection scan.
     *
     * @param collection   DalteRia collection.
     * @param currentIndex Current index table.
     */
    public ZendeskMasterActor(Collection collection, Hashtable currentIndex) {
        this.collection = collection;
        this.currentIndex = currentIndex;

        // Create the Props for the ZendeskIndexerActor
        Props props = Props.create(ZendeskIndexerActor.class, new ZendeskPageIndexer(collection))
                .withDispatcher(labels[5]);

        // Create the ZendeskIndexerActor using the context
        indexerActor = getContext().actorOf(props);
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    /**
     * Receives and processes Zendesk objects for indexing.
     *
     * @param arg Object to index.
     * @throws Exception On indexing failure.
     */
    public void onReceive(Object arg) throws Exception {
        if (arg instanceof ZendeskURLToIndex) {
            ZendeskURLToIndex zdUrl = (ZendeskURLToIndex) arg;
            List items = zdUrl.getItems();
            if (items == null || items.isEmpty()) {
                // A message without items marks a finished batch
                if (items == null) {
                    int pending = pendingCount.decrementAndGet();
                    logger.info(collection.getName() + labels[7] + pending + labels[8]);
                    if (pending <= 0) {
                        logger.info(collection.getName() + labels[6]);
                        getContext().system().terminate();
                    }
                }
                return;
            } else {
                pendingCount.incrementAndGet();
            }
            List<ZendeskURLToIndex> batchItems = toIndexItems(zdUrl, items);
            ZendeskPageStore zendeskPageStore = new ZendeskPageStore();
            zendeskPageStore.getInitiatedpage().set(batchItems.size());
            logger.info(collection.getName() + labels[3] + batchItems.size() + " " + zdUrl.getContentType() + labels[4]);
            for (int i = 0; i < batchItems.size(); i++) {
                ZendeskURLToIndex cdUrlToIndex = batchItems.get(i);
                if (i == batchItems.size() - 1) {
                    cdUrlToIndex.setStatus(ZendeskPageStore.FETCH_DONE);
                } else {
                    cdUrlToIndex.setStatus(ZendeskPageStore.TO_INDEX);
                }
                cdUrlToIndex.setZendeskPageStore(zendeskPageStore);
                indexerActor.tell(cdUrlToIndex, getSelf());
            }
        }
    }

    private List<ZendeskURLToIndex> toIndexItems(ZendeskURLToIndex zendeskURLToIndex, List<Map<String, Object>> list) {
        List<ZendeskURLToIndex> cdList = new ArrayList<>();
        for (Map<String, Object> zdMap : list) {
            ZendeskURLToIndex toIndex = new ZendeskURLToIndex();
            toIndex.setId(((Number) zdMap.get(labels[11])).longValue());
            toIndex.setTitle(((String) zdMap.get(labels[1])));
            toIndex.setBody((String) zdMap.get(labels[13]));
            toIndex.setHtmlUrl(((String) zdMap.get(labels[9])));
            toIndex.setLocale(((String) zdMap.get(labels[14])));
            toIndex.setCreatedAt(((String) zdMap.get(labels[10])));
            toIndex.setUpdatedAt(((String) zdMap.get(labels[2])));
            toIndex.setContentType(zendeskURLToIndex.getContentType());
            toIndex.setSubdomain(zendeskURLToIndex.getSubdomain());
            toIndex.setAuthHeader(zendeskURLToIndex.getAuthHeader());
            cdList.add(toIndex);
        }
        return cdList;
    }


    @Override
    public void postStop() throws Exception {
        super.postStop();
        getContext().stop(indexerActor);
        context().system().terminate();
        logger.info(labels[0]);
    }

    public static void setStrings(String[] values) {
        strings = values;
    }

    public static String[] getStrings() {
        return strings;
    }

}
