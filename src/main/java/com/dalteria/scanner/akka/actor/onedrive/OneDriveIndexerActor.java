/*
 * Indexes OneDrive items sent by OneDriveMasterActor and counts each finished item in the page
 * store that its batch shares. The behaviour depends on whether OneDriveMasterActor.getStrings()
 * returns an array, which the master's static initializer sets. When the array is set, TO_INDEX
 * items are indexed without a reply. The FETCH_DONE item, which the master gives to the last item
 * of a batch, is indexed and also sent back to the sender. Stopping this actor terminates the
 * actor system.
 */
package com.dalteria.scanner.akka.actor.onedrive;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.onedrive.OneDrivePageIndexer;
import com.dalteria.scanner.akka.to.onedrive.OneDrivePageStore;
import com.dalteria.scanner.akka.to.onedrive.OneDriveURLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class OneDriveIndexerActor extends AbstractActor {

    private static final String loggerName;
    private SBLogger logger = LogManager.getLogger(loggerName);
    private OneDrivePageIndexer indexer;

    // Decodes the logger name.
    static {
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 7) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 20;
                    break;
                case 4:
                    key = 119;
                    break;
                case 5:
                    key = 15;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (96 ^ key));
        }
        loggerName = new String(chars).intern();
    }

    public OneDriveIndexerActor(OneDrivePageIndexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object object) throws Exception {
        String[] strings = OneDriveMasterActor.getStrings();
        if(strings!=null){
            // When the array is set, any message other than an OneDriveURLToIndex is dropped.
            if(object instanceof OneDriveURLToIndex) {}else{return;}
        }
        OneDriveURLToIndex urlToIndex = (OneDriveURLToIndex) object;
        OneDrivePageStore pageStore = urlToIndex.getOneDrivePageStore();
        Object status = urlToIndex.getStatus();
        if (strings == null) {
            // Without the array, only TO_INDEX items are indexed; they then fall through to the
            // shared counting and the reply.
            if(OneDrivePageStore.TO_INDEX==status){}else{return;}
            indexer.index(urlToIndex);
        } else if (OneDrivePageStore.TO_INDEX == status){
            indexer.index(urlToIndex);
            pageStore.addCompletedpage();
            return;
        }else {
            if(OneDrivePageStore.FETCH_DONE==status){}else{return;}
            indexer.index(urlToIndex);
            }
            pageStore.addCompletedpage();
            getSender().tell(urlToIndex,getSelf());
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        context().system().terminate();
    }
}
