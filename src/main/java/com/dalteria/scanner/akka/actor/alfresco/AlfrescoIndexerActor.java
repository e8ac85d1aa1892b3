package com.dalteria.scanner.akka.actor.alfresco;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.alfresco.AlfrescoNodeIndexer;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoNextPage;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoNode;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoStore;

import org.apache.pekko.actor.AbstractActor;

public class AlfrescoIndexerActor extends AbstractActor{
    private AlfrescoNodeIndexer indexer;
    private AlfrescoStore store;
    private SBLogger logger = LogManager.getLogger(messages[0]);
    public AlfrescoIndexerActor(AlfrescoNodeIndexer indexer, AlfrescoStore store) {
        this.indexer = indexer;
        this.store = store;
    }
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }
    public void onReceive(Object o) throws Exception {
        String state = AlfrescoMasterActor.getState();
        if(state!=null) {
            if (o instanceof AlfrescoNode) {
                AlfrescoNode alfrescoNode = (AlfrescoNode) o;
                indexer.index(alfrescoNode);
                store.incrementIndexedDocs();
                if (store.getProcessNodesInSites().get() >= store.getSites().get()) {
                    int indexed = store.getIndexedDocs().get();
                    if (indexed >= store.getDocs().get()) {
                        getSender().tell(AlfrescoStore.INDEX_COMPLETED_MSG, getSelf());
                    }
                }
            }
            if ( o instanceof AlfrescoNextPage){
                AlfrescoNextPage alfrescoNextPage = (AlfrescoNextPage) o;
                getSender().tell(alfrescoNextPage, getSelf());
            }
        }else if (o instanceof AlfrescoNode) {
            // Without a master state the message is forwarded as a next page
            getSender().tell((AlfrescoNextPage) o, getSelf());
        }
    }
    @Override
    public void postStop() throws Exception {
        super.postStop();
        getContext().system().terminate();
        Thread.sleep(5000);
        logger.info(messages[1]);
        indexer = null;
    }
    private static final String[] messages;

    static {
        // Decodes the length-prefixed string table
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int[] keys = {3, 94, 99, 42, 118, 92, 112};
        char chunkLength = '\u0006';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (21 ^ keys[j % 7]));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= length) {
                break;
            }
            chunkLength = encoded.charAt(pos);
        }
        messages = decoded;
    }
}
