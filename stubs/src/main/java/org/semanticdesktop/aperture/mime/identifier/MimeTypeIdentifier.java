package org.semanticdesktop.aperture.mime.identifier;

import java.net.URI;

/** Stand-in for Aperture's MimeTypeIdentifier (no Maven Central artifact): tells the MIME type of a file from its first bytes and name. */
public interface MimeTypeIdentifier {

    /** The MIME type, or null when it cannot be told. */
    String identify(byte[] firstBytes, String fileName, URI uri);

    /** How many leading bytes identify() wants to see. */
    int getMinArrayLength();
}
