/*
 * Tracks indexing progress with four shared counters: sites, nodes processed, documents counted
 * and documents indexed. Workers call the increment methods as they go, and isIndexing reports
 * whether the counted and indexed documents still differ. A static string array is set by the
 * static initializer and can be replaced by any class. isIndexing branches on whether that array
 * is null. INDEX_COMPLETED_MSG is a unique marker object.
 */
package com.dalteria.scanner.akka.to.alfresco;

import com.dalteria.index.SBLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class AlfrescoStore {

    public static final Object INDEX_COMPLETED_MSG;
    private static String[] config;

    static {
        setConfig(new String[2]);
        INDEX_COMPLETED_MSG = new Object();
    }

    private volatile AtomicInteger sites;
    private volatile AtomicInteger processNodesInSites;
    private volatile AtomicInteger docs;
    private volatile AtomicInteger indexedDocs;


    public AlfrescoStore() {
        String[] currentConfig = getConfig();
        sites = new AtomicInteger(0);
        processNodesInSites = new AtomicInteger(0);
        docs = new AtomicInteger(0);
        indexedDocs = new AtomicInteger(0);
        // The static initializer has already set config to a non-null array, so this runs only
        // after someone passes null to setConfig. In that case it installs a two-slot array in
        // SBLogger.
        if (currentConfig == null) {
            String[] loggerStrings = new String[2];
            SBLogger.setStrings(loggerStrings);
        }
    }

    /**
     * The lock on this store also orders these increments against the synchronized isIndexing
     * check.
     */
    public synchronized void incrementProcessNodesInSites() {
        //count of number of nodes processed in site
        processNodesInSites.incrementAndGet();
    }

    public synchronized void incrementDocs() {
        //count of docs
        docs.incrementAndGet();
    }

    public synchronized void incrementIndexedDocs() {
        //count docs processed for indexing.
        indexedDocs.incrementAndGet();
    }

    public AtomicInteger getSites() {
        return sites;
    }

    public AtomicInteger getProcessNodesInSites() {
        return processNodesInSites;
    }


    public void setSites(AtomicInteger sites) {
        this.sites = sites;
    }

    public AtomicInteger getDocs() {
        return docs;
    }

    public AtomicInteger getIndexedDocs() {
        return indexedDocs;
    }

    public synchronized boolean isIndexing() {
        //checks if counted docs and indexed docs differ; without config, the low bit of the doc count decides.
        String[] currentConfig = getConfig();
        int status = docs.get();
        if (currentConfig != null) {
            // With config present, differing counts give 1 and equal counts give 0. For example, 5
            // docs with 3 indexed returns true, and 5 with 5 returns false.
            status = (status != indexedDocs.get()) ? 1 : 0;
        }
        return (status & 1) != 0;
    }

    /**
     * Replaces the array shared by every store and by AlfrescoNode; null switches isIndexing to
     * its low-bit branch.
     */
    public static void setConfig(String[] config) {
        AlfrescoStore.config = config;
    }

    public static String[] getConfig() {
        return config;
    }

}
