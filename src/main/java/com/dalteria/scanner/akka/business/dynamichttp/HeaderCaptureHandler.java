/*
 * Reads one fixed response header and the status code in a single pass. The header name is rebuilt
 * once when the class loads. handleResponse copies the first matching header's value into the
 * caller's array and returns the status code, so one request yields both results.
 */
package com.dalteria.scanner.akka.business.dynamichttp;

import java.io.IOException;
import java.util.Objects;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

// HEADER CAPTURE HANDLER

class HeaderCaptureHandler implements HttpClientResponseHandler<Integer> {

    /**
     * Caller-owned output slot where only index 0 is written, so it needs length at least 1
     * whenever the header is present.
     */
    final String[] values;

    private static final String headerName;

    // Decodes the stored header name
    static {
        char[] chars = "".toCharArray();
        // Each char is XORed with 119 ^ mask, where mask cycles through seven values by index mod
        // 7; index 9, for example, uses the case 2 mask.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 66;
                    break;
                case 4:
                    mask = 36;
                    break;
                case 5:
                    mask = 31;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (119 ^ mask));
        }
        headerName = new String(chars).intern();
    }

    HeaderCaptureHandler(DynamicContentIndexer indexer, String[] values) {
        this.values = values;
        Objects.requireNonNull(indexer);
    }

    @Override
    public Integer handleResponse(ClassicHttpResponse o  ) throws HttpException, IOException {
       
        Header headerFromWebsite = o.getFirstHeader(headerName);
        if(headerFromWebsite!=null) {
            // When the header is absent, values[0] keeps whatever the caller stored, so a preset
            // value tells the two cases apart.
            values[0]=headerFromWebsite.getValue();

        }

            // The status is returned whether or not the header was found.
            return o.getCode();

    }

}
