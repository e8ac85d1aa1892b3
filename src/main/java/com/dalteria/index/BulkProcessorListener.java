/*
 * Logs the outcome of each batch sent through an OpenSearch BulkProcessor, using the logger held
 * by the owning ElasticBulkProcessor. A response that arrives logs its item count and, when no log
 * directory override is set, the combined per-item failure message. A request that fails as a
 * whole is logged as an error with its execution id, action count and the throwable. Message
 * fragments come from a static table that is filled once when the class loads.
 */
package com.dalteria.index;

import java.util.Objects;

import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;

class BulkProcessorListener implements BulkProcessor.Listener {
    /**
     * Owning processor, whose esLogger receives every message; the constructor rejects null, so
     * the callbacks use it without checks.
     */
    final ElasticBulkProcessor bulkProcessor;

    BulkProcessorListener(ElasticBulkProcessor bulkProcessor) {
        this.bulkProcessor = Objects.requireNonNull(bulkProcessor);
    }

    /**
     * Nothing is logged before a batch is sent; all reporting happens in the two afterBulk
     * callbacks.
     */
    public void beforeBulk(long executionId, BulkRequest request) {
    }

    public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
        // A null result means no directory override is configured, which is the only case where
        // per-item failure details are logged; the item count below is logged in both cases.
        String logPath = LogManager.getLogDirectoryOverride();
        bulkProcessor.esLogger.info(strings[0] + response.getItems().length);

        // hasFailures covers failed items inside a response that did arrive, while a request that
        // fails outright reaches the Throwable overload instead.
        if (logPath == null && response.hasFailures()) {
            bulkProcessor.esLogger.info(strings[4] + response.buildFailureMessage());
        }
    }

    public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
        // Passing failure as the last argument keeps its stack trace in the error entry as well as
        // its message text.
        bulkProcessor.esLogger.error(strings[3] + executionId + strings[2] + request.numberOfActions() + strings[1] + failure.getMessage(), failure);
    }

    /**
     * Holds five message fragments at indexes 0 to 4, assigned once at the end of the static block
     * below.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table from two encoded blocks
    static {
        String[] values = new String[5];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0012';
        int offset = -1;
        int key = 37;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 78;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 85;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            values[count++] = new String(chars).intern();
            offset += chunkLength;
            // The char after each chunk gives the next chunk's length; when a block runs out, the
            // loop switches once to the second block with its own key and stops after that block.
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '&';
            offset = -1;
            key = 104;
            lastBlock = true;
        }
        strings = values;
    }
}
