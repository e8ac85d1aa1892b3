/*
 * Looks up one fixed response header whose name is rebuilt once at class load. It returns the
 * first matching Header unchanged, or null when the response lacks it, and leaves status and body
 * to the caller.
 */
package com.dalteria.scanner.akka.business.dynamichttp;

import java.io.IOException;
import java.util.Objects;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

class HeaderFetchHandler implements HttpClientResponseHandler<org.apache.hc.core5.http.Header> {

    private static final String headerName;

    // Decodes the stored header name
    static {
        char[] chars = "".toCharArray();
        // Applying the same XOR again restores the stored text, since x ^ k ^ k == x. The key for
        // index i is 117 ^ mask, with mask chosen by i % 7.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 6;
                    break;
                case 4:
                    mask = 80;
                    break;
                case 5:
                    mask = 10;
                    break;
                default:
                    mask = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (117 ^ mask));
        }
        headerName = new String(chars).intern();
    }

    HeaderFetchHandler(DynamicContentIndexer indexer) {
        // A null indexer fails construction with NullPointerException.
        Objects.requireNonNull(indexer);
    }

    @Override
    public org.apache.hc.core5.http.Header handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
        // When the header appears more than once only the first is returned, and null comes back
        // when none match.
        return response.getFirstHeader(headerName);
    }

}
