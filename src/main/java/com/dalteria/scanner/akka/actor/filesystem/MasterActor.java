/*
 * Coordinates a filesystem indexing run from one actor. A directory path string goes to the
 * scanner child, which answers with subdirectory paths and FileToIndex messages. Each file gets a
 * domain mapping, is recorded as in progress in the FilesStore and is forwarded to the indexer
 * child. IndexedMessage replies remove files from the store, and once the store reports finished a
 * commit is requested. The COMMITTED_MESSAGE reply terminates the whole actor system.
 */
package com.dalteria.scanner.akka.actor.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.filesystem.FileParserRetriever;
import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.scanner.akka.to.filesystem.FilesStore;
import com.dalteria.scanner.akka.to.filesystem.IndexedMessage;
import com.dalteria.util.RootURL;

import java.io.File;
import java.util.Hashtable;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

/**
 * 
 * This is the Main actor for the filesystem indexing, this actor is reponsible for
 * managing slave actors.
 *
 */
public class MasterActor extends AbstractActor{

	private final ActorRef scanPathRef;
	private final ActorRef indexerRef;
	/**
	 * Holds the paths sent to the indexer but not yet acknowledged; its isFinished result decides
	 * when a commit is requested.
	 */
	private final FilesStore filesStore = new FilesStore();
	private Collection collection;
	private static String marker;

	private static final String[] dispatcherNames;

	private static final int[] xorKeys = { 90, 58, 95, 3, 120, 71, 86 };

	// Decodes the dispatcher names: a first chunk of 35 chars, then each further chunk is prefixed by its length char
	static {
		String[] names = new String[2];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		setMarker(null);
		int chunkLength = 35;
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (42 ^ xorKeys[i % 7]));
			}
			names[count++] = new String(chars).intern();
			if ((offset += chunkLength) < length) {
				chunkLength = encoded.charAt(offset);
			} else {
				break;
			}
		}
		dispatcherNames = names;
	}
	
	public MasterActor(Collection collection,Hashtable currentIndex) {
		// The scanner child is created with the dispatcher at index 0 of dispatcherNames and the
		// indexer child with the one at index 1, so both must be configured for the actors to
		// start.
		scanPathRef = getContext().actorOf(Props.create(ScannerPathActor.class,
				new FileParserRetriever(collection)).withDispatcher(dispatcherNames[0]));
		
		indexerRef = getContext().actorOf(Props.create(IndexerActor.class,new FileSystemIndexer(collection, currentIndex)).withDispatcher(dispatcherNames[1]));
		this.collection = collection;
		if (marker != null) {
			SBLogger.setStrings(new String[2]);
		}
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder()
		.matchAny(this::onReceive)
		.build();
	}


	public void onReceive(Object message) throws Exception {
		if(message instanceof String) {
			String scanPath = (String) message;
			File file = new File(scanPath);
			/**
			 * Proceed only if it is a directory
			 */
			if (file.isDirectory()) {
				// Paths that are not directories are dropped without a reply, so nothing is
				// scanned or added to the store for them.
				getScanPath().tell(scanPath, getSelf());
			}

		} else if(message instanceof FileToIndex) {
			FileToIndex fileToIndex = (FileToIndex) message;
			// The domain is set only when the mapping returns a non-empty string; otherwise the
			// FileToIndex keeps whatever domain it already carries.
			String domain = RootURL.getDomainMapping(collection.getMappedUrls(), fileToIndex.getPath());
			if(null !=domain && !"".equals(domain)){
				fileToIndex.setDomain(domain);
			}
			// The path is recorded before the isFinished check below, so a file still pending here
			// does not by itself trigger a commit.
			filesStore.addInProgress(fileToIndex.getPath());
			getIndexer().tell(fileToIndex, getSelf());

			if(filesStore.isFinished()) {
				getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
			}

		} else if(message instanceof IndexedMessage) {
			IndexedMessage indexedMessage = (IndexedMessage) message;
			// The path echoed back by the indexer is removed; when that leaves the store finished,
			// a commit is sent.
			filesStore.removeInProgress(indexedMessage.path);
			if(filesStore.isFinished()) {
				getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
			}

		} else if(message == IndexerActor.COMMITTED_MESSAGE) {
			// This stops the entire actor system, not just this actor, so the run ends at the
			// first commit acknowledgement.
			getContext().system().terminate();
		}
		if (SBLogger.getStrings() == null) {
			setMarker("");
		}
	}

	protected ActorRef getScanPath() {
		return scanPathRef;
	}

	protected ActorRef getIndexer() {
		return indexerRef;
	}
	/**
	 * Sets the marker flag
	 * 
	 * @param marker2 the new marker value
	 */
	public static void setMarker(String marker2) {
		marker = marker2;
	}

	/**
	 * Gets the marker flag
	 */
	public static String getMarker() { return marker; }
}
