/*
 * Counts the progress of a Confluence crawl in thread-safe counters: spaces, spaces whose pages or
 * blogs are all read, and documents sent and indexed.
 */
package com.dalteria.scanner.akka.to.confluence;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

/** Progress of a Confluence crawl: spaces, spaces whose pages / blog posts are all read, documents sent and indexed. */
@Getter
public class ConfluenceStore {

	/** Told to the master when every document sent was indexed. */
	public static final Object INDEX_COMPLETED_MSG = new Object();

	/**
	 * This is the only counter with a setter, and the setter replaces the counter object itself.
	 * Holders of the old object then stop seeing updates.
	 */
	@Setter
	private AtomicInteger spaces = new AtomicInteger();
	private final AtomicInteger processPagesInSpaces = new AtomicInteger();
	private final AtomicInteger processBlogsInSpaces = new AtomicInteger();
	private final AtomicInteger docs = new AtomicInteger();
	private final AtomicInteger indexedDocs = new AtomicInteger();

	public void incrementProcessPagesInSpaces() {
		processPagesInSpaces.incrementAndGet();
	}

	public void incrementProcessBlogsInSpaces() {
		processBlogsInSpaces.incrementAndGet();
	}

	public void incrementDocs() {
		docs.incrementAndGet();
	}

	public void incrementIndexedDocs() {
		indexedDocs.incrementAndGet();
	}
}
