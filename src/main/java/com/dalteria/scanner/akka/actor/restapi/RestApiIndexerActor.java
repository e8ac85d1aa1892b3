/*
 * Indexes REST items sent by the master actor and tells it when the shared counters in RestStore
 * show the run is done. Each RestItem is handed to the RestItemIndexer and the store's
 * indexed-document count goes up by one. Then the completion test runs: processed resources must
 * reach the resource total and indexed documents must reach the queued-document total.
 * RestNextPage messages are sent straight back to the sender. On stop the actor logs and drops its
 * indexer.
 */
package com.dalteria.scanner.akka.actor.restapi;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.restapi.RestItemIndexer;
import com.dalteria.scanner.akka.to.restapi.RestItem;
import com.dalteria.scanner.akka.to.restapi.RestNextPage;
import com.dalteria.scanner.akka.to.restapi.RestStore;

import org.apache.pekko.actor.AbstractActor;

public class RestApiIndexerActor extends AbstractActor {
    private RestItemIndexer indexer;
    private final RestStore store;
    /**
     * Instance field initialisers run after the static block, so STRINGS is already filled here.
     */
    private final SBLogger logger = LogManager.getLogger(RestApiIndexerActor.STRINGS[0]);
    private static final String[] STRINGS;

    // decodes the class's string table
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 6;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int key;
                switch (n % 7) {
                    case 0:
                        key = 74;
                        break;
                    case 1:
                        key = 117;
                        break;
                    case 2:
                        key = 91;
                        break;
                    case 3:
                        key = 9;
                        break;
                    case 4:
                        key = 31;
                        break;
                    case 5:
                        key = 114;
                        break;
                    default:
                        key = 101;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (95 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
            } else {
                break;
            }
        }
        STRINGS = decoded;
    }

    public RestApiIndexerActor(RestItemIndexer indexer, RestStore store) {
        this.indexer = indexer;
        this.store = store;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object msg) {
        if (msg instanceof RestItem item) {
            indexer.index(item);
            // The counter is raised only after index returns, so the test below never counts an
            // item still being indexed.
            store.incrementIndexedDocs();
            // The master runs the same test and ignores repeats, so it is fine if this actor and
            // the master both send the completion message.
            if (store.getProcessedResources().get() >= store.getResources().get() && store.getIndexedDocs().get() >= store.getDocs().get())
                getSender().tell(RestStore.INDEX_COMPLETED_MSG, getSelf());
        } else if (msg instanceof RestNextPage) {
            // Mail from one sender to one actor keeps its order. The echo therefore reaches the
            // master only after this actor has taken every item queued before it.
            getSender().tell(msg, getSelf());
        }
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        logger.info(STRINGS[1]);
        // Releases the indexer so it is not held after the actor stops.
        indexer = null;
    }
}
