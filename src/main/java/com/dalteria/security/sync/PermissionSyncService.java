/*
 * Updates stored permissions for indexed documents in two ways. Pushed events and webhooks are
 * handled on the caller's thread: they either store the principals they carry or ask the
 * collection's adapter for the document's current permission. Full and delta runs go to a
 * two-thread pool. There, start records a SyncStatus per collection in a shared map, and the
 * worker lists the collection's stored entries, fetches them from the source in batches and
 * upserts each result. The worker checks the status between batches so a cancel can stop it. The
 * status map keeps each collection's last run for the statistics methods.
 */
package com.dalteria.security.sync;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.security.adapter.PermissionAdapter;
import com.dalteria.security.adapter.PermissionAdapterFactory;
import com.dalteria.security.model.PermissionDocument;
import com.dalteria.security.service.PermissionService;
import com.dalteria.security.sync.SyncResult.SyncResultStatus;
import com.dalteria.security.sync.SyncStatus.SyncState;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the permission index in step with the sources: applies pushed permission change events and
 * re-reads documents' permissions through the collection's {@link PermissionAdapter} (one document,
 * or all of a collection's entries in a background full or delta run).
 */
public class PermissionSyncService {

    private static final Logger log = LoggerFactory.getLogger(PermissionSyncService.class);
    /**
     * Passed as the limit to getByCollectionId when a run lists a collection's stored entries.
     */
    private static final int MAX_DOCUMENTS = 10000;
    /**
     * Number of ids sent to the adapter per fetchPermissionsBatch call, and also the step at which
     * a cancel is noticed.
     */
    private static final int BATCH_SIZE = 100;
    private static final PermissionSyncService INSTANCE = new PermissionSyncService();

    /**
     * Keyed by collection id. It holds the latest run of each collection, is replaced when a new
     * run starts and is never cleared here.
     */
    private final Map<Integer, SyncStatus> statuses = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "permission-sync");
        // Daemon threads do not keep the JVM alive, so an unfinished sync is dropped at shutdown.
        t.setDaemon(true);
        return t;
    });

    public static PermissionSyncService getInstance() {
        return INSTANCE;
    }

    private static PermissionAdapter adapterOf(int collectionId) {
        Collection collection = CollectionManager.getInstance().getCollection(collectionId);
        // Null when the collection is unknown or when the factory gives no adapter for its type.
        return collection == null ? null : PermissionAdapterFactory.getAdapter(collection.getCollectionType());
    }

    /** Applies one pushed change: deletes, or stores the access lists it carries (re-reads them when it has none). */
    public SyncResult processPermissionChangeEvent(PermissionChangeEvent event) {
        try {
            // Either id can stand in for the other. The uid is used for deletes and stored as
            // documentUid; the plain id is used for re-reads and the spid.
            String documentUid = event.getDocumentUid() != null ? event.getDocumentUid() : event.getDocumentId();
            if (event.getEventType() == null || documentUid == null) {
                return new SyncResult(SyncResultStatus.SKIPPED, "event without type or document");
            }
            switch (event.getEventType()) {
                case DOCUMENT_DELETED, PERMISSION_REMOVED -> {
                    deleteDocumentPermission(event.getCollectionId(), documentUid);
                    return new SyncResult(SyncResultStatus.SUCCESS, "permission removed");
                }
                default -> {
                    String documentId = event.getDocumentId() != null ? event.getDocumentId() : documentUid;
                    // An event with all three lists null carries no principals, so the source is
                    // asked instead. An empty list still counts as carried and is stored as no
                    // access.
                    if (event.getUserAccess() == null && event.getRoleAccess() == null && event.getGroupAccess() == null) {
                        return syncDocumentPermissions(event.getCollectionId(), documentId);
                    }
                    store(event.getCollectionId(), documentId, documentUid, event.getSourceSystem(),
                            event.getUserAccess(), event.getRoleAccess(), event.getGroupAccess());
                    return new SyncResult(SyncResultStatus.SUCCESS, "permission updated");
                }
            }
        } catch (Exception e) {
            log.error("Permission change event of collection {} failed: {}", event.getCollectionId(), e.getMessage(), e);
            // Exceptions become a FAILED result, so one bad event never stops processBatchEvents.
            return new SyncResult(SyncResultStatus.FAILED, e.getMessage());
        }
    }

    public BatchSyncResult processBatchEvents(List<PermissionChangeEvent> events) {
        long start = System.currentTimeMillis();
        int successful = 0, failed = 0, skipped = 0;
        List<String> errors = new ArrayList<>();
        for (PermissionChangeEvent event : events) {
            SyncResult result = processPermissionChangeEvent(event);
            switch (result.getStatus()) {
                case SUCCESS -> successful++;
                case SKIPPED -> skipped++;
                case FAILED -> {
                    failed++;
                    // Failures are reported by the event's plain document id, which is null when
                    // the event carried only a uid.
                    errors.add(event.getDocumentId() + ": " + result.getMessage());
                }
            }
        }
        // Events are processed one after another in list order; the elapsed time is in
        // milliseconds.
        return new BatchSyncResult(events.size(), successful, failed, skipped, errors, System.currentTimeMillis() - start);
    }

    /** Re-reads one document's permissions from its source and stores them. */
    public SyncResult syncDocumentPermissions(int collectionId, String documentId) {
        PermissionAdapter adapter = adapterOf(collectionId);
        if (adapter == null) {
            return new SyncResult(SyncResultStatus.SKIPPED, "collection has no permission adapter");
        }
        try {
            Optional<PermissionDocument> permission = adapter.fetchPermission(documentId, collectionId, null);
            if (permission.isEmpty()) {
                // When the adapter gives nothing back, nothing is written and any stored entry
                // stays as it was.
                return new SyncResult(SyncResultStatus.SKIPPED, "source returned no permission");
            }
            PermissionService.getInstance().upsertPermission(permission.get());
            return new SyncResult(SyncResultStatus.SUCCESS, "permission synced");
        } catch (Exception e) {
            log.error("Permission sync of document {} in collection {} failed: {}", documentId, collectionId, e.getMessage());
            return new SyncResult(SyncResultStatus.FAILED, e.getMessage());
        }
    }

    /** Stores the principals a webhook carries ({users, roles, groups} arrays), else re-reads them from the source. */
    public SyncResult syncDocument(int collectionId, String documentId, JsonNode principals) {
        // A missing or non-object body falls back to reading the source. An object without a
        // "users" key stores an empty user list.
        if (principals == null || !principals.isObject()) {
            return syncDocumentPermissions(collectionId, documentId);
        }
        PermissionAdapter adapter = adapterOf(collectionId);
        // The document id doubles as the uid here, and the source system comes from the adapter
        // when the collection has one.
        store(collectionId, documentId, documentId, adapter == null ? null : adapter.getSourceSystem(),
                texts(principals.get("users")), texts(principals.get("roles")), texts(principals.get("groups")));
        return new SyncResult(SyncResultStatus.SUCCESS, "permission updated");
    }

    private static List<String> texts(JsonNode array) {
        List<String> values = new ArrayList<>();
        if (array != null) {
            // asText gives each element's text form, so numbers in the arrays become strings.
            array.forEach(node -> values.add(node.asText()));
        }
        return values;
    }

    private void store(int collectionId, String documentId, String documentUid, String sourceSystem,
            List<String> users, List<String> roles, List<String> groups) {
        PermissionAdapter adapter = adapterOf(collectionId);
        // Without an adapter the spid is built here: collection 7 and document "abc" give "7_abc".
        String spid = adapter != null ? adapter.generateSpid(documentId, collectionId) : collectionId + "_" + documentId;
        PermissionDocument document = PermissionDocument.builder().spid(spid)
                .userAccess(users == null ? List.of() : users)
                .roleAccess(roles == null ? List.of() : roles)
                .groupAccess(groups == null ? List.of() : groups)
                .collectionId(collectionId)
                .collectionType(adapter == null ? 0 : adapter.getCollectionType())
                .sourceSystem(sourceSystem).documentUid(documentUid).build();
        // Set to now, so a later delta run whose since is earlier than this skips the entry.
        document.setUpdatedAt(Instant.now());
        PermissionService.getInstance().upsertPermission(document);
    }

    public void deleteDocumentPermission(int collectionId, String documentUid) {
        PermissionService.getInstance().deleteByDocumentUid(documentUid, collectionId);
    }

    public SyncStatus startFullSync(int collectionId) {
        return start(collectionId, null, true).status;
    }

    /** Re-reads the entries not refreshed since {@code since} (all of them when it is null). */
    public SyncStatus startDeltaSync(int collectionId, Instant since) {
        return start(collectionId, since, false).status;
    }

    public CompletableFuture<SyncResult> fullSync(int collectionId, boolean force) {
        // With force false, a running sync short-circuits here; start repeats the check under its
        // lock.
        if (!force && isSyncInProgress(collectionId)) {
            return CompletableFuture.completedFuture(new SyncResult(SyncResultStatus.SKIPPED, "sync already running"));
        }
        return start(collectionId, null, true).result;
    }

    public CompletableFuture<SyncResult> deltaSync(int collectionId, Instant since) {
        return start(collectionId, since, false).result;
    }

    private record Run(SyncStatus status, CompletableFuture<SyncResult> result) {
    }

    /**
     * Synchronized so the check and the put are one step: two callers cannot both find no running
     * sync and start two runs for the same collection. A refused call returns the running status
     * with an already completed SKIPPED result.
     */
    private synchronized Run start(int collectionId, Instant since, boolean full) {
        SyncStatus current = statuses.get(collectionId);
        if (current != null && current.getStatus() == SyncState.RUNNING) {
            return new Run(current, CompletableFuture.completedFuture(new SyncResult(SyncResultStatus.SKIPPED, "sync already running")));
        }
        SyncStatus status = new SyncStatus(collectionId, full);
        statuses.put(collectionId, status);
        // The worker gets the same SyncStatus object that is stored in the map, so its progress
        // and a cancel act on one shared instance.
        return new Run(status, CompletableFuture.supplyAsync(() -> run(status, since), executor));
    }

    private SyncResult run(SyncStatus status, Instant since) {
        int collectionId = status.getCollectionId();
        try {
            PermissionAdapter adapter = adapterOf(collectionId);
            if (adapter == null) {
                status.finish(SyncState.FAILED, "collection has no permission adapter");
                return new SyncResult(SyncResultStatus.FAILED, status.getMessage());
            }
            List<String> documentIds = new ArrayList<>();
            for (PermissionDocument entry : PermissionService.getInstance().getByCollectionId(collectionId, MAX_DOCUMENTS)) {
                // In a delta run, entries with no updatedAt are always included; with since null,
                // every listed entry is included.
                if (since == null || entry.getUpdatedAt() == null || entry.getUpdatedAt().isBefore(since)) {
                    documentIds.add(entry.getDocumentUid());
                }
            }
            // The state is checked once per batch, so a cancel lets the current batch finish. With
            // 250 ids, the batches are 0–99, 100–199 and 200–249.
            for (int i = 0; i < documentIds.size() && status.getStatus() == SyncState.RUNNING; i += BATCH_SIZE) {
                List<String> batch = documentIds.subList(i, Math.min(documentIds.size(), i + BATCH_SIZE));
                List<PermissionDocument> fetched = adapter.fetchPermissionsBatch(batch, collectionId, null);
                for (PermissionDocument document : fetched) {
                    // Counts a success when upsertPermission returns non-null and a failure
                    // otherwise; ids the adapter leaves out of its reply count as neither.
                    status.progress(PermissionService.getInstance().upsertPermission(document) != null);
                }
            }
            status.finish(SyncState.COMPLETED, status.getProcessed() + " of " + documentIds.size() + " permissions synced");
            // A cancelled run maps to SKIPPED, any failed upsert to FAILED, and everything else to
            // SUCCESS.
            SyncResultStatus result = status.getStatus() == SyncState.CANCELLED ? SyncResultStatus.SKIPPED
                    : status.getFailed() > 0 ? SyncResultStatus.FAILED : SyncResultStatus.SUCCESS;
            return new SyncResult(result, status.getMessage());
        } catch (Exception e) {
            log.error("Permission sync of collection {} failed: {}", collectionId, e.getMessage(), e);
            // A failure while listing or fetching ends the whole run, and entries already upserted
            // stay.
            status.finish(SyncState.FAILED, e.getMessage());
            return new SyncResult(SyncResultStatus.FAILED, e.getMessage());
        }
    }

    public SyncStatus getSyncStatus(int collectionId) {
        return statuses.get(collectionId);
    }

    public boolean isSyncInProgress(int collectionId) {
        SyncStatus status = statuses.get(collectionId);
        return status != null && status.getStatus() == SyncState.RUNNING;
    }

    /** Stops a running sync after its current batch; false when none runs. */
    public boolean cancelSync(int collectionId) {
        SyncStatus status = statuses.get(collectionId);
        return status != null && status.finish(SyncState.CANCELLED, "cancelled");
    }

    /** Sync runs by state, over all collections. */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        Map<String, Integer> byState = new HashMap<>();
        // Counts runs by state name: three finished collections and one running give {COMPLETED=3,
        // RUNNING=1}.
        statuses.values().forEach(s -> byState.merge(s.getStatus().name(), 1, Integer::sum));
        stats.put("collections", statuses.size());
        stats.put("byState", byState);
        return stats;
    }

    /** The collection's last sync run and number of stored permissions. */
    public Map<String, Object> getSyncStats(int collectionId) {
        SyncStatus status = statuses.get(collectionId);
        // A collection that never ran a sync still gets its id and permission count.
        Map<String, Object> stats = status == null ? new LinkedHashMap<>() : status.toMap();
        stats.put("collectionId", collectionId);
        stats.put("permissionCount", PermissionService.getInstance().countByCollection(collectionId));
        return stats;
    }
}
