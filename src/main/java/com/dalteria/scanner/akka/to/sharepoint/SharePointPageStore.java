/*
 * Counts the SharePoint sites started and finished, and names the states a url to index passes
 * through.
 */
package com.dalteria.scanner.akka.to.sharepoint;

import java.util.concurrent.atomic.AtomicInteger;

/** Progress of a SharePoint crawl: sites started and sites finished; the states a url to index goes through. */
public class SharePointPageStore {

	/** The url lists a folder or site whose items are still to be fetched. */
	public static final String SPIDER = "spider";
	/** The url is a file to index. */
	public static final String TO_INDEX = "to_index";
	/** The url is the last file of its batch: after it is indexed the next batch is fetched. */
	public static final String FETCH_DONE = "fetch_done";
	/** Told to the master when an indexer has no more work. */
	public static final String INDEX_COMPLETED_MSG = "index_completed";

	/**
	 * Callers increment this counter through its getter, since the class has no increment method
	 * for it.
	 */
	private final AtomicInteger initiatedsite = new AtomicInteger();
	private final AtomicInteger completedsite = new AtomicInteger();

	public AtomicInteger getInitiatedsite() {
		return initiatedsite;
	}

	public void addCompletedsite() {
		completedsite.incrementAndGet();
	}

	/** True while fewer sites finished than were started. */
	public boolean isIndexRunning() {
		// With 3 sites started and 2 finished, indexing is still running. Once 3 have finished it
		// is not.
		return completedsite.get() < initiatedsite.get();
	}
}
