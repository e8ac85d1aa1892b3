/*
 * Counts pages that have been started and pages that have been completed, using two shared atomic
 * counters. isIndexRunning reports work in progress while the two counts differ. The three Object
 * constants carry no state of their own.
 */
package com.dalteria.scanner.akka.to.box;

import java.util.concurrent.atomic.AtomicInteger;

public class BoxPageStore {

	public static final Object TO_INDEX = new Object();
    public static final Object FETCH_DONE = new Object();
    public static final Object SPIDER = new Object();
    
	volatile AtomicInteger initiatedPages;
	volatile AtomicInteger completedPages;
		
	public BoxPageStore(){
		initiatedPages = new  AtomicInteger(0);
		completedPages = new  AtomicInteger(0);
	}
	
	/**
	 * Returns the live counter, so callers can increment it directly.
	 */
	public AtomicInteger getInitiatedpage() {
		return initiatedPages;
	}
	public void setInitiatedpage(AtomicInteger initiatedpage) {
		this.initiatedPages = initiatedpage;
	}
	public AtomicInteger getCompletedpage() {
		return completedPages;
	}
	public void addCompletedpage() {
		this.completedPages.incrementAndGet();
	}

	/**
	 * True whenever the two counts differ, for example 5 started and 3 completed.
	 */
	public boolean isIndexRunning(){
		boolean indexing = false;
		
		int val1 =  this.initiatedPages.get();
		int val2 =  this.completedPages.get();

		if (val1 != val2) {
			indexing = true;
		}

		
		return indexing;
 
	}
}
