package com.dalteria.scanner.akka.executor;

import java.util.Hashtable;

import com.dalteria.index.Collection;

/** A scan of one kind of source: indexes the collection's documents and can be stopped. */
public interface Execution {

	/**
	 * Scans the source of the collection.
	 * @param currentIndex uid -> index date of the documents indexed before; what remains in it afterwards is stale
	 */
	@SuppressWarnings("rawtypes")
	void scan(Collection collection, Hashtable currentIndex);

	/** Stops the running scan. */
	void kill();
}
