/*
 * Tracks one batch with two atomic counters that several threads can update without locks. Callers
 * raise the initiated counter through getInitiatedpage, addCompletedpage raises the completed one,
 * and isIndexRunning compares the two. The two marker objects carry no data and are told apart
 * only by identity.
 */
package com.dalteria.scanner.akka.to.zendesk;

import java.util.concurrent.atomic.AtomicInteger;

/** Progress of one batch of a Zendesk crawl: items sent to the indexer and items indexed; the states of an item. */
public class ZendeskPageStore {

	/** The item is to be indexed. */
	public static final Object TO_INDEX = new Object();
	/** The item is the last of its batch. */
	public static final Object FETCH_DONE = new Object();

	private final AtomicInteger initiatedPage = new AtomicInteger();
	private final AtomicInteger completedPage = new AtomicInteger();

	/**
	 * Returns the counter object itself, so callers increment it directly.
	 */
	public AtomicInteger getInitiatedpage() {
		return initiatedPage;
	}

	public void addCompletedpage() {
		completedPage.incrementAndGet();
	}

	/** True while fewer items were indexed than were sent. */
	public boolean isIndexRunning() {
		// Example: 3 initiated and 2 completed gives true; at 3 and 3 it gives false.
		return completedPage.get() < initiatedPage.get();
	}
}
