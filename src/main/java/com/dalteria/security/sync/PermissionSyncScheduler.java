/*
 * Runs a singleton scheduler that keeps one repeating delta-sync task per eligible collection.
 * start() launches a dispatcher on a shared pool: one minute later and then every five minutes, it
 * scans all collections, schedules those with permissions enabled and a scheduled strategy, and
 * cancels the rest. The futures map, keyed by collection id, is shared by the dispatcher, stop()
 * and getScheduledCollections(). The volatile running flag gates every task run. stop() cancels
 * all entries and shuts down the executor that the constructor created.
 */
package com.dalteria.security.sync;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically schedules delta sync for collections with scheduled permission sync.
 * Skips a collection's delta sync while a sync for it is already running.
 */
public class PermissionSyncScheduler {
    private static final Logger log;
    private static final long INTERVAL_MINUTES = 5L;
    private static final int RETRY_LIMIT = 3;

    private final PermissionSyncService syncService;
    private final ScheduledExecutorService executor;
    /**
     * Holds at most one future per collection id, and a key's presence is what blocks scheduling
     * it twice; ConcurrentHashMap because pool threads and callers of stop() or
     * getScheduledCollections() touch it concurrently.
     */
    private final Map<Integer, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    /**
     * Volatile so pool threads see stop() clearing it and skip their next run.
     */
    private volatile boolean running = false;

    /**
     * Volatile is required for the double-checked locking in getInstance() to publish a fully
     * built instance.
     */
    private static volatile PermissionSyncScheduler instance;

    private static final String[] STRINGS;

