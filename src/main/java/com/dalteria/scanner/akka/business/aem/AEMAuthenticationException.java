/*
 * Checked exception for a failed authentication that can carry a status code next to its message
 * and optional cause; constructors given no code store -1.
 */
package com.dalteria.scanner.akka.business.aem;

public class AEMAuthenticationException extends Exception {

    private final int statusCode;

    public AEMAuthenticationException(String message) {
        super(message);
        this.statusCode = -1;
    }

    public AEMAuthenticationException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
    }

    public AEMAuthenticationException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public AEMAuthenticationException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * Returns -1 when no code was supplied, so check for it before using the value.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
