/*
 * Runs one delete-by-query pass against a single search index and logs the outcome. run gets the
 * shared client and builds a request whose query is an inline script with one parameter. It sets
 * how version conflicts are handled, runs the request synchronously and logs the deleted count.
 * The pending key, the timeout flag and the bulk failures then decide whether an error is logged.
 * Any Exception is caught and logged, so it never propagates to whoever runs the task.
 */
package com.dalteria.searchai.utils;

import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;

import java.util.HashMap;
import java.util.Map;

import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.script.Script;
import org.opensearch.script.ScriptType;

class DeleteByQueryTask implements Runnable {

    @Override
    public void run() {
        // The pending key is read before the request is sent and only selects which outcome checks
        // run below; it is not part of the query.
        String key = ChunkingConfig.getPendingKey();
        SearchAIManager.logger.info(strings[7]);
        try {
            SearchClient client = SearchClientFactory.getClient();

            // Define DeleteByQueryRequest for the specified index
            DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(strings[6]);
            Map<String, Object> params = new HashMap<>();
            // The script's single input travels in this params map, where the script reads it by
            // its key.
            params.put(strings[8], strings[10]);
            Script script = new Script(ScriptType.INLINE, strings[3], strings[5], params);
            deleteByQueryRequest.setQuery(QueryBuilders.scriptQuery(script));
            // setConflicts decides whether a version conflict aborts the whole operation or is
            // counted and skipped; which one applies depends on the table entry.
            deleteByQueryRequest.setConflicts(strings[2]);

            // Blocks until the server finishes or the call fails; a failure throws into the catch
            // block and skips all outcome logging below.
            BulkByScrollResponse response = client.getClient().deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            long countDeleted = response.getDeleted();
            SearchAIManager.logger.info(strings[1] + countDeleted);
            boolean isTimedOut = response.isTimedOut();

            // Without a pending key, report a timeout and then check the bulk failures instead
            if (key == null) {
                if (isTimedOut) {
                    SearchAIManager.logger.error(strings[11]);
                }
                // From here on the flag no longer means timed out: it is true when there were no
                // bulk failures, so the error below logs only when at least one document failed.
                isTimedOut = response.getBulkFailures().isEmpty();
            }
            if (!isTimedOut) {
                SearchAIManager.logger.error(strings[9] + response.getBulkFailures().size() + strings[0]);
            }
        } catch (Exception e) {
            SearchAIManager.logger.error(strings[4], e);
        }
    }

    /**
     * Assigned once at the end of the static initializer; run reads entries by fixed index.
     */
    private static final String[] strings;

    // Decodes the string table used by this class
    static {
        // The loop below stores one value per chunk, so the data must hold at most twelve chunks
        // or the store into decoded throws.
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; each later chunk length is read from the character just
        // before that chunk.
        char chunkLength = '\u001f';
        int pos = -1;
        outer:
        while (true) {
            int seed = 109;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    char mask;
                    // The mask cycles by position over seven cases, so character 8 uses 8 % 7 = 1
                    // and the same mask as character 1; each character is XORed with seed ^ mask.
                    switch (n % 7)
                    {
                    case 0:
                        mask = '>';
                        break;
                    case 1:
                        mask = '\023';
                        break;
                    case 2:
                        mask = 'Q';
                        break;
                    case 3:
                        mask = '\031';
                        break;
                    case 4:
                        mask = ' ';
                        break;
                    case 5:
                        mask = 'K';
                        break;
                    default:
                        mask = '\037';
                    }
                    chars[n] = (char) (chars[n] ^ (seed ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                // Stage -1 walks the first data string, each further chunk restarting the outer
                // loop with seed 109; once it runs out, the loop switches to the second data
                // string, where stage 0 keeps chunks in this inner loop.
                if (stage == 0) {
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                    } else {
                        // The table is published only after the last chunk of the second data
                        // string, so run never sees a partly filled array.
                        strings = decoded;
                        break outer;
                    }
                } else {
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0014';
                    pos = -1;
                }
                // Second-stage chunks use seed 95, and pos++ steps over the length character just
                // read before the next chunk is cut.
                seed = 95;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
