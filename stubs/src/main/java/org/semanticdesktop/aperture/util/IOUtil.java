package org.semanticdesktop.aperture.util;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for Aperture's IOUtil (no Maven Central artifact): the stream helper the project calls. */
public final class IOUtil {

    private IOUtil() {
    }

    /** Reads up to maxBytes from the stream (fewer at its end) without closing it. */
    public static byte[] readBytes(InputStream stream, int maxBytes) throws IOException {
        return stream.readNBytes(maxBytes);
    }
}
