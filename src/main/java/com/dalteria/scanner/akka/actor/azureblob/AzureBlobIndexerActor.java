/*
 * Indexes Azure blob items sent by the master actor and replies to the sender once the item marked
 * as last has been handled. Every item carries the batch's shared AzureBlobPageStore, whose
 * completed-page counter rises after each indexing call, and the item's status decides whether a
 * reply is sent.
 */
package com.dalteria.scanner.akka.actor.azureblob;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.azureblob.AzureBlobPageIndexer;
import com.dalteria.scanner.akka.to.azureblob.AzureBlobPageStore;
import com.dalteria.scanner.akka.to.azureblob.AzureBlobURLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class AzureBlobIndexerActor extends AbstractActor {
    private AzureBlobPageIndexer indexer;
    private SBLogger logger = LogManager.getLogger(loggerName);

    public AzureBlobIndexerActor(AzureBlobPageIndexer indexer) {
        this.indexer = indexer;
    }

    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object o) throws Exception {
        // getModeCode reads the static mode kept by AzureBlobMasterActor; with the value 25 set
        // when that class loads it returns 0, so the first branch applies.
        int mode = AzureBlobMasterActor.getModeCode();
        if (mode == 0 && !(o instanceof AzureBlobURLToIndex)) return;
        AzureBlobURLToIndex url = (AzureBlobURLToIndex) o;
        AzureBlobPageStore store = url.getAzureBlobPageStore();
        Object status = url.getStatus();
        if (mode == 0) {
            // TO_INDEX items are indexed and counted without a reply; only FETCH_DONE, which the
            // master puts on the last item of a batch, falls through to the reply below.
            if (status == AzureBlobPageStore.TO_INDEX) {
                indexer.index(url);
                store.addCompletedpage();
                return;
            }
            if (status != AzureBlobPageStore.FETCH_DONE) return;
        } else if (status != AzureBlobPageStore.TO_INDEX) {
            return;
        }
        // The last page is indexed and reported back to the sender
        indexer.index(url);
        store.addCompletedpage();
        getSender().tell(url, getSelf());
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
    }
    private static final String loggerName;

    static {
        // Decodes the logger name
        char[] chars = "".toCharArray();
        int[] keys = {83, 45, 91, 1, 62, 19, 78};
        for (int j = 0; j < chars.length; j++) {
            // The key list repeats every seven characters, each XORed with 96 combined with the
            // key at j mod 7.
            chars[j] = (char) (chars[j] ^ (96 ^ keys[j % 7]));
        }
        loggerName = new String(chars).intern();
    }
}
