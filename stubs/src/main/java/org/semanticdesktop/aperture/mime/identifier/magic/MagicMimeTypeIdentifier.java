package org.semanticdesktop.aperture.mime.identifier.magic;

import java.net.URI;

import org.apache.tika.Tika;
import org.semanticdesktop.aperture.mime.identifier.MimeTypeIdentifier;

/**
 * Stand-in for Aperture's MagicMimeTypeIdentifier (no Maven Central artifact):
 * magic-byte and file-name detection handed on to Apache Tika.
 */
public class MagicMimeTypeIdentifier implements MimeTypeIdentifier {
    private static final int MIN_LENGTH = 8192;
    private final Tika tika = new Tika();

    @Override
    public String identify(byte[] firstBytes, String fileName, URI uri) {
        String name = fileName != null ? fileName : uri != null ? uri.getPath() : null;
        String type = firstBytes == null ? tika.detect(name) : tika.detect(firstBytes, name);
        // Tika gives application/octet-stream when nothing matches, so that fallback becomes null
        // here.
        return type == null || type.equals("application/octet-stream") ? null : type;
    }

    @Override
    public int getMinArrayLength() {
        return MIN_LENGTH;
    }
}
