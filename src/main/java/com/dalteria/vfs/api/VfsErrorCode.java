/*
 * Integer error codes for the virtual file system API, held as constants in a class that cannot be
 * instantiated.
 */
package com.dalteria.vfs.api;

/** Numeric error codes. */
public final class VfsErrorCode {
    private VfsErrorCode() {}

    /**
     * Sits apart from the 41000 block below. That block covers path, name, size, volume,
     * directory, view token and version failures.
     */
    public static final int AUTH_INVALID             = 1110;

    public static final int INVALID_PATH             = 41000;
    public static final int PATH_NOT_FOUND           = 41001;
    public static final int WRONG_NODE_TYPE          = 41002;
    public static final int ALREADY_EXISTS           = 41003;
    public static final int FILE_TOO_LARGE           = 41004;
    public static final int INVALID_NAME             = 41005;
    public static final int VOLUME_NOT_FOUND         = 41006;
    public static final int VOLUME_EXISTS            = 41007;
    public static final int DIR_NOT_EMPTY            = 41008;
    public static final int ANALYSIS_FAILED          = 41009;
    public static final int VIEW_TOKEN_INVALID       = 41010;
    public static final int VIEW_FORBIDDEN_PATH      = 41011;
    public static final int VERSION_NOT_FOUND        = 41013;
    public static final int VERSIONING_DISABLED      = 41014;
    /**
     * The highest value in the 410xx block, kept apart from the specific codes above it as a
     * general server failure.
     */
    public static final int SERVER_ERROR             = 41099;
}
