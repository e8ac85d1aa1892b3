/*
 * Tracks ServiceNow indexing progress with atomic counters for total and processed tables and for
 * documents sent and indexed, plus a flag raised once all documents have been sent. The getters
 * return plain int snapshots instead of the counters. isIndexing stays true until markAllDocsSent
 * is called. After that, it is true only while the sent and indexed counts differ, so a producer
 * must mark completion before the store can ever report idle.
 */
package com.dalteria.scanner.akka.to.servicenow;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceNowIndexStore {

    public static final String INDEX_COMPLETED_MSG;

    static {
        // XOR-decodes the message text
        char[] chars = "".toCharArray();
        // The mask repeats every seven characters, and each character is XORed with 5 ^ mask; for
        // example, positions 0, 7 and 14 use 5 ^ 27 = 30.
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 88;
                    break;
                case 4:
                    mask = 47;
                    break;
                case 5:
                    mask = 18;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[j] = (char) (chars[j] ^ (5 ^ mask));
        }
        INDEX_COMPLETED_MSG = new String(chars).intern();
    }

    /**
     * These fields are final and the setter only changes the counter's value, so the counter
     * objects stay fixed for the store's lifetime.
     */
    private final AtomicInteger totalTables;
    private final AtomicInteger processedTables;
    private final AtomicInteger docs;
    private final AtomicInteger indexedDocs;
    private final AtomicBoolean allDocsSent;

    public ServiceNowIndexStore() {
        this.totalTables = new AtomicInteger(0);
        this.processedTables = new AtomicInteger(0);
        this.docs = new AtomicInteger(0);
        this.indexedDocs = new AtomicInteger(0);
        this.allDocsSent = new AtomicBoolean(false);
    }

    public void incrementProcessedTables() {
        processedTables.incrementAndGet();
    }

    public void incrementDocs() {
        docs.incrementAndGet();
    }

    public void incrementIndexedDocs() {
        indexedDocs.incrementAndGet();
    }

    public int getTotalTables() {
        return totalTables.get();
    }

    public void setTotalTables(int count) {
        totalTables.set(count);
    }

    public int getProcessedTables() {
        return processedTables.get();
    }

    public int getDocs() {
        return docs.get();
    }

    public int getIndexedDocs() {
        return indexedDocs.get();
    }

    public void markAllDocsSent() {
        allDocsSent.set(true);
    }

    /**
     * For example, after markAllDocsSent, docs 10 with indexedDocs 10 returns false, while
     * indexedDocs 9, or any state before marking, returns true.
     */
    public boolean isIndexing() {
        if (!allDocsSent.get()) return true;
        return docs.get() != indexedDocs.get();
    }
}
