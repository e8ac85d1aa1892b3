/*
 * Counts the items of a Sitecore batch that were sent and indexed, and names the states an item
 * can have.
 */
package com.dalteria.scanner.akka.to.sitecore;

import java.util.concurrent.atomic.AtomicInteger;

/** Progress of one batch of a Sitecore crawl: items sent to the indexer and items indexed; the states of an item. */
public class SitecorePageStore {

	/** The item is to be indexed. */
	public static final String TO_INDEX = "to_index";
	/** The item is the last of its batch. */
	public static final String FETCH_DONE = "fetch_done";

	private final AtomicInteger initiatedPage = new AtomicInteger();
	private final AtomicInteger completedPage = new AtomicInteger();

	/**
	 * Callers increment the sent count through this getter.
	 */
	public AtomicInteger getInitiatedpage() {
		return initiatedPage;
	}

	public void addCompletedpage() {
		completedPage.incrementAndGet();
	}

	/** True while fewer items were indexed than were sent. */
	public boolean isIndexRunning() {
		// Running while fewer items were indexed than sent. For example, 10 sent and 9 indexed is
		// still running.
		return completedPage.get() < initiatedPage.get();
	}
}
