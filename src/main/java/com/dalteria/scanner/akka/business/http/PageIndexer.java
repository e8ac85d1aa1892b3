/*
 * Adds nothing of its own: the constructor passes the collection and the current index table
 * straight to PageIndexer2, whose behaviour it inherits.
 */
package com.dalteria.scanner.akka.business.http;

import java.util.Hashtable;

import com.dalteria.index.Collection;

/** The page indexer of the ordinary web crawl; it fetches, parses and indexes pages as {@link PageIndexer2} does. */
public class PageIndexer extends PageIndexer2 {

	@SuppressWarnings("rawtypes")
	public PageIndexer(Collection collection, Hashtable currentIndex) {
		super(collection, currentIndex);
	}
}
