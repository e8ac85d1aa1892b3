package com.dalteria.vfs.service;

/**
 * Signals that a file is too large.
 */
public class VfsService$VfsTooLargeException extends Exception {
    public VfsService$VfsTooLargeException(String m) { super(m); }
}
