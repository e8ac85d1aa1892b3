/*
 * Indexes single Zendesk items that the master actor sends, one message at a time, through the
 * given ZendeskPageIndexer. Each item carries a ZendeskPageStore shared by its batch. After
 * indexing, the actor adds to that store's completed count. For the batch's last item, marked
 * FETCH_DONE, it also replies to the sender so the master can count the batch as finished.
 */
package com.dalteria.scanner.akka.actor.zendesk;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.zendesk.ZendeskPageIndexer;
import com.dalteria.scanner.akka.to.zendesk.ZendeskPageStore;
import com.dalteria.scanner.akka.to.zendesk.ZendeskURLToIndex;

import org.apache.pekko.actor.AbstractActor;

/**
 * Actor that indexes individual Zendesk items.
 */
public class ZendeskIndexerActor extends AbstractActor {

    private ZendeskPageIndexer pageIndexer;

    private SBLogger logger = LogManager.getLogger(ZendeskIndexerActor.loggerName);
    /**
     * Static, so it is set when the class loads, before the instance logger on the line above
     * reads it.
     */
    private static final String loggerName = decode("");

    /**
     * Instantiates a new Zendesk Indexer actor.
     *
     * @param pageIndexer Zendesk page indexer.
     */
    public ZendeskIndexerActor(ZendeskPageIndexer pageIndexer) {
        this.pageIndexer = pageIndexer;
    }

    @Override
    public Receive createReceive() {
        // Every message reaches onReceive, which ignores anything that is not a ZendeskURLToIndex.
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
            ZendeskPageStore zendeskPageStore = zdUrl.getZendeskPageStore();
            Object status = zdUrl.getStatus();
            // Statuses are compared by reference against the two ZendeskPageStore constants, so
            // any other status is dropped without indexing.
            if (status == ZendeskPageStore.TO_INDEX) {
                // Indexing comes before the count update. If index throws, the page is not counted
                // and no reply is sent.
                pageIndexer.index(zdUrl);
                zendeskPageStore.addCompletedpage();
            } else if(status == ZendeskPageStore.FETCH_DONE){
                pageIndexer.index(zdUrl);
                zendeskPageStore.addCompletedpage();
                getSender().tell(zdUrl, getSelf()); // notifies the master that this batch is done
            }
        }
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
    }

    /**
     * Decodes an XOR-masked string constant.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 65;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 46;
                    break;
                case 4:
                    mask = 100;
                    break;
                case 5:
                    mask = 104;
                    break;
                default:
                    mask = 119;
                    break;
            }
            // Each char is XORed with 106 combined with a mask chosen by its position modulo 7, so
            // index 8 uses the case 1 mask. Applying the method twice restores the input.
            chars[i] = (char) (chars[i] ^ (106 ^ mask));
        }
        return new String(chars).intern();
    }

}
