/*
 * Receives DocuSign items from the master actor, indexes each one through DocuSignPageIndexer and
 * counts it as completed in the DocuSignPageStore the item carries. When the master's static cache
 * is set, the only item sent back to the sender is the one the master tagged FETCH_DONE, which
 * marks the end of a batch. Stopping this actor terminates the whole actor system.
 */
package com.dalteria.scanner.akka.actor.docusign;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.docusign.DocuSignPageIndexer;
import com.dalteria.scanner.akka.to.docusign.DocuSignPageStore;
import com.dalteria.scanner.akka.to.docusign.DocuSignURLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class DocuSignIndexerActor extends AbstractActor{
	private static final String LOGGER_NAME;

	// decodes the packed logger name
	static {
		char[] chars = "".toCharArray();
		int seed = 103;
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 7) {
				case 0:
					key = 63;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 45;
					break;
				case 4:
					key = 106;
					break;
				case 5:
					key = 32;
					break;
				default:
					key = 26;
					break;
			}
			// Each character is XORed with seed ^ key, and key cycles through seven values by
			// index mod 7.
			chars[index] = (char) (chars[index] ^ (seed ^ key));
		}
		LOGGER_NAME = new String(chars).intern();
	}

	private DocuSignPageIndexer pageIndexer;
	private SBLogger logger = LogManager.getLogger(LOGGER_NAME);
	
	public DocuSignIndexerActor(DocuSignPageIndexer pageIndexer) {
		this.pageIndexer = pageIndexer;
	}
	
	@Override
	public Receive createReceive() {
		return receiveBuilder().
				matchAny(this::onReceive)
				.build();
	}
	
	public void onReceive(Object msgObj) throws Exception{
		// DocuSignMasterActor sets this static cache when its class is initialized, and whether it
		// is null decides which status is acted on below.
		String[] flowKey = DocuSignMasterActor.getCachedStrings();
		if(flowKey != null && !(msgObj instanceof DocuSignURLToIndex)) {
			return;
		}
			
		DocuSignURLToIndex toIndex = (DocuSignURLToIndex) msgObj;
		DocuSignPageStore pageStore = toIndex.getDocuSignPageStore();
		Object status = toIndex.getItemStatus();
		// Status is compared by identity, so it must be the same constant object the master
		// assigned; TO_INDEX items are counted but get no reply.
		if(flowKey != null && DocuSignPageStore.TO_INDEX == status) {
			pageIndexer.index(toIndex);
			pageStore.addCompletedpage();
			return;
		}else if((flowKey != null ? DocuSignPageStore.FETCH_DONE : DocuSignPageStore.TO_INDEX) == status) {
			pageIndexer.index(toIndex);				
		}else {
			return;
		}
		// Only the accepted final status reaches here. For example, with three items only the
		// third is replied to, after all three have been counted.
		pageStore.addCompletedpage();
		getSender().tell(toIndex, getSelf());
	}
	
	@Override
    public void postStop() throws Exception {
        super.postStop();

        // The entire actor system shuts down here, not just this actor.
        context().system().terminate();
    }

}
