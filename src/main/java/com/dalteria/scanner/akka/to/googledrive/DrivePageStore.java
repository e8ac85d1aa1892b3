/*
 * Counts pages started and completed; an index run counts as in progress while the two counters
 * differ. The three static markers are distinct instances, usable as identity tokens.
 */
package com.dalteria.scanner.akka.to.googledrive;

import lombok.NoArgsConstructor;

import java.util.concurrent.atomic.AtomicInteger;

@NoArgsConstructor
public class DrivePageStore {
    volatile AtomicInteger initiatedpage = new AtomicInteger(0);
    volatile AtomicInteger completedpage = new AtomicInteger(0);
    public static final Object TO_INDEX = new Object();
    public static final Object FETCH_DONE = new Object();
    public static final Object SPIDER = new Object();


    /**
     * Callers increment the started count through the returned AtomicInteger, since no increment
     * method exists here.
     */
    public AtomicInteger getInitiatedpage() {
        return this.initiatedpage;
    }

    public void setInitiatedpage(final AtomicInteger initiatedpage) {
        this.initiatedpage = initiatedpage;
    }

    public AtomicInteger getCompletedpage() {
        return this.completedpage;
    }

    public void addCompletedpage() {
        this.completedpage.incrementAndGet();
    }

    /**
     * Equal counters, including 0 and 0 before any page starts, mean not running.
     */
    public boolean isIndexRunning() {
        if (this.initiatedpage.get() == this.completedpage.get()) {
            return false;
        }
        return true;
    }
}
