package com.dalteria.scanner.akka.actor.cmis;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.cmis.CmisDocumentIndexer;
import com.dalteria.scanner.akka.to.cmis.CmisDocument;
import com.dalteria.scanner.akka.to.cmis.CmisStore;

import org.apache.pekko.actor.AbstractActor;

public class CmisIndexerActor extends AbstractActor {

    private CmisDocumentIndexer indexer;
    private final CmisStore store;
    private final SBLogger logger = LogManager.getLogger(STRINGS[0]);
    private static final String[] STRINGS;

    // decodes the string table used by this class
    static {
        String[] decoded = new String[2];
        int index = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0006';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 7) {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 52;
                        break;
                    case 4:
                        key = 106;
                        break;
                    case 5:
                        key = 46;
                        break;
                    default:
                        key = 50;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (30 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        STRINGS = decoded;
    }

    public CmisIndexerActor(CmisDocumentIndexer indexer, CmisStore store) {
        this.indexer = indexer;
        this.store = store;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
            .matchAny(this::onReceive)
            .build();
    }

    public void onReceive(Object message) {
        if (message instanceof CmisDocument) {
            CmisDocument doc = (CmisDocument) message;
            indexer.index(doc);
            store.incrementIndexedDocs();
            if(store.isDispatchComplete() && store.getIndexedDocs().get() >= store.getDocs().get()){
                getSender().tell(CmisStore.INDEX_COMPLETED_MSG, getSelf());
            }
        }
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        logger.info(STRINGS[1]);
        indexer = null;
    }
}
