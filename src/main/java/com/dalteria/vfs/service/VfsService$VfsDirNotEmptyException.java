package com.dalteria.vfs.service;

/**
 * Signals that the target folder is not empty.
 */
public class VfsService$VfsDirNotEmptyException extends Exception {
    public VfsService$VfsDirNotEmptyException(String m) { super(m); }
}
