/*
 * Counts Dropbox pages started and finished so callers can ask whether indexing is still running;
 * the counters are AtomicIntegers and the three public Objects are distinct markers.
 */
package com.dalteria.scanner.akka.to.dropbox;

import com.dalteria.index.SBLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class DropboxPageStore {

	volatile AtomicInteger initiatedPage;
	volatile AtomicInteger completedPage;
	public final static Object TO_INDEX = new Object();
	public final static Object FETCH_DONE = new Object();
	public final static Object SPIDER = new Object();

	public DropboxPageStore() {
		super();
		final String sharedValue = DropboxURLToIndex.getSharedValue();
		initiatedPage = new AtomicInteger(0);
		completedPage = new AtomicInteger(0);
		if (sharedValue != null) {
			SBLogger.setStrings(new String[2]);
		}

	}

	public AtomicInteger getInitiatedpage() {
		return this.initiatedPage;
	}

	/**
	 * Replaces the counter object itself, so a reference taken earlier from getInitiatedpage no
	 * longer tracks this store.
	 */
	public void setInitiatedpage(final AtomicInteger initiatedpage) {
		this.initiatedPage = initiatedpage;
	}

	public AtomicInteger getCompletedpage() {
		return this.completedPage;
	}

	public void addCompletedpage() {
		this.completedPage.incrementAndGet();
	}

	/**
	 * With a null shared value, equal counts return false; otherwise running becomes 1 and the
	 * low-bit test yields true, e.g. 5 initiated and 3 completed gives true.
	 */
	public boolean isIndexRunning() {
		final String sharedValue = DropboxURLToIndex.getSharedValue();
		int running = this.initiatedPage.get();
		if (sharedValue == null) {
			if (running == this.completedPage.get()) {
				return false;
			}
			running = 1;
		}
		if (SBLogger.getStrings() == null) {
			DropboxURLToIndex.setSharedValue("kReicb");
		}
		return (running & 1) != 0;
	}
}
