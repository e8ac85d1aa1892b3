/*
 * Extends PageIndexer2 for the dynamic crawl and exposes the collection, a redirect-removal switch
 * and a logger as package-visible fields for the response handlers.
 */
package com.dalteria.scanner.akka.business.dynamichttp;

import java.util.Hashtable;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.PageIndexer2;

/**
 * Page indexer of the dynamic content crawl (pages found in recorded browser sessions as well as by links): fetches,
 * parses and indexes pages as {@link PageIndexer2} does; its response handlers read the collection, the redirect
 * handling switch and the log from it.
 */
public class DynamicContentIndexer extends PageIndexer2 {

	/** Whether redirected pages without a target are taken out of the index. */
	final boolean enabled;
	/** The collection indexed. */
	final Collection index;
	/**
	 * Logs under this subclass's name, not PageIndexer2's.
	 */
	final SBLogger log = LogManager.getLogger(DynamicContentIndexer.class.getName());

	/**
	 * The redirect-removal switch is always on for this indexer, and index refers to the same
	 * collection passed to the superclass.
	 */
	@SuppressWarnings("rawtypes")
	public DynamicContentIndexer(Collection collection, Hashtable currentIndex) {
		super(collection, currentIndex);
		this.index = collection;
		this.enabled = true;
	}
}
