package openize.io;

/**
 * Stand-in for the seek origins of the Openize.HEIC decoder library (package openize.io), which no
 * Maven Central artifact serves.
 */
public enum IOSeekMode {
    BEGIN, CURRENT, END
}