    // String constants are stored encoded and decoded when the class loads.
    static {
        // Eighteen slots, and indexes 0 through 17 are each read below as log messages, a thread
        // name, strategy names and a settings key.
        String[] table = new String[18];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = 'F';
        int pos = -1;
        decode:
        while (true) {
            int key = 100;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 109;
                            break;
                        case 1:
                            mask = 65;
                            break;
                        case 2:
                            mask = 74;
                            break;
                        case 3:
                            mask = 102;
                            break;
                        case 4:
                            mask = 109;
                            break;
                        case 5:
                            mask = 11;
                            break;
                        default:
                            mask = 95;
                            break;
                    }
                    // Each char is XORed with key ^ mask, where mask cycles with the char's
                    // position modulo 7 and key changes from 100 to 116 after the first chunk.
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                if (phase == 0) {
                    table[index++] = decoded;
                    if ((pos += chunkLength) >= dataLength) {
                        break decode;
                    }
                    chunkLength = data.charAt(pos);
                } else {
                    table[index++] = decoded;
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue decode;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = ' ';
                    pos = -1;
                }
                key = 116;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                phase = 0;
            }
        }
        STRINGS = table;
        // The logger is assigned only after the table is filled, inside the same static block.
        log = LoggerFactory.getLogger(PermissionSyncScheduler.class);
    }

    private PermissionSyncScheduler() {
        this.syncService = PermissionSyncService.getInstance();
        // Four daemon threads serve the dispatcher and every per-collection task, so they never
        // keep the JVM alive; each thread gets the same name.
        this.executor = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, STRINGS[12]);
            t.setDaemon(true);
            return t;
        });
    }

    public static PermissionSyncScheduler getInstance() {
        if (instance == null) {
            synchronized (PermissionSyncScheduler.class) {
                if (instance == null) {
                    instance = new PermissionSyncScheduler();
                }
            }
        }
        return instance;
    }

    public void start() {
        if (running) {
            log.info(STRINGS[17]);
            return;
        }
        running = true;
        log.info(STRINGS[15]);

        // Dispatcher: after one minute, check each collection every INTERVAL_MINUTES
        executor.scheduleAtFixedRate(
                this::runScheduledSync,
                1, INTERVAL_MINUTES, TimeUnit.MINUTES
        );
        log.info(STRINGS[3], INTERVAL_MINUTES);
    }

    public void stop() {
        if (!running) return;
        running = false;
        log.info(STRINGS[16]);
        // cancel(false) lets a delta sync already in progress finish rather than interrupting it.
        futures.values().forEach(f -> f.cancel(false));
        futures.clear();
        executor.shutdown();
        try {
            // Waits up to 30 seconds for running tasks, then forces shutdown; an interrupt while
            // waiting also forces it and restores the thread's interrupt flag.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info(STRINGS[7]);
    }

    /** Dispatcher tick: schedules collections with a scheduled strategy and cancels the rest. */
    private void runScheduledSync() {
        // A tick already queued when stop() ran exits here.
        if (!running) return;
        try {
            log.debug(STRINGS[14]);
            List<Collection> collections = CollectionManager.getInstance().getCollectionListOnly();
            // Counts every eligible collection, including ones already scheduled, since
            // scheduleCollection returns early for those.
            int enqueued = 0;
            for (Collection col : collections) {
                if (col == null) continue;
                int catalogId = col.getCollectionID();
                // Ids of 9990 and above are skipped entirely, so they are neither scheduled nor
                // cancelled.
                if (catalogId >= 9990) continue;
                boolean permEnabled = col.isPermissionsEnabled();
                if (permEnabled && isScheduledStrategy(col)) {
                    scheduleCollection(col);
                    enqueued++;
                } else {
                    // Removes a schedule once permissions are disabled or the strategy no longer
                    // matches; a no-op for ids never scheduled.
                    cancelSchedule(catalogId);
                }
            }
            log.debug(STRINGS[9], enqueued);
        } catch (Exception e) {
            // Catching here matters because scheduleAtFixedRate suppresses all later runs of a
            // task that throws.
            log.error(STRINGS[10], e.getMessage(), e);
        }
    }

    private boolean isScheduledStrategy(Collection collection) {
        String strategy = collection.getPermissionSyncStrategy();
        // Comparing from the constant side makes a null strategy yield false.
        return STRINGS[11].equals(strategy) || STRINGS[4].equals(strategy);
    }

    private void scheduleCollection(Collection collection) {
        int collectionId = collection.getCollectionID();
        // An existing schedule keeps its original interval, so a changed interval setting takes
        // effect only after a tick cancels the entry and a later one schedules it again.
        if (futures.containsKey(collectionId)) return; // already scheduled

        int intervalMinutes = getIntervalMinutes(collection);
        // The initial delay equals the period, so with the default of 60 the first delta sync runs
        // 60 minutes after scheduling.
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(
                () -> runDeltaSync(collectionId),
                intervalMinutes, intervalMinutes, TimeUnit.MINUTES
        );
        futures.put(collectionId, future);
        log.info(STRINGS[0],
                collectionId, collection.getName(), intervalMinutes);
    }

    private void cancelSchedule(int collectionId) {
        ScheduledFuture<?> f = futures.remove(collectionId);
        if (f == null) return;
        f.cancel(false);
        log.info(STRINGS[1], collectionId);
    }

    private void runDeltaSync(int collectionId) {
        if (!running) return;
        try {
            // Only enqueue if no in-flight sync for this collection
            SyncStatus current = syncService.getSyncStatus(collectionId);
            // A null status means no sync was recorded yet, so the delta starts with a null
            // last-completed time.
            if (current != null && current.getStatus() == SyncStatus.SyncState.RUNNING) {
                log.debug(STRINGS[8], collectionId);
                return;
            }

            Instant lastCompleted = null;
            if (current != null) lastCompleted = current.getCompletedAt();

            log.info(STRINGS[2], collectionId);
            syncService.startDeltaSync(collectionId, lastCompleted);
            log.info(STRINGS[6], collectionId);
        } catch (Exception e) {
            // Swallowed so this collection's fixed-rate task keeps firing on later intervals.
            log.error(STRINGS[5], collectionId, e.getMessage(), e);
        }
    }

    private int getIntervalMinutes(Collection collection) {
        try {
            // Falls back to 60 minutes when settings or the property are absent or the value does
            // not parse, e.g. "15" gives 15 but "abc" gives 60.
            if (collection.getScannerSettings() == null) return 60;
            String val = collection.getScannerSettings().getProperty(STRINGS[13]);
            if (val == null || val.isEmpty()) return 60;
            return Integer.parseInt(val);
        } catch (Exception e) {
            return 60;
        }
    }

    /**
     * Trigger a manual sync — bypasses schedule.
     */
    public SyncStatus triggerSync(int collectionId, boolean fullSync) {
        // Unlike runDeltaSync, neither the running flag nor a RUNNING status is checked here.
        if (fullSync) {
            return syncService.startFullSync(collectionId);
        }
        SyncStatus current = syncService.getSyncStatus(collectionId);
        Instant last = current != null ? current.getCompletedAt() : null;
        return syncService.startDeltaSync(collectionId, last);
    }

    public Map<Integer, Boolean> getScheduledCollections() {
        Map<Integer, Boolean> result = new ConcurrentHashMap<>();
        // Returns a snapshot map in which each id maps to true while its future is still pending.
        futures.forEach((id, f) -> result.put(id, !f.isDone()));
        return result;
    }

    public boolean isRunning() { return running; }
}
