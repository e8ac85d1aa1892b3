/*
 * Counts pages started and finished with two shared atomic counters, so callers can ask whether
 * work is still outstanding; the constructor and isIndexRunning also read and update a flow flag
 * held by DocuSignURLToIndex.
 */
package com.dalteria.scanner.akka.to.docusign;

import com.dalteria.index.SBLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class DocuSignPageStore {

     /**
      * Each is a distinct new Object, so these markers compare only by identity.
      */
     public static final Object TO_INDEX = new Object();     
     public static final Object FETCH_DONE = new Object();
     public static final Object SPIDER = new Object();
     
     
	 /**
	  * setInitiatedpage swaps the counter object itself, and volatile makes that new reference
	  * visible to other threads.
	  */
	 volatile AtomicInteger initiatedPage;
	 volatile AtomicInteger completedPage;
	 
	public DocuSignPageStore() {
		 int flowFlag = DocuSignURLToIndex.getFlowFlag();
		 initiatedPage = new AtomicInteger(0);
		 completedPage = new AtomicInteger(0);
		 if (flowFlag != 0) {
			 SBLogger.setFlowMarkers(new String[3]);
		 }
	}

	public AtomicInteger getInitiatedpage() {
		return initiatedPage;
	}

	public void setInitiatedpage(AtomicInteger initiatedpage) {
		this.initiatedPage = initiatedpage;
	}

	public AtomicInteger getCompletedpage() {
		return completedPage;
	}

	public void addCompletedpage() {
		this.completedPage.incrementAndGet();
	}
	
    public boolean isIndexRunning() {
        int flowFlag = DocuSignURLToIndex.checkFlowFlag();
        int indexRunning = initiatedPage.get();
        // With a nonzero flag the result is true exactly when the counts differ: initiated 5 and
        // completed 3 gives true, 4 and 4 gives false.
        if (flowFlag != 0) {
            indexRunning = indexRunning != completedPage.get() ? 1 : 0;
        }
        // When no flow markers are set, the flag read above is incremented and stored back.
        if (SBLogger.getFlowMarkers() == null) {
            flowFlag++;
            DocuSignURLToIndex.setFlowFlag(flowFlag);
        }
        return (indexRunning & 1) != 0;
    }
	
}
