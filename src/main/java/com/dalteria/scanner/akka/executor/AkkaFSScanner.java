/*
 * Runs a filesystem scan for one collection by handing a fresh FilesystemActorExecution to an
 * Executor, together with the shared currentIndex table. After the run it deletes the documents
 * whose keys remain in that table and then halts. Halting kills the actor execution, releases the
 * collection's scanner and deletes again. releaseWorker saves the collection's index before
 * releasing. Several branches depend on the static flag in Executor.
 */
package com.dalteria.scanner.akka.executor;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.scanner.Scanner;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class AkkaFSScanner extends Scanner {

	private Collection  collection;
    private  FilesystemActorExecution execution;
	private Hashtable currentIndex = new Hashtable();

	public AkkaFSScanner(Collection collection) {
		this.collection = collection;
	}

	public AkkaFSScanner(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		this.currentIndex = currentIndex;
	}

	@Override
	protected void work() throws Exception {
		long start = Calendar.getInstance().getTimeInMillis();
        // The execution is created here, so halt can only kill it after work has started.
        execution=new FilesystemActorExecution();
		Executor executor = new Executor(execution);
		// The collection's actor count is set to the fixed value 5 before every run.
		collection.setActors(5L);
		executor.executeIndex(collection, currentIndex );

		// This deletion happens after executeIndex returns, and halt runs it a second time.
		deleteIndexedDocuments();

		halt();
	}

	@Override
	public void halt() {
		execution.kill();
		collection.releaseScanner();
		deleteIndexedDocuments();
		super.halt();
	}

	/**
	 * delete indexed documents
	 *
	 */
	private void deleteIndexedDocuments() {
		boolean _akka_isUninitialized = Executor.isUninitialized();
		try {

			// When the Executor flag is not set, the empty check is skipped. The loop then deletes
			// only the first key and returns.
			if (_akka_isUninitialized) {

			}else{
				if(currentIndex.size()<=0){
					return;
				}
			}

			Enumeration enumeration = currentIndex.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				collection.deleteDocument(key);
				// If the flag is set, every remaining key in currentIndex is deleted. A
				// CollectionException ends the loop silently.
				if (_akka_isUninitialized) {
					return;
				}
			}
		} catch (CollectionException ignored) {

		}
	}

	@Override
	public Hashtable getCurrentIndex() {
		return currentIndex;
	}

	@Override
	public void setCurrentIndex(Hashtable currentIndex) {
		this.currentIndex = currentIndex;
	}

	@Override
	protected void handleError(Throwable exception) {

	}
	@Override
	protected void prepareWorker() throws Exception {
	}

	@Override
	protected void releaseWorker() throws Exception {
		// The index is saved by collection ID before the scanner is released, so the saved index
		// reflects the finished run.
		CollectionManager.getInstance().saveIndex(collection.getCollectionID());
		collection.releaseScanner();
	}
	@Override
	protected boolean isCondition() {
		return true;
	}

	@Override
	public String getcurrentscanningUrl() {
		return null;
	}

}
