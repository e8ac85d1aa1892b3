/*
 * Tracks REST scan progress with thread-safe counters for total resources, processed resources,
 * produced documents and indexed documents. INDEX_COMPLETED_MSG is a distinct marker object, so it
 * can be matched only by reference.
 */
package com.dalteria.scanner.akka.to.restapi;

import lombok.Getter;
import lombok.Setter;

import java.util.concurrent.atomic.AtomicInteger;

public class RestStore {
    public static final Object INDEX_COMPLETED_MSG = new Object();

    /**
     * Unlike the other counters, resources can be swapped for a new AtomicInteger through its
     * setter.
     */
    @Getter
    @Setter
    private AtomicInteger resources=new AtomicInteger(0);

    @Getter
    private AtomicInteger processedResources=new AtomicInteger(0);

    @Getter
    private final AtomicInteger docs = new AtomicInteger(0);
    @Getter
    private final AtomicInteger indexedDocs = new AtomicInteger(0);

    public void incrementProcessedResources() {
        processedResources.incrementAndGet();
    }

    public void incrementDocs() {
        docs.incrementAndGet();
    }

    public void incrementIndexedDocs() {
        indexedDocs.incrementAndGet();
    }

    
}
