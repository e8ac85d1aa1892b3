/*
 * Fetches one named response header and returns its first occurrence, or null when it is absent.
 * The name is restored at class load by a position-keyed XOR over a stored string and then
 * interned.
 */
package com.dalteria.scanner.akka.business.dynamichttp;

import java.io.IOException;
import java.util.Objects;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

class HeaderLookupHandler implements HttpClientResponseHandler<org.apache.hc.core5.http.Header> {

    private static final String headerName;

    // Decodes the stored header name
    static {
        char[] chars = "".toCharArray();
        // The key at index i is 39 ^ mask with mask picked by i % 7, so the mask pattern repeats
        // every seven chars, for example at indexes 2, 9 and 16.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 91;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 100;
                    break;
                case 4:
                    mask = 63;
                    break;
                case 5:
                    mask = 121;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (39 ^ mask));
        }
        headerName = new String(chars).intern();
    }

    HeaderLookupHandler(DynamicContentIndexer indexer) {
        // A null indexer is rejected with NullPointerException.
        Objects.requireNonNull(indexer);
    }

    @Override
    public org.apache.hc.core5.http.Header handleResponse(ClassicHttpResponse response) throws HttpException, IOException {

        // Only the first match is returned, and null is returned when the header is absent.
        return response.getFirstHeader(headerName);
    }

}
