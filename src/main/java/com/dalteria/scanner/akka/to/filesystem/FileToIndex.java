/*
 * Work item for one filesystem path. It collects the regular files to parse and the directories
 * recorded for it, plus a domain and an indexable flag that toNotIndex clears while storing a
 * reason.
 */
package com.dalteria.scanner.akka.to.filesystem;

import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileToIndex {
    @Getter
    @Setter
    private String path;
    @Getter
    @Setter
    private String domain;
    /**
     * Starts true, and toNotIndex sets it false.
     */
    private boolean indexable = true;
    private String notIndexReason = "";
    @Getter
    private final List<String> filesToParse;
    private List<String> directories;

    public FileToIndex(final String path) {
        this.path = path;
        this.filesToParse = new ArrayList<>();
        this.directories = new ArrayList<>();
        this.domain = "";
    }

    /**
     * Puts the reason before the path; for example, "skipped: " and "/a" give "skipped: /a", which
     * is both stored and returned.
     */
    public String toNotIndex(final String reason) {
        this.notIndexReason = reason + this.getPath();
        this.indexable = false;
        return this.notIndexReason;
    }

    /**
     * Adds only paths naming an existing regular file, skipping missing paths and directories
     * without any signal.
     */
    public void addFile(final String file) {
        final File f = new File(file);
        if (!f.isFile()) {
            return;
        }
        if (f.isDirectory()) {
            return;
        }
        this.filesToParse.add(file);
    }

    public boolean hasDirectory() {
        return this.directories.size() > 0;
    }

    /**
     * Returns the live list, so changes made by the caller affect this object.
     */
    public List<String> getAllDirectorys() {
        return this.directories;
    }

    public void addDirectory(final String dir) {
        this.directories.add(dir);
    }
}
