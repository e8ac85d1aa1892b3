package com.dalteria.vfs.service;

/**
 * Signals that the requested version does not exist.
 */
public class VfsService$VfsVersionNotFoundException extends Exception {
    public VfsService$VfsVersionNotFoundException(String m) { super(m); }
}
