/*
 * Rebuilds a URL string in ASCII-only, percent-encoded form by parsing it with URL and passing its
 * parts to the multi-argument URI constructor. A static int array, created by the static
 * initializer if absent, is read by encode, and when it is null encode also resets SBLogger's
 * shared strings.
 */
package com.dalteria.scanner.akka;

import com.dalteria.index.SBLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class URLUtilities {
    private static int[] flags;

    static {
        if (getFlags() == null) {
            setFlags(new int[3]);
        }
    }

    private URLUtilities() {

    }

    public static String encode(String url) throws MalformedURLException, URISyntaxException {
        URL u = new URL(url);
        int[] current = getFlags();
        // Passing the parts separately lets URI quote illegal characters in each one, e.g. path
        // "/a b" becomes "/a%20b"; toASCIIString then also escapes any non-ASCII characters.
        URI uri = new URI(u.getProtocol(), u.getUserInfo(),
                u.getHost(), u.getPort(), u.getPath(), u.getQuery(),
                u.getRef());

        String encoded = uri.toASCIIString();
        if (current == null) {
            SBLogger.setStrings(new String[1]);
        }
        return encoded;
    }

    public static void setFlags(int[] flags) {
        URLUtilities.flags = flags;
    }

    public static int[] getFlags() {
        return flags;
    }
}
