/*
 * Looks up a single fixed response header and returns the first one found, or null. The name is
 * computed once in a static block by a seven-step XOR cycle and interned, and is shared by every
 * instance.
 */
package com.dalteria.scanner.akka.business.dynamichttp;

import java.io.IOException;
import java.util.Objects;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

class HeaderValueHandler implements HttpClientResponseHandler<org.apache.hc.core5.http.Header> {

    private static final String headerName;

    // Decodes the stored header name
    static {
        char[] chars = "".toCharArray();
        // Index i uses the key 8 ^ mask with mask taken from i % 7, so index 12 uses the case 5
        // mask.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 53;
                    break;
                case 4:
                    mask = 109;
                    break;
                case 5:
                    mask = 16;
                    break;
                default:
                    mask = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (8 ^ mask));
        }
        headerName = new String(chars).intern();
    }

    HeaderValueHandler(DynamicContentIndexer indexer) {
        // Construction fails with NullPointerException if indexer is null.
        Objects.requireNonNull(indexer);
    }

    @Override
    public org.apache.hc.core5.http.Header handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
        // The caller must check for null before reading the header's value.
        return response.getFirstHeader(headerName);
    }

}
