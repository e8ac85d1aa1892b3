/*
 * Holds the outcome of a view authorization check without changing it. The outcome is either valid
 * with status 200, or invalid with an error code, an HTTP status and a message. The only way to
 * build one is through the three package-private factories.
 */
package com.dalteria.vfs.api;

public final class VfsViewAuthCheck {
    private final boolean valid;
    private final int errorCode;
    private final int httpStatus;
    private final String message;

    private VfsViewAuthCheck(boolean valid, int errorCode, int httpStatus, String message) {
        this.valid = valid;
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
        this.message = message;
    }

    /**
     * A success carries error code 0 and no message, so getMessage returns null for it.
     */
    static VfsViewAuthCheck success() { return new VfsViewAuthCheck(true, 0, 200, null); }
    /**
     * Each failure factory pairs a fixed error code with its HTTP status, so a caller can copy
     * both into a response.
     */
    static VfsViewAuthCheck unauthorized(String message) { return new VfsViewAuthCheck(false, 41010, 401, message); }
    static VfsViewAuthCheck forbidden(String message) { return new VfsViewAuthCheck(false, 41011, 403, message); }

    public boolean isValid() { return valid;
}
    public int getErrorCode() { return errorCode;
}
    public int getHttpStatus() { return httpStatus;
}
    public String getMessage() { return message;
}
}
