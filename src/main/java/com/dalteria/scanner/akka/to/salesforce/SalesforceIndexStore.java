/*
 * Counts Salesforce indexing progress: total and processed objects, documents produced and
 * documents indexed. Each count lives in an AtomicInteger that the getters hand out directly. The
 * increment methods and isIndexing are synchronized on the store, and isIndexing reports
 * outstanding work whenever the produced and indexed counts differ.
 */
package com.dalteria.scanner.akka.to.salesforce;

import java.util.concurrent.atomic.AtomicInteger;

public class SalesforceIndexStore {

    public static final Object INDEX_COMPLETED_MSG = new Object();

    private volatile AtomicInteger totalObjects;
    private volatile AtomicInteger processedObjects;
    private volatile AtomicInteger docs;
    private volatile AtomicInteger indexedDocs;
    public SalesforceIndexStore() {
        totalObjects = new AtomicInteger(0);
        processedObjects = new AtomicInteger(0);
        docs = new AtomicInteger(0);
        indexedDocs = new AtomicInteger(0);
    }

    public synchronized void incrementProcessedObjects() {
        processedObjects.incrementAndGet();
    }

    public synchronized void incrementDocs() {
        docs.incrementAndGet();
    }

    public synchronized void incrementIndexedDocs() {
        indexedDocs.incrementAndGet();
    }

    public  AtomicInteger getTotalObjects() {
        return totalObjects;
    }

    /**
     * This replaces the counter object itself, so a counter fetched earlier from getTotalObjects
     * no longer belongs to the store.
     */
    public void setTotalObjects(AtomicInteger totalObjects) {
        this.totalObjects = totalObjects;
    }

    public  AtomicInteger getProcessedObjects() {
        return processedObjects;
    }

    public  AtomicInteger getDocs() {
        return docs;
    }

    public  AtomicInteger getIndexedDocs() {
        return indexedDocs;
    }

    /**
     * For example, docs 5 with indexedDocs 3 gives true, while 0 and 0, before any document
     * exists, gives false.
     */
    public synchronized boolean isIndexing() {
        return docs.get() != indexedDocs.get();
    }
}
