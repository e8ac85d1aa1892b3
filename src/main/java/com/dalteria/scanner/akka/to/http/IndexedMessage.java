/*
 * A message telling the master which url an indexer handled and whether it was indexed.
 */
package com.dalteria.scanner.akka.to.http;

/** Answer of an indexer actor to the master: the url it handled and whether it was indexed. */
public class IndexedMessage {

	public final String path;
	public final boolean indexed;

	public IndexedMessage(String path, boolean indexed) {
		this.path = path;
		this.indexed = indexed;
	}
}
