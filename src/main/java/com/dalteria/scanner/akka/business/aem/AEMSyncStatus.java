package com.dalteria.scanner.akka.business.aem;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AEMSyncStatus {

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
    private SyncState status = SyncState.PENDING;

    // Statistics
    private int pagesDiscovered = 0;
    private final AtomicInteger pagesIndexed = new AtomicInteger(0);
    private final AtomicInteger pagesUpdated = new AtomicInteger(0);
    private final AtomicInteger pagesSkipped = new AtomicInteger(0);
    private final AtomicInteger pagesDeleted = new AtomicInteger(0);
    private final AtomicInteger pagesFailed = new AtomicInteger(0);

    // Error info
    private String error;

    private static final String[] STRINGS;

    // Strings are decoded from an encoded table when the class loads
    static {
        String[] strings = new String[17];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0006';
        int position = -1;
        decode:
        while (true) {
            int key = 31;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                strings[count++] = decoded;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                STRINGS = strings;
                                break decode;
                            default:
                                strings[count++] = decoded;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue decode;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\b';
                                position = -1;
                                break;
                        }
                        key = 96;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 52;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 49;
                            break;
                        case 3:
                            mask = 4;
                            break;
                        case 4:
                            mask = 41;
                            break;
                        case 5:
                            mask = 78;
                            break;
                        default:
                            mask = 3;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public AEMSyncStatus(int collectionId, SyncType syncType) {
        this.collectionId = collectionId;
        this.syncType = syncType;
        this.startedAt = Instant.now();
    }

    public int getCollectionId() { return collectionId; }
    public SyncType getSyncType() { return syncType; }
    public Instant getStartedAt() { return startedAt; }
    public Instant getCompletedAt() { return completedAt; }
    public void setCompletedAt(Instant completedAt) { this.completedAt = completedAt; }
    public Instant getLastSyncedAt() { return lastSyncedAt; }
    public void setLastSyncedAt(Instant lastSyncedAt) { this.lastSyncedAt = lastSyncedAt; }
    public SyncState getStatus() { return status; }
    public void setStatus(SyncState status) { this.status = status; }

    public int getPagesDiscovered() { return pagesDiscovered; }
    public void setPagesDiscovered(int pagesDiscovered) { this.pagesDiscovered = pagesDiscovered; }
    public int getPagesIndexed() { return pagesIndexed.get(); }
    public void incrementPagesIndexed() { pagesIndexed.incrementAndGet(); }
    public int getPagesUpdated() { return pagesUpdated.get(); }
    public void incrementPagesUpdated() { pagesUpdated.incrementAndGet(); }
    public int getPagesSkipped() { return pagesSkipped.get(); }
    public void incrementPagesSkipped() { pagesSkipped.incrementAndGet(); }
    public int getPagesDeleted() { return pagesDeleted.get(); }
    public void incrementPagesDeleted() { pagesDeleted.incrementAndGet(); }
    public int getPagesFailed() { return pagesFailed.get(); }
    public void incrementPagesFailed() { pagesFailed.incrementAndGet(); }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public double getProgress() {
        if (pagesDiscovered == 0) return 0.0;
        int processed = pagesIndexed.get() + pagesUpdated.get() + pagesSkipped.get() + pagesFailed.get();
        return Math.min(100.0, (double) processed / pagesDiscovered * 100.0);
    }

    public void markCompleted() {
        this.status = SyncState.COMPLETED;
        this.completedAt = Instant.now();
        this.lastSyncedAt = this.completedAt;
    }

    public void markFailed(String errorMessage) {
        this.status = SyncState.FAILED;
        this.completedAt = Instant.now();
        this.error = errorMessage;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(STRINGS[5], collectionId);
        result.put(STRINGS[15], syncType.name());
        result.put(STRINGS[0], status.name());
        result.put(STRINGS[6], startedAt.toString());
        if (completedAt != null) result.put(STRINGS[4], completedAt.toString());
        if (lastSyncedAt != null) result.put(STRINGS[13], lastSyncedAt.toString());
        result.put(STRINGS[16], pagesDiscovered);
        result.put(STRINGS[14], pagesIndexed.get());
        result.put(STRINGS[12], pagesUpdated.get());
        result.put(STRINGS[1], pagesSkipped.get());
        result.put(STRINGS[10], pagesDeleted.get());
        result.put(STRINGS[11], pagesFailed.get());
        result.put(STRINGS[9], String.format(STRINGS[2], getProgress()));

        if (error != null) {
            result.put(STRINGS[3], error);
        }

        // Calculate duration; a finished sync and a running one use different keys
        if (completedAt != null) {
            long durationSeconds = completedAt.getEpochSecond() - startedAt.getEpochSecond();
            result.put(STRINGS[7], durationSeconds);
            return result;
        }
        long elapsedSeconds = Instant.now().getEpochSecond() - startedAt.getEpochSecond();
        result.put(STRINGS[8], elapsedSeconds);

        return result;
    }
}
