/*
 * Counts the documents of a CMIS crawl that were sent and indexed, and flags when sending is done.
 * The master can compare the two counts once the flag is set.
 */
package com.dalteria.scanner.akka.to.cmis;

import java.util.concurrent.atomic.AtomicInteger;

/** Progress of a CMIS crawl: documents sent to the indexer, documents indexed, whether all were sent. */
public class CmisStore {

	/** Told to the master to start the crawl. */
	public static final Object START_MSG = new Object();
	/** Told to the master when every document sent was indexed. */
	public static final Object INDEX_COMPLETED_MSG = new Object();

	private final AtomicInteger docs = new AtomicInteger();
	private final AtomicInteger indexedDocs = new AtomicInteger();
	/**
	 * Declared volatile, so a flag set on one thread is seen by the thread that reads it.
	 */
	private volatile boolean dispatchComplete;

	public AtomicInteger getDocs() {
		return docs;
	}

	/**
	 * Replaces the count rather than adding to it.
	 */
	public void setDocs(int count) {
		docs.set(count);
	}

	public AtomicInteger getIndexedDocs() {
		return indexedDocs;
	}

	public void incrementIndexedDocs() {
		indexedDocs.incrementAndGet();
	}

	public boolean isDispatchComplete() {
		return dispatchComplete;
	}

	public void setDispatchComplete(boolean dispatchComplete) {
		this.dispatchComplete = dispatchComplete;
	}
}
