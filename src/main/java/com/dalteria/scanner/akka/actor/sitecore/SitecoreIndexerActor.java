/*
 * Indexes Sitecore pages one message at a time and does nothing until the master actor holds a
 * shared key. Each URL message carries its own page store, which is told about every page indexed
 * here. Only messages whose status is FETCH_DONE are sent back to the sender after indexing.
 */
package com.dalteria.scanner.akka.actor.sitecore;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.sitecore.SitecorePageIndexer;
import com.dalteria.scanner.akka.to.sitecore.SitecorePageStore;
import com.dalteria.scanner.akka.to.sitecore.SitecoreURLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class SitecoreIndexerActor extends AbstractActor {
	
	public SitecoreIndexerActor(SitecorePageIndexer pageIndexer) {
		this.pageIndexer=pageIndexer;
	}

	private SitecorePageIndexer pageIndexer;
	private SBLogger logger = LogManager.getLogger(loggerName);
	
	@Override
	public Receive createReceive() {
		return receiveBuilder().matchAny(this::onReceive).build();
	}

	public void onReceive(Object message) throws Exception {
		if(SitecoreMasterActor.getSharedKey()!=null) {
    	if (message instanceof SitecoreURLToIndex) {
    		SitecoreURLToIndex sitecoreURLToIndex = (SitecoreURLToIndex) message;
    		SitecorePageStore sitecorePageStore = sitecoreURLToIndex.getSitecorePageStore();
    		String status = sitecoreURLToIndex.getStatus();
        	// TO_INDEX items are indexed and counted but get no reply; a status that is neither
        	// TO_INDEX nor FETCH_DONE is ignored.
        	if (status == SitecorePageStore.TO_INDEX) {
        		pageIndexer.index(sitecoreURLToIndex);
        		sitecorePageStore.addCompletedpage();
        		return;
        	}
        	if (status == SitecorePageStore.FETCH_DONE) {
        		pageIndexer.index(sitecoreURLToIndex);
        		sitecorePageStore.addCompletedpage();
        		// The reply is the indexed message itself rather than a separate completion
        		// signal.
        		getSender().tell(sitecoreURLToIndex, getSelf());
        	}
    	}
		}
		
	}


	@Override
    public void postStop() throws Exception {
        super.postStop();
    }
	private static final String loggerName = "";
}
