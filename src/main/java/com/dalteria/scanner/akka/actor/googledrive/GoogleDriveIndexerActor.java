/*
 * Indexes page items sent by the master actor, counting each one as completed in the item's page
 * store. Only the item marked as the last of a page is sent back to its sender. Stopping this
 * actor shuts down the whole actor system.
 */
package com.dalteria.scanner.akka.actor.googledrive;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.googledrive.DrivePageIndexer;
import com.dalteria.scanner.akka.to.googledrive.DrivePageStore;
import com.dalteria.scanner.akka.to.googledrive.DriveURLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class GoogleDriveIndexerActor extends AbstractActor {
	private DrivePageIndexer indexer;
	/**
	 * The static name is set during class initialization, so it is ready before any instance
	 * exists.
	 */
	private SBLogger logger = LogManager.getLogger(loggerName);

	private static final String loggerName;

	// decodes the logger name
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 50;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 45;
				break;
			case 3:
				key = 23;
				break;
			case 4:
				key = 70;
				break;
			case 5:
				key = 69;
				break;
			default:
				key = 105;
				break;
			}
			chars[i] = (char) (chars[i] ^ (7 ^ key));
		}
		loggerName = new String(chars).intern();
	}

	public GoogleDriveIndexerActor(DrivePageIndexer indexer) {
		this.indexer = indexer;
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().matchAny(this::onReceive).build();
	}

	/**
	 * Statuses are compared by reference against the store constants, and any other status or
	 * message type is ignored.
	 */
	public void onReceive(Object message) throws Exception {
		if (message instanceof DriveURLToIndex) {
			DriveURLToIndex item = (DriveURLToIndex) message;
			DrivePageStore store = item.getDrivePageStore();
			Object status = item.getStatus();
			if (status == DrivePageStore.TO_INDEX) {
				indexer.index(item);
				store.addCompletedpage();
			} else if (status == DrivePageStore.FETCH_DONE) {
				status = indexer.index(item);
				store.addCompletedpage();
				this.getSender().tell(item, this.getSelf());
			}
		}
	}

	@Override
	public void postStop() throws Exception {
		super.postStop();
		getContext().system().terminate();
	}

}
