/*
 * Holds one change to a document's access lists as a mutable object, filled either through its
 * setters or through the nested builder, which writes the same package-private fields directly.
 * Only timestamp and metadata get defaults; every other field stays null, or 0 for the collection
 * id, until it is set. Lists and maps are kept by reference as passed, so later changes by the
 * caller show through this event.
 */
package com.dalteria.security.sync;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionChangeEvent {

    int collectionId;
    String documentId;
    String documentUid;

    PermissionEventType eventType;

    /**
     * Each list may stay null when not given; neither the setters nor the builder substitute an
     * empty list.
     */
    List<String> userAccess;
    List<String> roleAccess;
    List<String> groupAccess;

    String sourceSystem;
    /**
     * Set when the instance is constructed. With the builder, that is the moment builder() is
     * called, not build().
     */
    Instant timestamp = Instant.now();

    /**
     * Starts as an empty map, but setMetadata or the builder's metadata call can replace it with
     * null.
     */
    Map<String, Object> metadata = new HashMap<>();

    public int getCollectionId() { return collectionId; }
    public void setCollectionId(int collectionId) { this.collectionId = collectionId; }

    public String getDocumentId() { return documentId; }
    public void setDocumentId(String documentId) { this.documentId = documentId; }

    public String getDocumentUid() { return documentUid; }
    public void setDocumentUid(String documentUid) { this.documentUid = documentUid; }

    public PermissionEventType getEventType() { return eventType; }
    public void setEventType(PermissionEventType eventType) { this.eventType = eventType; }

    public List<String> getUserAccess() { return userAccess; }
    public void setUserAccess(List<String> userAccess) { this.userAccess = userAccess; }

    public List<String> getRoleAccess() { return roleAccess; }
    public void setRoleAccess(List<String> roleAccess) { this.roleAccess = roleAccess; }

    public List<String> getGroupAccess() { return groupAccess; }
    public void setGroupAccess(List<String> groupAccess) { this.groupAccess = groupAccess; }

    public String getSourceSystem() { return sourceSystem; }
    public void setSourceSystem(String sourceSystem) { this.sourceSystem = sourceSystem; }

    public Instant getTimestamp() { return timestamp; }
    public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }

    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }

    /** What changed for the document. */
    public enum PermissionEventType {
        /** The document's access lists were set or changed. */
        PERMISSION_UPDATED,
        /** The document's access entries were removed. */
        PERMISSION_REMOVED,
        /** The document itself was deleted at the source. */
        DOCUMENT_DELETED
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * The builder holds a single event for its whole life. build() returns that same object
         * every time, so calling it twice gives one shared instance, and builder calls made after
         * build() still change the event already returned.
         */
        private final PermissionChangeEvent event = new PermissionChangeEvent();

        public Builder collectionId(int collectionId) {
            event.collectionId = collectionId;
            return this;
        }

        public Builder documentId(String documentId) {
            event.documentId = documentId;
            return this;
        }

        public Builder documentUid(String documentUid) {
            event.documentUid = documentUid;
            return this;
        }

        public Builder eventType(PermissionEventType eventType) {
            event.eventType = eventType;
            return this;
        }

        public Builder userAccess(List<String> userAccess) {
            event.userAccess = userAccess;
            return this;
        }

        public Builder roleAccess(List<String> roleAccess) {
            event.roleAccess = roleAccess;
            return this;
        }

        public Builder groupAccess(List<String> groupAccess) {
            event.groupAccess = groupAccess;
            return this;
        }

        public Builder sourceSystem(String sourceSystem) {
            event.sourceSystem = sourceSystem;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            event.timestamp = timestamp;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            event.metadata = metadata;
            return this;
        }

        /**
         * Performs no checks, so an event with a null type or document id is returned as is.
         */
        public PermissionChangeEvent build() {
            return event;
        }
    }
}
