package com.dalteria.scanner.akka.actor.cmis;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.cmis.CmisClient;
import com.dalteria.scanner.akka.business.cmis.CmisDocumentIndexer;
import com.dalteria.scanner.akka.to.cmis.CmisDocument;
import com.dalteria.scanner.akka.to.cmis.CmisStore;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class CmisMasterActor extends AbstractActor {

    private Collection collection;
    private CmisStore store;
    private final CmisClient client;
    private final ActorRef indexerRef;
    private final String query;
    private final SBLogger logger;
    private final SBLogger scanLogger;
    private static final String[] STRINGS;

    // decodes the string table used by this class, stored in two parts
    static {
        String[] decoded = new String[10];
        int index = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0005';
        int offset = -1;
        int seed = 29;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 7) {
                    case 0:
                        key = 98;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 114;
                        break;
                    case 4:
                        key = 34;
                        break;
                    case 5:
                        key = 91;
                        break;
                    default:
                        key = 4;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (seed ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\b';
            offset = -1;
            seed = 13;
            secondPart = true;
        }
        STRINGS = decoded;
    }
    
    public CmisMasterActor(Collection collection, Hashtable currentIndex, CmisStore store) {
        this.logger = LogManager.getLogger(STRINGS[7]);
        this.scanLogger = LogManager.getLogger(STRINGS[0]);
        this.collection = collection;
        this.store = store;
        Properties props = collection.getScannerSettings();
        String account = props.getProperty(STRINGS[8]);
        String password = props.getProperty(STRINGS[3]);
        if (password != null && !password.isEmpty()) {

            try {
                password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(password, STRINGS[4]);
            } catch (Exception e) {
                logger.error(STRINGS[5], e);
            }
        }
        this.query = props.getProperty(STRINGS[1]);
        this.client = new CmisClient(props, account, password);
        collection.setScannerStatus(101);
        Props indexerProps = Props.create(CmisIndexerActor.class, new Object[]{new CmisDocumentIndexer(collection, client), store}).withDispatcher(STRINGS[6]);
        this.indexerRef = getContext().actorOf(indexerProps);
    }
    
    @Override
    public Receive createReceive() {
        return receiveBuilder()
            .matchAny(this::onReceive)
            .build();
    }

    public void onReceive(Object message) {
        if (message == CmisStore.START_MSG) {
            // record the total docs count before dispatching
            List<CmisDocument> docs = client.queryDocuments(query);
            store.setDocs(docs.size());
            if(docs.isEmpty()){
                // stop the actor system
                getContext().system().terminate();
                collection.setScannerStatus(100);
                return;
            }
            store.setDispatchComplete(true);
            for (CmisDocument doc : docs) {
                indexerRef.tell(doc, getSelf());
            }
        } else if(message == CmisStore.INDEX_COMPLETED_MSG){
            // stop the actor system
            getContext().system().terminate();
            scanLogger.info(STRINGS[9]);
            collection.setScannerStatus(100);
        }
    }
        
    @Override
    public void postStop() throws Exception {
        super.postStop();
        logger.info(STRINGS[2]);
        collection = null;
        this.store = null;
        getContext().stop(indexerRef);
        context().system().terminate();
    }
}
