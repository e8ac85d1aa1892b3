package com.dalteria;

public class MessageException extends RuntimeException {
    /**
     * Creates a new instance of <code>MessageException</code> with the given
     * detail message.
     */
    public MessageException(String msg) {
        super(msg);
    }
}
