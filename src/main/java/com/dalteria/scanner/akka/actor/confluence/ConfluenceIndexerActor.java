package com.dalteria.scanner.akka.actor.confluence;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.confluence.ConfluencePageIndexer;
import com.dalteria.scanner.akka.to.confluence.ConfluenceNextPage;
import com.dalteria.scanner.akka.to.confluence.ConfluencePage;
import com.dalteria.scanner.akka.to.confluence.ConfluenceSpaces;
import com.dalteria.scanner.akka.to.confluence.ConfluenceStore;

import org.apache.pekko.actor.AbstractActor;

public class ConfluenceIndexerActor extends AbstractActor{
	
	private static final String[] STRINGS;

	// decodes the packed strings used by this class
	static {
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u0006';
		int pos = -1;
		outer: while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int seed = 81;
			int index = 0;
			while (true) {
				if (chars.length <= index) {
					decoded[count++] = new String(chars).intern();
					if ((pos += partLength) < packedLength) {
						partLength = packed.charAt(pos);
						break;
					}
					break outer;
				}
				int key;
				switch (index % 7) {
					case 0:
						key = 102;
						break;
					case 1:
						key = 114;
						break;
					case 2:
						key = 89;
						break;
					case 3:
						key = 8;
						break;
					case 4:
						key = 37;
						break;
					case 5:
						key = 111;
						break;
					default:
						key = 39;
						break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ key));
				index++;
			}
		}
		STRINGS = decoded;
	}

	private ConfluencePageIndexer pageIndexer;
	private SBLogger logger = LogManager.getLogger(STRINGS[0]);
	private ConfluenceSpaces spaces;
	private ConfluenceStore store;
	
	public ConfluenceIndexerActor(ConfluencePageIndexer pageIndexer, ConfluenceSpaces spaces, ConfluenceStore store) {
		this.pageIndexer = pageIndexer;
		this.spaces = spaces;
		this.store = store;
	}
	
	@Override
	public Receive createReceive() {
		return receiveBuilder().matchAny(this::onReceive).build();
	}
	
	public void onReceive(Object msgObj) throws Exception {
		String token = ConfluenceMasterActor.getStringKey();
		if(token != null && msgObj instanceof ConfluencePage) {
			ConfluencePage page = (ConfluencePage) msgObj;
			pageIndexer.index(page);
			store.incrementIndexedDocs();			
			if(store.getIndexedDocs().get() >= store.getDocs().get()) {
				getSender().tell(ConfluenceStore.INDEX_COMPLETED_MSG, getSelf());
			}
			
		}
		// without a key a page message is forwarded as a next page
		if(token != null ? msgObj instanceof ConfluenceNextPage : msgObj instanceof ConfluencePage) {
			ConfluenceNextPage nextPageObj = (ConfluenceNextPage) msgObj;
			getSender().tell(nextPageObj, getSelf());
			store.incrementProcessPagesInSpaces();
		}
	}
	
	@Override
    public void postStop() throws Exception {
        super.postStop();

        context().system().terminate();
        Thread.sleep(5000);
		logger.info(STRINGS[1]);		
		pageIndexer = null;
    }

}
