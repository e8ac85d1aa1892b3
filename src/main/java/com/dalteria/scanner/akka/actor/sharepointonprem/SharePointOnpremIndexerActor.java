/*
 * Receives on-prem SharePoint URL messages, marks each with the SPIDER status and hands it to the
 * page indexer. Once the shared page store reports that indexing is no longer running, it replies
 * to the sender with the completion message. Stopping this actor terminates the whole actor
 * system. A static state value is set while the class initialises.
 */
package com.dalteria.scanner.akka.actor.sharepointonprem;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.sharepointonprem.SharePointOnPremPageIndexer;
import com.dalteria.scanner.akka.to.sharepoint.SharePointPageStore;
import com.dalteria.scanner.akka.to.sharepointonprem.SharePointOnPremURLToIndex;

import org.apache.pekko.actor.AbstractActor;

/**
 * Actor class to index the SharePoint pages to search engine index.
 */
public class SharePointOnpremIndexerActor extends AbstractActor {

	private SharePointOnPremPageIndexer indexer;
    private SharePointPageStore pageStore = null;
    private SBLogger logger = LogManager.getLogger(loggerName);
    
	public SharePointOnpremIndexerActor(SharePointOnPremPageIndexer sharePointPageIndexer, SharePointPageStore pagestore) {
		this.indexer = sharePointPageIndexer;
		this.pageStore = pagestore;
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().matchAny(this::onReceive).build();
	}

	/**
	 * Messages of any other type are dropped without a reply.
	 */
	public void onReceive(Object message) throws Exception {
    	if (message instanceof SharePointOnPremURLToIndex) {
    		SharePointOnPremURLToIndex urlToIndex = (SharePointOnPremURLToIndex) message;
       		urlToIndex.getStatus();
        	// The status is overwritten before indexing, so the indexer always receives the item
        	// as SPIDER, whatever status it arrived with.
        	urlToIndex.setStatus(SharePointPageStore.SPIDER);
        	indexer.index(urlToIndex);
        	// While indexing is still running no reply is sent; only a message handled after the
        	// store reports the run finished produces the completion reply.
        	if (pageStore.isIndexRunning()) {
        		return;
        	}
        	getSender().tell(SharePointPageStore.INDEX_COMPLETED_MSG, getSelf());
    	}
	}
	
    @Override
    public void postStop() throws Exception {
        super.postStop();
        // shut down the actor system when this actor stops
        context().system().terminate();
    }
    
    // returns a non-zero value while the static state is still unset
    public static int checkState() {
    	if (SharePointOnpremIndexerActor.getState() == 0)
    		return 59;
    	else
    		return 0;
    }
    
    static {
    	// During class initialisation state still holds its default 0, so checkState returns 59
    	// and state is set to 103.
    	if (checkState() != 0)
    		SharePointOnpremIndexerActor.setState(103);
    }
    
    private static final String loggerName = "";
    
    private static int state;
    public static void setState (int value) {
    	state = value;
    }
    public static int getState () {
    	return state;
    }
}
