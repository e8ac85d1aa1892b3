/*
 * A message telling the master which folder's files the file indexer finished.
 */
package com.dalteria.scanner.akka.to.filesystem;

/** Answer of the file indexer actor to the master: the path of the folder whose files it handled. */
public class IndexedMessage {

	public final String path;

	public IndexedMessage(String path) {
		this.path = path;
	}
}
