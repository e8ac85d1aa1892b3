/*
 * Holds the final status and the message of syncing one document's permissions.
 */
package com.dalteria.security.sync;

/** Outcome of syncing the permissions of one document. */
public class SyncResult {

    public enum SyncResultStatus {
        SUCCESS,
        SKIPPED,
        FAILED
    }

    // Shared state token; unset (null) in normal operation
    private static String stateToken;

    private final SyncResultStatus status;
    private final String message;

    /**
     * Both values are fixed at construction and are not checked, so message may be null.
     */
    public SyncResult(SyncResultStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public static String getStateToken() {
        return stateToken;
    }

    public SyncResultStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
