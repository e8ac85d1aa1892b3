/*
 * Provides the shared mapping for adapters whose permissions arrive as an attribute map with the
 * indexed item. A subclass fills user and group sets in collect and names its id key.
 * mapPermission then drops blank principals and builds the document from generateSpid and the
 * subclass's collection type. It also stamps the source system, document uid and native permission
 * id. Fetching returns nothing, so callers must pass the map to mapPermission themselves.
 */
package com.dalteria.security.adapter;

import com.dalteria.security.model.PermissionDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the adapters whose permissions the indexer supplies as a map of source attributes:
 * nothing is fetched; the map's principals become the user and group lists (roles keep the
 * document's default entry).
 */
abstract class MapPermissionAdapter implements PermissionAdapter {

    private static final Logger log = LoggerFactory.getLogger(MapPermissionAdapter.class);

    /** Adds the principals named in {@code source} to the user and group sets. */
    abstract void collect(Map<String, Object> source, Set<String> users, Set<String> groups);

    /** Key of the source map holding the native permission (or object) id. */
    abstract String idKey();

    /**
     * Callers that fetch by id get nothing from these adapters and must use mapPermission instead.
     */
    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        return Collections.emptyList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        // Anything other than a map, null included, is logged with its class name and yields null
        // rather than an exception, so callers must handle a null document.
        if (!(sourcePermission instanceof Map)) {
            log.warn("Unsupported permission source for document {}: {}", documentId,
                    sourcePermission == null ? null : sourcePermission.getClass().getName());
            return null;
        }
        Map<String, Object> source = (Map<String, Object>) sourcePermission;
        // Linked sets collapse duplicates and keep the order principals were collected in; the
        // first user added becomes the primary user below.
        Set<String> users = new LinkedHashSet<>();
        Set<String> groups = new LinkedHashSet<>();
        collect(source, users, groups);
        // principal() turns null or blank values into the empty string, so removing it here
        // discards absent attributes; without this, a missing sender or owner would count as a
        // user and block the public-access fallback.
        users.remove("");
        groups.remove("");

        String spid = generateSpid(documentId, collectionId);
        int type = getCollectionType();
        PermissionDocument doc;
        // For example, users {a@x} with no groups builds userOnly for a@x, users {} with groups
        // {g1} builds groupsOnly, and both empty builds publicAccess.
        if (users.isEmpty() && groups.isEmpty()) {
            // the source restricts nothing beyond the collection's own access
            doc = PermissionDocument.publicAccess(spid, collectionId, type);
        } else if (!users.isEmpty()) {
            // userOnly seeds the document with the first user; the full user list then replaces
            // that entry, and groups are added alongside, so mixed sources keep both.
            doc = PermissionDocument.userOnly(spid, users.iterator().next(), collectionId, type);
            doc.setUserAccess(new ArrayList<>(users));
            if (!groups.isEmpty()) {
                doc.setGroupAccess(new ArrayList<>(groups));
            }
        } else {
            doc = PermissionDocument.groupsOnly(spid, new ArrayList<>(groups), collectionId, type);
        }
        // All three fields are set on every branch, so a public-access document still records its
        // source and native id.
        doc.setSourceSystem(getSourceSystem());
        doc.setDocumentUid(documentId);
        doc.setSourcePermissionId(extractSourcePermissionId(source));
        return doc;
    }

    @Override
    public String getSourceSystem() {
        // The source system is looked up by collection type, so each subclass only has to return
        // its type number.
        return PermissionAdapterFactory.getSourceSystem(getCollectionType());
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        // For a map {id=42} with idKey "id" this returns "42"; a non-map or a missing key gives
        // null.
        Object id = sourcePermission instanceof Map<?, ?> map ? map.get(idKey()) : null;
        return id == null ? null : id.toString();
    }

    @Override
    public SyncStrategy getRecommendedSyncStrategy() {
        return SyncStrategy.FULL_ON_REINDEX;
    }

    /** Trimmed, lower-cased text of a value; empty for null. */
    static String principal(Object value) {
        return value == null ? "" : value.toString().trim().toLowerCase();
    }

    /** Adds each principal held by a value that is a collection, an array or a comma-separated string. */
    static void addAll(Object value, Set<String> target) {
        // Collections and arrays are taken item by item without splitting, so an element
        // containing a comma stays one principal; only other values are split on commas.
        if (value instanceof Collection<?> items) {
            items.forEach(item -> target.add(principal(item)));
        } else if (value instanceof Object[] items) {
            for (Object item : items) {
                target.add(principal(item));
            }
        } else if (value != null) {
            // For example "a, B ,,c" gives "a", "b", "" and "c"; the empty piece is removed later
            // by mapPermission.
            for (String item : value.toString().split(",")) {
                target.add(principal(item));
            }
        }
    }
}
