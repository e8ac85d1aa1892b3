/*
 * Wraps an OpenSearch BulkProcessor that sends batched requests asynchronously through the client
 * held by SearchClient, and logs its flushes. Its log text comes from a static string table that
 * unpack fills at class load. flush sends whatever is buffered and keeps the processor open.
 * flushAndWait closes the current processor, waiting up to a timeout, then builds a new one so
 * this object stays usable. A reference taken earlier from getBulkProcessor still points to the
 * closed processor.
 */
package com.dalteria.index;

import java.util.concurrent.TimeUnit;

import org.opensearch.action.bulk.BackoffPolicy;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.common.unit.ByteSizeUnit;
import org.opensearch.core.common.unit.ByteSizeValue;

@SuppressWarnings("unused")
public class ElasticBulkProcessor {
    /**
     * Volatile so that threads calling getBulkProcessor or flush see the processor that
     * flushAndWait puts in place.
     */
    private volatile BulkProcessor bulkProcessor;
    private final SearchClient searchClient;

    private static final int flushIntervalSeconds = 5;
    private static final int bulkSizeMb = 15;
    private static final int bulkActions = 1000;
    private static final int backoffMillis = 1000;

    /**
     * The logger name comes from the decoded table, which the static block fills before any
     * instance is built.
     */
    protected SBLogger esLogger = LogManager.getLogger(ElasticBulkProcessor.messages[7]);

    private static final String[] messages;

    // Messages are stored as two packed, encoded blocks and decoded once at class load
    static {
        // Ten slots: the first block fills from index 0 and the second continues at the count the
        // first call returns.
        String[] decoded = new String[10];
        int count = unpack("", ',', 39, decoded, 0);
        unpack("", '#', 24, decoded, count);
        messages = decoded;
    }

    public ElasticBulkProcessor(SearchClient client) {
        this.searchClient = client;
        this.bulkProcessor = createBulkProcessor(client);
    }

    private BulkProcessor createBulkProcessor(SearchClient client) {
        // Sends a batch when it reaches 1000 actions or 15 MB, or every 5 seconds, with at most
        // two requests in flight. Rejected batches are retried up to 3 times with exponential
        // backoff starting at 1 second.
        return BulkProcessor.builder(
                        (request, bulkListener) -> client.getClient().bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
                        new BulkProcessorListener(ElasticBulkProcessor.this)
                )
                .setBulkActions(bulkActions)
                .setBulkSize(new ByteSizeValue(bulkSizeMb, ByteSizeUnit.MB))
                .setFlushInterval(TimeValue.timeValueSeconds(flushIntervalSeconds))
                .setConcurrentRequests(2)
                .setBackoffPolicy(BackoffPolicy.exponentialBackoff(
                        TimeValue.timeValueMillis(backoffMillis), 3
                ))
                .build();
    }

    public BulkProcessor getBulkProcessor() {
        return bulkProcessor;
    }

    /**
     * Exceptions are logged and not rethrown, so callers get no signal that a flush failed.
     */
    public void flush() {
        try {
            esLogger.info(messages[1]);
            bulkProcessor.flush();
            esLogger.info(messages[4]);
        } catch (Exception e) {
            esLogger.error(messages[6] + e.getMessage());
        }
    }

    /**
     * Synchronized so that two callers cannot both close the processor and build replacements.
     * Returns awaitClose's result: false when the timeout passes before in-flight batches finish.
     */
    public synchronized boolean flushAndWait(int timeoutSeconds) {
        // Read before closing. A non-null override sends the warning message even when the close
        // succeeded, but the returned result is unchanged.
        String override = LogManager.getLogDirectoryOverride();
        try {
            esLogger.info(messages[5] + timeoutSeconds + messages[2]);

            boolean result = bulkProcessor.awaitClose(timeoutSeconds, TimeUnit.SECONDS);

            if (override == null && result) {
                esLogger.info(messages[8]);
            } else {
                esLogger.warn(messages[9]);
            }

            // A closed BulkProcessor accepts no more requests, so a new one is built after every
            // close.
            this.bulkProcessor = createBulkProcessor(searchClient);
            esLogger.info(messages[0]);
            return result;
        } catch (InterruptedException e) {
            esLogger.error(messages[3] + e.getMessage());
            // Restores the interrupt flag that the caught exception cleared, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();

            this.bulkProcessor = createBulkProcessor(searchClient);
            return false;
        }
    }

    // Splits a packed block into length-prefixed entries and decodes each one into the target array
    private static int unpack(String packed, int firstLength, int key, String[] target, int start) {
        // count is the next free slot in target, starting at start.
        int count = start;
        int length = firstLength;
        int pos = 0;
        while (true) {
            // Takes the current entry's length characters from pos.
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // Each character is XORed with key ^ mask, and mask repeats every 7 positions
                // within an entry. Applying the same values again gives back the input.
                switch (i % 7) {
                    case 0: mask = 72;
                        break;

                    case 1: mask = 117;
                        break;

                    case 2: mask = 37;
                        break;

                    case 3: mask = 28;
                        break;

                    case 4: mask = 51;
                        break;

                    case 5: mask = 3;
                        break;

                    default: mask = 82;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            target[count++] = new String(chars).intern();
            pos += length;
            // Stops at the end of the block and returns the next free slot, which the second call
            // uses as its start.
            if (pos >= packed.length()) {
                return count;
            }
            // Each later entry starts with one char holding its length, which is read and then
            // skipped.
            length = packed.charAt(pos);
            pos++;
        }
    }
}
