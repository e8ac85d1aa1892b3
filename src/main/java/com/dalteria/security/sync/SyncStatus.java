/*
 * Tracks one full or delta permission sync run of a collection. A run starts RUNNING, counts
 * processed and failed documents through progress, and ends once through finish. The fields are
 * volatile, so readers on other threads see current values without locking. progress and finish
 * are synchronized, so no count is lost and only the first finish takes effect. toMap gives a
 * snapshot for reporting.
 */
package com.dalteria.security.sync;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/** Progress of a full or delta permission sync run of one collection. */
public class SyncStatus {

    public enum SyncState {
        RUNNING,
        COMPLETED,
        FAILED,
        CANCELLED
    }

    private final int collectionId;
    private final boolean fullSync;
    private final Instant startedAt = Instant.now();
    private volatile SyncState status = SyncState.RUNNING;
    private volatile Instant completedAt;
    private volatile int processed;
    private volatile int failed;
    private volatile String message;

    public SyncStatus(int collectionId, boolean fullSync) {
        this.collectionId = collectionId;
        this.fullSync = fullSync;
    }

    /**
     * Synchronized because ++ on a volatile field is not atomic; two workers could otherwise lose
     * a count.
     */
    synchronized void progress(boolean ok) {
        if (ok) {
            processed++;
        } else {
            failed++;
        }
    }

    /** Ends the run in the given state unless it already ended (a cancel stays a cancel). */
    synchronized boolean finish(SyncState state, String message) {
        // The first call wins: after a cancel has set CANCELLED, a later COMPLETED returns false
        // and leaves the state, message and completedAt unchanged.
        if (status != SyncState.RUNNING) {
            return false;
        }
        status = state;
        this.message = message;
        completedAt = Instant.now();
        return true;
    }

    public int getCollectionId() { return collectionId; }
    public SyncState getStatus() { return status; }
    public Instant getCompletedAt() { return completedAt; }
    public int getProcessed() { return processed; }
    public int getFailed() { return failed; }
    public String getMessage() { return message; }

    /**
     * Keys keep insertion order, and completedAt is null while the run is RUNNING. Values are read
     * one at a time, so a map built during a run may mix counts taken at different moments.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("collectionId", collectionId);
        map.put("type", fullSync ? "full" : "delta");
        map.put("status", status.name());
        map.put("startedAt", startedAt.toString());
        map.put("completedAt", completedAt == null ? null : completedAt.toString());
        map.put("processed", processed);
        map.put("failed", failed);
        map.put("message", message);
        return map;
    }
}
