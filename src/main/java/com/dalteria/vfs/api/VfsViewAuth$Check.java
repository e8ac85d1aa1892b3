package com.dalteria.vfs.api;

public final class VfsViewAuth$Check {
    private final boolean valid;
    private final int errorCode;
    private final int httpStatus;
    private final String message;

    private VfsViewAuth$Check(boolean valid, int errorCode, int httpStatus, String message) {
        this.valid = valid;
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
        this.message = message;
    }

    static VfsViewAuth$Check success() { return new VfsViewAuth$Check(true, 0, 200, null); }
    static VfsViewAuth$Check unauthorized(String message) { return new VfsViewAuth$Check(false, 41010, 401, message); }
    static VfsViewAuth$Check forbidden(String message) { return new VfsViewAuth$Check(false, 41011, 403, message); }

    public boolean isValid() { return valid;
}
    public int getErrorCode() { return errorCode;
}
    public int getHttpStatus() { return httpStatus;
}
    public String getMessage() { return message;
}
}
