/*
 * Runs the indexing work on one actor. Each FileToIndex message is passed to
 * FileSystemIndexer.index, and the sender gets back an IndexedMessage with the same path. The
 * COMMIT_MESSAGE sentinel makes it call commit and reply COMMITTED_MESSAGE.
 */
package com.dalteria.scanner.akka.actor.filesystem;

import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.scanner.akka.to.filesystem.IndexedMessage;

import org.apache.pekko.actor.AbstractActor;

/**
 * This actor is responsible to index the files
 */
public class IndexerActor extends AbstractActor{

	FileSystemIndexer indexer;
	/**
	 * These sentinels are matched by identity (==), so only these exact instances trigger a commit
	 * or its acknowledgement; any other object falls through to unhandled.
	 */
	public static final Object COMMIT_MESSAGE = new Object();
	public static final Object COMMITTED_MESSAGE = new Object();
	
	public IndexerActor(FileSystemIndexer indexer) {
		this.indexer = indexer;
	}
	
	@Override
	public Receive createReceive() {
		return receiveBuilder()
		.matchAny(this::onReceive)
		.build();
	}

	public void onReceive(Object message) throws Exception {
		if(message instanceof FileToIndex) {
			FileToIndex fileToIndex = (FileToIndex) message;
			
			indexer.index(fileToIndex);
			
			getSender().tell(new IndexedMessage(fileToIndex.getPath()), getSelf());
		}
		else if(message == COMMIT_MESSAGE) {
			indexer.commit();
			getSender().tell(COMMITTED_MESSAGE, getSelf());
		}
		else {
			unhandled(message);
		}
	}
}
