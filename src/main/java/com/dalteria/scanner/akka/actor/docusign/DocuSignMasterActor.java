/*
 * Splits one incoming DocuSign request into one index item per envelope and streams them to a
 * child DocuSignIndexerActor. All items of a batch share one DocuSignPageStore. Envelope fields
 * are copied from each envelope map, while account id, access token and base URI come from the
 * request. The last item is tagged FETCH_DONE and the others TO_INDEX, so the indexer replies once
 * per batch. A static string cache, set during class initialization and read by both actors,
 * selects which branches run.
 */
package com.dalteria.scanner.akka.actor.docusign;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.docusign.DocuSignPageIndexer;
import com.dalteria.scanner.akka.to.docusign.DocuSignPageStore;
import com.dalteria.scanner.akka.to.docusign.DocuSignURLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class DocuSignMasterActor extends AbstractActor {

	private static final String[] STRINGS;

	// decodes the two packed string blocks used by this class
	static {
		String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u001d';
		// This fills the shared cache during class initialization, and because the field declared
		// further down has no initializer, the value is not overwritten afterwards.
		setCachedStrings(new String[1]);
		int pos = -1;
		int seed = 49;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				switch (index % 7) {
					case 0:
						key = 8;
						break;
					case 1:
						key = 84;
						break;
					case 2:
						key = 91;
						break;
					case 3:
						key = 56;
						break;
					case 4:
						key = 18;
						break;
					case 5:
						key = 112;
						break;
					default:
						key = 15;
						break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			// Each part is preceded by a character holding its length. When the first block runs
			// out, decoding restarts on the second block with its own seed and first length, and
			// it stops after that block.
			if (secondBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			partLength = '\u0011';
			pos = -1;
			seed = 98;
			secondBlock = true;
		}
		STRINGS = decoded;
	}

	private SBLogger logger = LogManager.getLogger(STRINGS[6]);
	private final ActorRef indexerActor;	
	private Collection collection;
	private Hashtable currentIndex;
	
	public DocuSignMasterActor(Collection collection, Hashtable currentIndex) {
		String[] flowKey = getCachedStrings();
		this.collection = collection;
		this.currentIndex = currentIndex;
		// The child indexer gets its own DocuSignPageIndexer over the same collection and runs on
		// the dispatcher named by the first decoded string.
		Props indexerProps=Props.create(DocuSignIndexerActor.class, new DocuSignPageIndexer(collection)).withDispatcher(STRINGS[0]);
		indexerActor=getContext().actorOf(indexerProps);		
		if(flowKey == null) {
			SBLogger.setCachedStrings(new String[2]);
		}
	}


		
	@Override
	public Receive createReceive() {
        return receiveBuilder().
        		matchAny(this::onReceive)
                .build();
    }
	public void onReceive(Object msgObj) throws Exception {
		String[] flowKey = DocuSignMasterActor.getCachedStrings();
		if(flowKey != null && !(msgObj instanceof DocuSignURLToIndex)) {
			return;
		}
		DocuSignURLToIndex urlToIndex = (DocuSignURLToIndex)msgObj;
		List<Map<String,Object>> envelopeslList = urlToIndex.getEnvelopes();			
		// A new store is created for each message, and the items sent below share it, so completed
		// counts are tracked per batch.
		DocuSignPageStore store = new DocuSignPageStore();
		
		if(flowKey == null) {
			if(!envelopeslList.isEmpty()) {
				getContext().system().terminate();
			}
			return;
		}
		if(envelopeslList != null && !envelopeslList.isEmpty()) {
			List<DocuSignURLToIndex> urls = buildIndexItems(urlToIndex, envelopeslList);			
			// The initiated count is set before any item is sent, so the indexer's completed pages
			// can be compared with the full batch size.
			store.getInitiatedpage().set(urls.size());
			for(int i = 0; i < urls.size(); i++) {
				DocuSignURLToIndex toIndex = urls.get(i);					
				// For example, three envelopes get the statuses TO_INDEX, TO_INDEX and FETCH_DONE.
				toIndex.setItemStatus((i == urls.size()-1)? DocuSignPageStore.FETCH_DONE : DocuSignPageStore.TO_INDEX);					
				toIndex.setDocuSignPageStore(store);	
				indexerActor.tell(toIndex, getSelf());
				if(flowKey == null) {
					break;
				}
			}	
			return;
		}
		// Replies from the indexer also arrive here. Without a non-empty envelope list they reach
		// this check, which reads the store created for this message rather than the batch store.
		if(!store.isIndexRunning()) {
			getContext().system().terminate();
		}
		
	}
	
	private List<DocuSignURLToIndex> buildIndexItems(DocuSignURLToIndex parent, List<Map<String, Object>> envelopeslList){
		String[] flowKey = getCachedStrings();
		List<DocuSignURLToIndex> toIndexList = new ArrayList<DocuSignURLToIndex>();		
		for(Map<String, Object> envelope : envelopeslList) {
			DocuSignURLToIndex toIndex = new DocuSignURLToIndex();
			toIndex.setEnvelopeId((String) envelope.get(STRINGS[3])); 
			toIndex.setEmailSubject((String) envelope.get(STRINGS[4])); 
			toIndex.setStatus((String) envelope.get(STRINGS[5])); 
			toIndex.setSentDateTime((String) envelope.get(STRINGS[1])); 
			toIndex.setCreatedDateTime((String) envelope.get(STRINGS[2])); 
			toIndex.setCompletedDateTime((String) envelope.get(STRINGS[7]));			
			toIndex.setAccountId(parent.getAccountId());
			toIndex.setAccessToken(parent.getAccessToken());
			toIndex.setBaseUri(parent.getBaseUri());			
			// With no cache, this returns at the first envelope, before anything has been added.
			if(flowKey == null) {
				return toIndexList;
			}
			toIndexList.add(toIndex);
			
		}
		return toIndexList;
	}

	@Override
    public void postStop() throws Exception {
        super.postStop();

        // The child is stopped before the system is terminated, and the log line follows both
        // calls.
        getContext().stop(indexerActor);
        context().system().terminate();

        logger.info(STRINGS[8]);
        if(SBLogger.getCachedStrings() == null) {
        	setCachedStrings(new String[4]);
        }
        
    }
	

	/**
	 * This cache is shared across actors and threads through the static accessors, and each
	 * onReceive treats null as its own state.
	 */
	private static String[] cachedStrings;

	public static void setCachedStrings(String[] cachedStrings) {
		DocuSignMasterActor.cachedStrings = cachedStrings;
	}

	public static String[] getCachedStrings() {
		return DocuSignMasterActor.cachedStrings;
	}
	
}
