package com.dalteria.scanner.storm.sitemap;

import com.dalteria.index.SBLogger;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sitemap synchronization status and progress tracking.
 */
public class SitemapSyncStatus {

    /** Kind of a synchronization: all content, or only what changed since the last one. */
    public enum SyncType {
        FULL, INCREMENTAL
    }

    /** State of a synchronization. */
    public enum SyncState {
        PENDING, RUNNING, COMPLETED, FAILED
    }

    private final int collectionId;
    private final SyncType syncType;
    private final Instant startedAt;
    private Instant completedAt;
    private Instant lastSyncedAt;
    private SyncState status;

    // Discovery metrics
    private int sitemapsDiscovered;
    private int sitemapsParsed;
    private int sitemapsFailed;

    // URL metrics
    private int totalUrlsDiscovered;
    private final AtomicInteger urlsProcessed;
    private final AtomicInteger urlsIndexed;
    private final AtomicInteger urlsUpdated;
    private final AtomicInteger urlsRemoved;
    private final AtomicInteger urlsSkipped;
    private final AtomicInteger urlsFailed;

    // Current state
    private String currentUrl;
    private String error;

    private static int[] flowState;
    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] table = new String[22];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000b';
        setFlowState(null);
        int key = 9;
        boolean firstPart = true;
        int position = -1;
        while (true) {
            position++;
            char[] chunk = encoded.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chunk.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 42;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chunk[k] = (char) (chunk[k] ^ (key ^ mask));
            }
            table[count++] = new String(chunk).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (!firstPart) {
                break;
            }
            firstPart = false;
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0013';
            position = -1;
            key = 13;
        }
        strings = table;
    }

    public SitemapSyncStatus(int collectionId, SyncType syncType) {
        this.collectionId = collectionId;
        this.syncType = syncType;
        this.startedAt = Instant.now();
        this.status = SyncState.PENDING;
        this.sitemapsDiscovered = 0;
        this.sitemapsParsed = 0;
        this.sitemapsFailed = 0;
        this.totalUrlsDiscovered = 0;
        this.urlsProcessed = new AtomicInteger(0);
        this.urlsIndexed = new AtomicInteger(0);
        this.urlsUpdated = new AtomicInteger(0);
        this.urlsRemoved = new AtomicInteger(0);
        this.urlsSkipped = new AtomicInteger(0);
        this.urlsFailed = new AtomicInteger(0);
    }

    public int getCollectionId() {
        return collectionId;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Instant completedAt) {
        this.completedAt = completedAt;
    }

    public Instant getLastSyncedAt() {
        return lastSyncedAt;
    }

    public void setLastSyncedAt(Instant lastSyncedAt) {
        this.lastSyncedAt = lastSyncedAt;
    }

    public SyncState getStatus() {
        return status;
    }

    public void setStatus(SyncState status) {
        this.status = status;
    }

    public int getTotalUrlsDiscovered() {
        return totalUrlsDiscovered;
    }

    public void setTotalUrlsDiscovered(int totalUrlsDiscovered) {
        this.totalUrlsDiscovered = totalUrlsDiscovered;
    }

    public int getUrlsProcessed() {
        return urlsProcessed.get();
    }

    public void incrementUrlsProcessed() {
        urlsProcessed.incrementAndGet();
    }

    public int getUrlsIndexed() {
        return urlsIndexed.get();
    }

    public void incrementUrlsIndexed() {
        urlsIndexed.incrementAndGet();
    }

    public int getUrlsUpdated() {
        return urlsUpdated.get();
    }

    public void incrementUrlsUpdated() {
        urlsUpdated.incrementAndGet();
    }

    public int getUrlsRemoved() {
        return urlsRemoved.get();
    }

    public void incrementUrlsRemoved() {
        urlsRemoved.incrementAndGet();
    }

    public int getUrlsSkipped() {
        return urlsSkipped.get();
    }

    public void incrementUrlsSkipped() {
        urlsSkipped.incrementAndGet();
    }

    public int getUrlsFailed() {
        return urlsFailed.get();
    }

    public void incrementUrlsFailed() {
        urlsFailed.incrementAndGet();
    }

    public int getSitemapsDiscovered() {
        return sitemapsDiscovered;
    }

    public void setSitemapsDiscovered(int sitemapsDiscovered) {
        this.sitemapsDiscovered = sitemapsDiscovered;
    }

    public int getSitemapsParsed() {
        return sitemapsParsed;
    }

    public void setSitemapsParsed(int sitemapsParsed) {
        this.sitemapsParsed = sitemapsParsed;
    }

    public void incrementSitemapsParsed() {
        this.sitemapsParsed++;
    }

    public int getSitemapsFailed() {
        return sitemapsFailed;
    }

    public void setSitemapsFailed(int sitemapsFailed) {
        this.sitemapsFailed = sitemapsFailed;
    }

    public void incrementSitemapsFailed() {
        this.sitemapsFailed++;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /**
     * Calculate progress percentage.
     */
    public double getProgress() {
        if (totalUrlsDiscovered == 0) {
            return 0.0;
        }
        return Math.min(100.0, (double) urlsProcessed.get() / totalUrlsDiscovered * 100.0);
    }

    /**
     * Mark as completed.
     */
    public void markCompleted() {
        this.status = SyncState.COMPLETED;
        this.completedAt = Instant.now();
        this.lastSyncedAt = this.completedAt;
    }

    /**
     * Mark as failed.
     */
    public void markFailed(String error) {
        this.status = SyncState.FAILED;
        this.completedAt = Instant.now();
        this.error = error;
    }

    /**
     * Convert to map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        int[] state = getFlowState();
        map.put(strings[12], collectionId);
        map.put(strings[11], syncType.name());
        map.put(strings[14], status.name());
        map.put(strings[8], startedAt.toString());
        Instant timestamp = completedAt;
        if (state == null) {
            if (timestamp != null) {
                map.put(strings[3], completedAt.toString());
            }
            timestamp = lastSyncedAt;
        }
        if (state == null) {
            if (timestamp != null) {
                map.put(strings[5], lastSyncedAt.toString());
            }
            map.put(strings[6], sitemapsDiscovered);
            map.put(strings[21], sitemapsParsed);
            map.put(strings[13], sitemapsFailed);
            map.put(strings[20], totalUrlsDiscovered);
            map.put(strings[10], urlsProcessed.get());
            map.put(strings[16], urlsIndexed.get());
            map.put(strings[17], urlsUpdated.get());
            map.put(strings[0], urlsRemoved.get());
            map.put(strings[7], urlsSkipped.get());
            map.put(strings[9], urlsFailed.get());
            map.put(strings[4], String.format(strings[18], getProgress()));
        }
        String text = currentUrl;
        if (state == null) {
            if (text != null) {
                map.put(strings[19], currentUrl);
            }
            text = error;
        }
        if (text != null) {
            map.put(strings[15], error);
        }
        Instant end = completedAt;
        if (state == null) {
            if (end != null) {
                map.put(strings[1], completedAt.getEpochSecond() - startedAt.getEpochSecond());
                if (state == null) {
                    return map;
                }
                SBLogger.setFlowState(new String[4]);
            }
            end = Instant.now();
        }
        map.put(strings[2], end.getEpochSecond() - startedAt.getEpochSecond());
        return map;
    }

    public static void setFlowState(int[] state) {
        flowState = state;
    }

    public static int[] getFlowState() {
        return flowState;
    }
}
