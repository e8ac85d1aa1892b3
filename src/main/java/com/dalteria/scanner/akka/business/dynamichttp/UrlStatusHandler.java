/*
 * Checks a fetched page's status and, for a redirect that carries no redirect header, removes that
 * URL's document from the search index. Strings are decoded into lookupStrings at class load.
 * handleResponse hashes the URL into a document id, asks the search client whether that id exists,
 * then deletes it or logs that it was missing, and returns the raw status code every time.
 */
package com.dalteria.scanner.akka.business.dynamichttp;

import com.dalteria.index.SearchClientFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

// CHECK URL IS REDIRECTED REMOVE FROM INDEX
class UrlStatusHandler implements HttpClientResponseHandler<Integer> {

    /**
     * Requested URL; its MD5 hex is the document id used for the lookup and the delete.
     */
    final String url;

    /**
     * Supplies the enabled switch, the target index and the logger.
     */
    final DynamicContentIndexer indexer;

    /**
     * Entries 0 and 1 frame the deletion log line, entry 2 is the header name, and entries 3 and 4
     * frame the not-found log line.
     */
    private static final String[] lookupStrings;

    // Decodes the stored strings: two packed parts of length-prefixed chunks, each part with its own key
    static {
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int key = 43;
        int chunkLength = 3;
        // pos starts at -1 because each pass first steps over a length char. The first chunk has
        // no prefix, so it starts at 0, its length char sits at 3 and the next chunk begins at 4.
        int pos = -1;
        boolean lastPart = false;
        while (true) {
            pos++;
            decoded[count++] = decode(packed.substring(pos, pos + chunkLength), key);
            if ((pos += chunkLength) < packed.length()) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // The second part restarts with key 93 and a 3-char first chunk, and lastPart ends the
            // loop after it.
            packed = "";
            key = 93;
            chunkLength = 3;
            pos = -1;
            lastPart = true;
        }
        lookupStrings = decoded;
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 24;
                    break;
                case 4:
                    mask = 4;
                    break;
                case 5:
                    mask = 40;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    UrlStatusHandler(DynamicContentIndexer indexer, String url) {
        this.url = url;
        this.indexer = Objects.requireNonNull(indexer);
    }

    @Override
    public Integer handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
        org.apache.hc.core5.http.Header redirect;
        int status = response.getCode();

            // Only 301, 302, 303 and 307 are acted on; every other code goes straight to the
            // return.
            switch (status) {
                case HttpURLConnection.HTTP_SEE_OTHER:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case 307:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    if (indexer.enabled) {
                        redirect = response.getFirstHeader(lookupStrings[2]);
                        if (redirect != null) {
                            redirect.getValue();
                        }
                        else {

                            String id = DigestUtils.md5Hex(url);
                            // The delete runs only when the id is found under this index's file
                            // name; otherwise the not-found message is logged instead.
                            if (SearchClientFactory.getClient()
                                    .isURLExist(id, indexer.index.getFileName())) {
                                indexer.index.deleteDocumentByUID(id);
                                indexer.log.error(indexer.index.getName() + lookupStrings[0] + url + lookupStrings[1] + status);
                            }
                            else {
                                indexer.log.error(indexer.index.getName() + lookupStrings[3] + url + lookupStrings[4] + status);
                            }
                        }
                    }
            }
        return status;
    }

}
