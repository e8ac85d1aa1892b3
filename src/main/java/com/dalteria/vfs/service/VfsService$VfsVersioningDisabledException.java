package com.dalteria.vfs.service;

/**
 * Signals that versioning is disabled for the target volume.
 */
public class VfsService$VfsVersioningDisabledException extends Exception {
    public VfsService$VfsVersioningDisabledException(String m) { super(m); }
}
