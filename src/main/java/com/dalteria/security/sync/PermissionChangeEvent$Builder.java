package com.dalteria.security.sync;

import com.dalteria.security.sync.PermissionChangeEvent.PermissionEventType;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public class PermissionChangeEvent$Builder {

    private final PermissionChangeEvent event = new PermissionChangeEvent();

    public PermissionChangeEvent$Builder collectionId(int collectionId) {
        event.collectionId = collectionId;
        return this;
    }

    public PermissionChangeEvent$Builder documentId(String documentId) {
        event.documentId = documentId;
        return this;
    }

    public PermissionChangeEvent$Builder documentUid(String documentUid) {
        event.documentUid = documentUid;
        return this;
    }

    public PermissionChangeEvent$Builder eventType(PermissionEventType eventType) {
        event.eventType = eventType;
        return this;
    }

    public PermissionChangeEvent$Builder userAccess(List<String> userAccess) {
        event.userAccess = userAccess;
        return this;
    }

    public PermissionChangeEvent$Builder roleAccess(List<String> roleAccess) {
        event.roleAccess = roleAccess;
        return this;
    }

    public PermissionChangeEvent$Builder groupAccess(List<String> groupAccess) {
        event.groupAccess = groupAccess;
        return this;
    }

    public PermissionChangeEvent$Builder sourceSystem(String sourceSystem) {
        event.sourceSystem = sourceSystem;
        return this;
    }

    public PermissionChangeEvent$Builder timestamp(Instant timestamp) {
        event.timestamp = timestamp;
        return this;
    }

    public PermissionChangeEvent$Builder metadata(Map<String, Object> metadata) {
        event.metadata = metadata;
        return this;
    }

    public PermissionChangeEvent build() {
        return event;
    }
}
