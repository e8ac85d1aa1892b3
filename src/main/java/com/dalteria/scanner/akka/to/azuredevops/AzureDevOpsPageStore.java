/*
 * Counts the sites started and completed during an indexing run and reports whether work remains.
 * The synchronized isIndexRunning reads AzureDevOpsURLToIndex's static flags array. When the array
 * is non-null, equal counts mean the run is finished; when it is null, the initiated count alone
 * decides. The method also installs a new array when SBLogger has no strings.
 */
package com.dalteria.scanner.akka.to.azuredevops;

import com.dalteria.index.SBLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class AzureDevOpsPageStore {

    public static final Object INDEX_COMPLETED_MSG = new Object();
    volatile AtomicInteger initiatedsite ;
    volatile AtomicInteger completedsite ;
    public AzureDevOpsPageStore() {
        // Calling getFlags loads AzureDevOpsURLToIndex, whose static initializer installs a
        // three-slot array. So flags is null here only after someone has passed null to setFlags.
        int[] flags = AzureDevOpsURLToIndex.getFlags();
        initiatedsite = new AtomicInteger(0);
        completedsite = new AtomicInteger(0);
        if (flags == null) {
            String[] data = new String[2];
            SBLogger.setStrings(data);
        }
    }

    public void setCompletedsite(AtomicInteger completedsite) {
        this.completedsite = completedsite;
    }

    public AtomicInteger getInitiatedsite() {
        return initiatedsite;
    }

    public void setInitiatedsite(AtomicInteger initiatedsite) {
        this.initiatedsite = initiatedsite;
    }

    public AtomicInteger getCompletedsite() {
        return completedsite;
    }

    public void addCompletedsite() {
        completedsite.incrementAndGet();
    }

    public synchronized boolean isIndexRunning() {
        boolean initialized = AzureDevOpsURLToIndex.getFlags() != null;
        // without flags, the low bit of the initiated count decides
        int isRunning = initiatedsite.get();
        if (initialized) {
            // For example, 6 initiated and 6 completed returns false at once, while 6 and 4 falls
            // through and returns true.
            if (isRunning == completedsite.get()) {
                return false;
            }
            isRunning = 1;
        }

        // Installs a four-slot array on each call while SBLogger has no strings. This makes later
        // calls take the comparison branch.
        if (SBLogger.getStrings() == null) {
            AzureDevOpsURLToIndex.setFlags(new int[4]);
        }
        return (isRunning & 1) != 0;
    }
}
