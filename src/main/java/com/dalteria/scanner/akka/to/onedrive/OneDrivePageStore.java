/*
 * Tracks paging progress with two atomic counters, pages started and pages finished, and from them
 * tells whether indexing is still running. The answer depends on the static ready flag in
 * OneDriveURLToIndex, and isIndexRunning inverts that flag when SBLogger.getStrings() returns
 * null.
 */
package com.dalteria.scanner.akka.to.onedrive;

import com.dalteria.index.SBLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used to store page information associated with each OneDrive to index controller
 */
public class OneDrivePageStore
{
   volatile AtomicInteger initiatedPage;
   volatile AtomicInteger completedPage;
   /**
    * These carry no state, so code can tell them apart only by reference.
    */
   public static final Object TO_INDEX = new Object();
   public static final Object FETCH_DONE = new Object();
   public static final Object SPIDER = new Object();

    public OneDrivePageStore() {
        final boolean ready = OneDriveURLToIndex.isReady();
        this.initiatedPage = new AtomicInteger(0);
        this.completedPage = new AtomicInteger(0);
        if (!ready) {
            SBLogger.setStrings(new String[2]);
        }
    }
    
    public AtomicInteger getInitiatedpage() {
        return this.initiatedPage;
    }
    
    public void setInitiatedpage(final AtomicInteger pages) {
        this.initiatedPage = pages;
    }
    
    public AtomicInteger getCompletedpage() {
        return this.completedPage;
    }
    
    public void addCompletedpage() {
        this.completedPage.incrementAndGet();
    }
    
    public boolean isIndexRunning() {
    	final boolean ready = OneDriveURLToIndex.isReady();
        int running = this.initiatedPage.get();
        if (ready) {
            // With the flag set, the result is true when the counts differ, e.g. 5 started and 4
            // finished. Without it, the raw started count is kept and only its low bit decides, so
            // 3 gives true and 4 gives false.
            running = running != this.completedPage.get() ? 1 : 0;
        }
        if (SBLogger.getStrings() == null) {
            OneDriveURLToIndex.setReady(!ready);
        }
        return (running & 1) != 0;
    }
}
