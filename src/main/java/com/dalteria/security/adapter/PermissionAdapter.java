/*
 * Defines what each collection-type adapter provides: fetching or receiving a native permission,
 * mapping it to a PermissionDocument under a collection-scoped id, and stating how the source
 * should be kept in sync. The capability flags and the id scheme are shared defaults that
 * implementations may override.
 */
package com.dalteria.security.adapter;

import com.dalteria.security.model.PermissionDocument;

import java.util.List;
import java.util.Optional;

/**
 * Maps a source system's native permissions (ACLs, share records, ...) to {@link PermissionDocument}s.
 * One implementation per collection type; obtained through {@link PermissionAdapterFactory}.
 */
public interface PermissionAdapter {

    /** How permissions of a source are best kept in sync with the index. */
    enum SyncStrategy {
        /** Permissions are re-read whenever the document is re-indexed. */
        FULL_ON_REINDEX,
        /** The source exposes a change feed that is polled for permission changes. */
        DELTA_POLLING,
        /** Delta polling (or webhooks) between full re-index runs. */
        HYBRID
    }

    Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials);

    List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials);

    /**
     * MapPermissionAdapter returns null here for an unsupported source instead of throwing, so
     * callers must check the result.
     */
    PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId);

    String getSourceSystem();

    int getCollectionType();

    String extractSourcePermissionId(Object sourcePermission);

    SyncStrategy getRecommendedSyncStrategy();

    /**
     * Both capability flags default to false, so an adapter advertises webhooks or delta sync only
     * by overriding them.
     */
    default boolean supportsWebhooks() {
        return false;
    }

    default boolean supportsDeltaSync() {
        return false;
    }

    /**
     * Permission id of a document: unique per collection, so the same document id in two
     * collections never shares a permission entry.
     */
    default String generateSpid(String documentId, int collectionId) {
        // For example, document abc gets 7_abc in collection 7 and 12_abc in collection 12.
        return collectionId + "_" + documentId;
    }
}
