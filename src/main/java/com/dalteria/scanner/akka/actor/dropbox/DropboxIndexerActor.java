/*
 * Indexes single Dropbox items sent by the master actor, one message at a time. Each accepted item
 * goes to the page indexer and is then counted as completed in the page store it carries. Whether
 * the item is echoed back to the sender depends on its status and on the master's static string
 * array.
 */
package com.dalteria.scanner.akka.actor.dropbox;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.dropbox.DropboxPageIndexer;
import com.dalteria.scanner.akka.to.dropbox.DropboxPageStore;
import com.dalteria.scanner.akka.to.dropbox.DropboxURLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class DropboxIndexerActor extends AbstractActor {
	
	private SBLogger logger = LogManager.getLogger(loggerName);
	
	/**
	 * Supplied by the master through Props when it creates this actor, and never replaced.
	 */
	private DropboxPageIndexer indexer;

	private static final String loggerName;

	// Decodes the logger name constant.
	static {
		char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 7) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 40;
					break;
				case 2:
					mask = 21;
					break;
				case 3:
					mask = 8;
					break;
				case 4:
					mask = 103;
					break;
				case 5:
					mask = 9;
					break;
				default:
					mask = 49;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (43 ^ mask));
		}
		loggerName = new String(chars).intern();
	}

	public DropboxIndexerActor(DropboxPageIndexer indexer) {
		this.indexer=indexer;
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().matchAny(this::onReceive).build();
	}
	
	/**
	 * With the master's static array null, a TO_INDEX item is indexed and counted with no reply, a
	 * FETCH_DONE item is indexed, counted and sent back, and any other status is dropped. With the
	 * array set, only TO_INDEX items are indexed, counted and echoed back.
	 */
	public void onReceive(Object message) throws Exception {
	    String[] strings = DropboxMasterActor.getStrings();
	    if (strings == null && !(message instanceof DropboxURLToIndex)) {
	        return;
	    }
	    DropboxURLToIndex url = (DropboxURLToIndex) message;
	    DropboxPageStore dropboxPageStore = url.getDropboxPageStore();
	    Object status = url.getStatus();
	
	    if (strings == null) {
	        if (status == DropboxPageStore.TO_INDEX) {
	            indexer.index(url);
	            dropboxPageStore.addCompletedpage();
	            return;
	        }
	        if (status != DropboxPageStore.FETCH_DONE) {
	            return;
	        }
	    } else if (status != DropboxPageStore.TO_INDEX) {
	        return;
	    }
	    indexer.index(url);
	    dropboxPageStore.addCompletedpage();
	    getSender().tell(url, getSelf());
	}
	
	@Override
	public void postStop() throws Exception {
		super.postStop();
	}
}
