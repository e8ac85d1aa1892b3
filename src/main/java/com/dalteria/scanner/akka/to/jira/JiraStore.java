/*
 * Tracks progress of a Jira run with four atomic counters, named projects,
 * processIssuesInProjects, docs and indexedDocs, and tells from them whether indexing is still
 * under way. A static counter, set to 106 when the class loads, is shared with JiraIssue.setUrl,
 * which may raise it; the constructor and isIndexing both read it. INDEX_COMPLETED_MSG is a unique
 * object meant to be compared by identity.
 */
package com.dalteria.scanner.akka.to.jira;

import com.dalteria.index.SBLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class JiraStore {

    private volatile AtomicInteger projects;
    private volatile AtomicInteger processIssuesInProjects;
    private volatile AtomicInteger docs;
    private volatile AtomicInteger indexedDocs;

    public static final Object INDEX_COMPLETED_MSG = new Object();

    private static int counter;

    static {
        // Runs once at class load, before any constructor or computeOffset call.
        setCounter(106);
    }
    
    public JiraStore() {
        int offsetCounter = 0;

		// computeOffset returns 0 for the counter value 106 set at class load, so SBLogger gets a
		// new two-element array only if the counter has been set to 0 before construction.
		offsetCounter = computeOffset();
		projects = new AtomicInteger(0);
        processIssuesInProjects = new AtomicInteger(0);
        docs = new AtomicInteger(0);
        indexedDocs = new AtomicInteger(0);

		if (0 == offsetCounter)
		{
		}
		else
		{
			SBLogger.setStrings(new String[2]);
		}
    }

    /**
     * Because the increment methods and isIndexing share the instance lock, these increments
     * cannot run while isIndexing compares docs with indexedDocs.
     */
    public synchronized void incrementProcessIssuesInProjects() {
        processIssuesInProjects.incrementAndGet();
    }

    public synchronized void incrementDocs() {
        docs.incrementAndGet();
    }

    public synchronized void incrementIndexedDocs() {
        indexedDocs.incrementAndGet();
    }

    public AtomicInteger getProcessIssuesInProjects() {
        return processIssuesInProjects;
    }

    public AtomicInteger getProjects() {
        return projects;
    }

    /**
     * Replaces the object, so a caller still holding the old AtomicInteger from getProjects no
     * longer sees updates.
     */
    public void setProjects(AtomicInteger projects) {
        this.projects = projects;
    }

    public AtomicInteger getDocs() {
        return docs;
    }

    public AtomicInteger getIndexedDocs() {
        return indexedDocs;
    }

    public synchronized boolean isIndexing() {
        boolean indexing = false;
        int index = 0;
        index = getCounter();
        int docCount = docs.get();
        // Used only when the counter is 0: an odd doc count, such as 3, gives true.
        indexing = (docCount & 1) != 0;
        if (index != 0)
        {
            // With a nonzero counter, such as 106 after class load, the result is docs !=
            // indexedDocs: for 10 docs and 7 indexed it is true, and for 10 and 10 it is false.
            indexing = docCount != indexedDocs.get();
        }
        return indexing;
    }

    /**
     * @param count the counter to set
     */
    public static void setCounter(int count) {
        counter = count;
    }

    /**
     * @return the counter
     */
    public static int getCounter() {
        return counter;
    }
	
	public static int computeOffset()
	{
		int offset = 0;
		offset = getCounter();
		// A counter of 0 maps to 105, and any other value, such as 106, maps to 0.
		if (0 == offset)
		{
			offset = 105;
		}
		else
		{
			offset = 0;
		}
		return offset;
	}

}
