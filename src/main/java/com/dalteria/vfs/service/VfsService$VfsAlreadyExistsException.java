package com.dalteria.vfs.service;

/**
 * Signals that the target path already exists.
 */
public class VfsService$VfsAlreadyExistsException extends Exception {
    public VfsService$VfsAlreadyExistsException(String m) { super(m); }
}
