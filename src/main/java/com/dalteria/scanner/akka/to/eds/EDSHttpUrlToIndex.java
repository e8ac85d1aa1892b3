/*
 * Queues page records waiting to be indexed, alongside the API client, content URL and publish
 * domain they share. Callers add records and pop them one at a time. A separate atomic counter
 * tracks the queue length, so size() avoids walking the queue, which ConcurrentLinkedQueue.size()
 * does.
 */
package com.dalteria.scanner.akka.to.eds;

import com.dalteria.scanner.akka.business.eds.EDSContentApiClient;
import lombok.Getter;
import lombok.Setter;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class EDSHttpUrlToIndex {
    private final ConcurrentLinkedQueue<EDSPageInfo> pages;
    /**
     * Incremented on each add and decremented only when poll returns a record, so it never counts
     * an empty poll.
     */
    private final AtomicInteger count;
    @Getter
    @Setter
    private EDSContentApiClient apiClient;
    @Getter
    @Setter
    private String contentUrl;
    @Setter
    private String publishDomain;

    public EDSHttpUrlToIndex() {
        pages = new ConcurrentLinkedQueue<>();
        count = new AtomicInteger(0);
    }

    public EDSHttpUrlToIndex(final EDSPageInfo pageInfo) {
        pages = new ConcurrentLinkedQueue<>();
        pages.add(pageInfo);
        count = new AtomicInteger(0);
        count.incrementAndGet();
    }

    public void add(final EDSPageInfo pageInfo) {
        pages.add(pageInfo);
        count.incrementAndGet();
    }

    /**
     * Returns null when the queue is empty and leaves the count unchanged in that case.
     */
    public EDSPageInfo pop() {
        final EDSPageInfo pop = pages.poll();
        if (pop != null) {
            count.decrementAndGet();
        }
        return pop;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    public int size() {
        return count.get();
    }

    /**
     * Falls back to contentUrl when publishDomain is null or empty; for example, a publishDomain
     * of "" returns contentUrl.
     */
    public String getPublishDomain() {
        if (publishDomain == null) {
            return contentUrl;
        }
        if (!publishDomain.isEmpty()) {
            return publishDomain;
        }
        return contentUrl;
    }
}
