/*
 * Tracks which file paths have been seen, which are in progress, and how many have finished.
 * seenFiles ensures a path is recorded or started at most once. isFinished reports completion once
 * no path is in progress.
 */
package com.dalteria.scanner.akka.to.filesystem;

import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.Set;

@NoArgsConstructor
public class FilesStore {
    private Set<String> allFiles = new HashSet<>();
    private Set<String> seenFiles = new HashSet<>();
    private Set<String> inProgressFiles = new HashSet<>();
    private int inProgressCount = 0;
    private int indexedCount = 0;

    /**
     * Ignores a path already seen, whether it came through here or through addInProgress.
     */
    public void add(final String path) {
        if (!this.seenFiles.contains(path)) {
            this.allFiles.add(path);
            this.seenFiles.add(path);
        }
    }

    /**
     * Unlike finished, this also decrements inProgressCount. Both counters change even when the
     * key was not in progress.
     */
    public void removeInProgress(final String key) {
        this.inProgressFiles.remove(key);
        this.indexedCount++;
        this.inProgressCount--;
    }

    public void addInProgress(final String key) {
        // A key already seen, including one recorded by add, is never marked in progress.
        if (this.seenFiles.contains(key)) {
            return;
        }
        this.inProgressFiles.add(key);
        this.seenFiles.add(key);
        this.inProgressCount++;
    }

    public void finished(final String key) {
        this.inProgressFiles.remove(key);
        this.indexedCount++;
    }

    /**
     * Also true before any work starts, since the set begins empty.
     */
    public boolean isFinished() {
        return this.inProgressFiles.isEmpty();
    }

    public Integer getNumFilesIndexed() {
        return this.indexedCount;
    }
}
