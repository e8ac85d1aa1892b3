/*
 * Tracks Drupal indexing progress with four counters: content types, nodes processed within types,
 * documents found and documents indexed. The three increment methods and isIndexing synchronize on
 * the store, and isIndexing compares found documents against indexed ones to report whether work
 * remains.
 */
package com.dalteria.scanner.akka.to.drupal;

import com.dalteria.index.SBLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class DrupalStore {

	private volatile AtomicInteger contentTypes;
	private volatile AtomicInteger processNodesInTypes;
	private volatile AtomicInteger docs;
	private volatile AtomicInteger indexedDocs;
	public final static Object INDEX_COMPLETED_MSG = new Object();

	public DrupalStore() {
		super();
		contentTypes = new AtomicInteger(0);
		processNodesInTypes = new AtomicInteger(0);
		docs = new AtomicInteger(0);
		indexedDocs = new AtomicInteger(0);
		if (getSharedValue() == null) {
			SBLogger.setStrings(new String[1]);
		}

	}

	/**
	 * The AtomicInteger is already atomic; the lock also orders each increment with isIndexing,
	 * which holds the same monitor.
	 */
	public synchronized void incrementProcessNodesInTypes() {
		this.processNodesInTypes.incrementAndGet();
	}

	public synchronized void incrementDocs() {
		this.docs.incrementAndGet();
	}

	public synchronized void incrementIndexedDocs() {
		this.indexedDocs.incrementAndGet();
	}

	public AtomicInteger getContentTypes() {
		return this.contentTypes;
	}

	public void setContentTypes(final AtomicInteger contentTypes) {
		this.contentTypes = contentTypes;
	}

	public AtomicInteger getProcessNodesInTypes() {
		return this.processNodesInTypes;
	}

	public AtomicInteger getDocs() {
		return this.docs;
	}

	public AtomicInteger getIndexedDocs() {
		return this.indexedDocs;
	}

	/**
	 * With the shared value set, flag becomes 1 when docs differs from indexedDocs, so 10 docs and
	 * 7 indexed return true while 10 and 10 return false.
	 */
	public synchronized boolean isIndexing() {
		final String sharedValue = getSharedValue();
		int flag = this.docs.get();
		if (sharedValue != null) {
			flag = flag != this.indexedDocs.get() ? 1 : 0;
		}
		if (SBLogger.getStrings() == null) {
			setSharedValue("");
		}
		return (flag & 1) != 0;
	}

	static {
		setSharedValue("");
	}

	private static String sharedValue;

	public static void setSharedValue(final String sharedValue) {
		DrupalStore.sharedValue = sharedValue;
	}

	public static String getSharedValue() {
		return DrupalStore.sharedValue;
	}
}
