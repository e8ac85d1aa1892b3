/*
 * Keeps one static array of loggers that any code can read or replace. The setter stores the array
 * it receives, not a copy, and no access to it is synchronized.
 */
package com.dalteria.vfs.exec;

import com.dalteria.index.SBLogger;

/**
 * Shared state of the VFS script runner that {@link VfsExecConfig} reads: its loggers slot
 * (null until set).
 */
public final class VfsScriptExecutor {

    private static SBLogger[] loggers;

    private VfsScriptExecutor() {
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }

    public static void setLoggers(SBLogger[] l) {
        loggers = l;
    }
}
