/*
 * Checks that SyncStatus accepts only the first finish. That call returns true and records the
 * state and completion time, while a later COMPLETED returns false and the state stays CANCELLED.
 */
package com.dalteria.security.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SyncStatusTest {

    @Test
    void aCancelledRunIsNotTurnedIntoACompletedOne() {
        SyncStatus status = new SyncStatus(7, true);
        assertTrue(status.finish(SyncStatus.SyncState.CANCELLED, "cancelled"));
        assertFalse(status.finish(SyncStatus.SyncState.COMPLETED, "done"));
        assertEquals(SyncStatus.SyncState.CANCELLED, status.getStatus());
        assertNotNull(status.getCompletedAt());
        // toMap gives the state under "status" as its enum name.
        assertEquals("CANCELLED", status.toMap().get("status"));
    }
}
