package openize.io;

/**
 * Stand-in for the stream interface of the Openize.HEIC decoder library (package openize.io), which no
 * Maven Central artifact serves: the members the application's byte-array stream implements.
 */
public interface IOStream extends AutoCloseable {

    int read(byte[] buffer);

    int read(byte[] buffer, int offset, int count);

    void write(byte[] buffer);

    void write(byte[] buffer, int offset, int count);

    long setPosition(long position);

    long getPosition();

    void seek(long offset, IOSeekMode seekMode);

    long getLength();

    void setLength(long length);

    @Override
    void close();
}
