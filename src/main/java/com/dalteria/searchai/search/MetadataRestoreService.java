/*
 * Copies stored metadata back onto the documents of a collection's index. restoreApprovedMetadata
 * waits, then fetchMetadataByCollection reads up to 1000 metadata records matching the
 * collection's ID from a separate index and keys them by URL. restoreMissingDocuments runs up to
 * three attempts, each refreshing the target index and calling bulkUpdateDocuments, which resolves
 * each URL to a document ID through findDocumentId and sends one bulk batch of partial updates.
 * URLs queued in an attempt leave the pending set, so later attempts retry only the rest. Which
 * branches run depends on flags read from EmbeddingModelSingleton on each call.
 */
package com.dalteria.searchai.search;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class MetadataRestoreService {

    private static final String serviceLabel;
    private static final SBLogger logger;

    /**
     * A run that needs all three attempts sleeps 2000 + 5000 + 5000 = 12000 ms in total: the
     * initial pause, then one retry delay before attempts 2 and 3.
     */
    private static final int maxRetries = 3;
    private static final int initialDelayMs = 2000;
    private static final int retryDelayMs = 5000;

    /**
     * Holds the log prefixes, field names and index names used below, filled once by the static
     * initializer; every index used must stay below 53.
     */
    private static final String[] strings;

    // Decodes the packed string table: each part is split into length-prefixed chunks XOR-ed with a key
    static {
        String[] decoded = new String[53];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 5;
        int pos = -1;
        int key = 108;
        boolean secondPart = false;
        while (true) {
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                // The mask combines the current part's key with a per-position value that cycles
                // every 7 characters, so the same input character decodes differently at different
                // positions.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second part reuses the same loop with its own key and a first chunk length of 7;
            // secondPart makes the loop stop after it.
            packed = "";
            packedLength = "".length();
            chunkLength = 7;
            pos = -1;
            key = 27;
            secondPart = true;
        }
        strings = decoded;
        // The label and logger are read from table entries, so they can only be set after the loop
        // has filled the table.
        serviceLabel = strings[51];
        logger = LogManager.getLogger(strings[31]);
    }

    /**
     * Restores metadata for approved_metadata set in the collection.
     *
     * @param collection The collection configuration with approved_metadata set
     * @return true if restoration was successful or no action needed, false on failure
     */
    public boolean restoreApprovedMetadata(Collection collection) {
        // The flag is read once. When it is zero, the method skips to the final log and returns
        // whether the fetch came back empty.
        int flag = EmbeddingModelSingleton.flowFlag();
        try {
            String indexId = collection.getFileName();
            logger.info(strings[45] + collection.getName() + strings[10] + indexId + "");

            // The thread pauses even when nothing needs restoring; an interrupt lands in the catch
            // and yields false.
            Thread.sleep(initialDelayMs);

            // Step 1: Fetch all metadata docs for this collection, keyed by URL
            Map<String, Map<String, Object>> metadataDocsByUrl = fetchMetadataByCollection(collection);

            // An empty map means there is nothing to copy, which counts as success; the variable
            // is reused below for the retry outcome.
            boolean allDocumentsFound = metadataDocsByUrl.isEmpty();
            if (flag != 0) {
                if (allDocumentsFound) {
                    logger.info(strings[13] + collection.getName() + strings[26]);
                    return true; // No action needed
                }

                logger.info(strings[37] + metadataDocsByUrl.size() + strings[19] + collection.getName());

                // Step 2: Retry loop for missing document handling
                allDocumentsFound = restoreMissingDocuments(collection, indexId, metadataDocsByUrl);

                if (allDocumentsFound) {
                    logger.info(strings[20] + collection.getName());
                    return allDocumentsFound;
                }
            }

            logger.info(strings[8] + collection.getName());
            return allDocumentsFound;
        } catch (Exception e) {
            // Any failure, including a search error during the fetch, is logged and reported as
            // false instead of being thrown.
            logger.error(strings[2] + collection.getName(), e);
            return false;
        }
    }

    /**
     * Reads only one page of at most 1000 hits, so records beyond that are not returned. Hits
     * without a URL are skipped, and when two hits share a URL the later one replaces the earlier.
     * When the flow flag is zero, the loop stops at the first hit and the map stays empty.
     */
    private Map<String, Map<String, Object>> fetchMetadataByCollection(Collection collection) throws Exception {
        Map<String, Map<String, Object>> result = new HashMap<>();

        BoolQueryBuilder colQuery = QueryBuilders.boolQuery()
            .must(QueryBuilders.termQuery(strings[5], collection.getCollectionID()));
        int flag = EmbeddingModelSingleton.flowFlag();

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
            .query(colQuery)
            .size(1000);
        SearchRequest searchRequest = new SearchRequest(strings[14]);
        searchRequest.source(sourceBuilder);
        // The search targets a fixed index from the table, not the collection's own index.
        SearchResponse searchResponse = SearchClientFactory.getClient().getClient().search(searchRequest, RequestOptions.DEFAULT);

        for (SearchHit hit : searchResponse.getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            String url = (String) source.get(strings[40]);
            if (flag != 0 && url != null) {
                result.put(url, source);
            }
            if (flag == 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Starts with every fetched URL pending and returns true only when all of them are queued for
     * update within maxRetries attempts. When the loop flag is non-zero, no update is tried and
     * the result is whether the map is empty, which for the only caller is always false.
     */
    private boolean restoreMissingDocuments(Collection collection, String indexId,
                                            Map<String, Map<String, Object>> metadataDocsByUrl) throws Exception {
        Set<String> missingUrls = new HashSet<>(metadataDocsByUrl.keySet());
        int flag = EmbeddingModelSingleton.loopFlag();

        if (flag != 0) {
            return missingUrls.isEmpty();
        }

        // Example: with 10 URLs, attempt 1 queues 7 and attempt 2 queues 3, so the set empties,
        // the condition stops the loop before attempt 3, and the method returns true.
        for (int attempt = 1; attempt <= maxRetries && !missingUrls.isEmpty(); attempt++) {
            if (attempt > 1) {
                logger.info(strings[3] + (attempt - 1) + strings[49] + missingUrls.size() + strings[48] + collection.getName());
                Thread.sleep(retryDelayMs);
            }

            // Refreshing first makes recently indexed documents visible to this attempt's ID
            // lookups. A refresh failure is only logged, so the attempt still runs.
            refreshIndex(indexId);
            Set<String> updatedUrls = bulkUpdateDocuments(indexId, missingUrls, metadataDocsByUrl);
            // updatedUrls holds the URLs added to the bulk batch regardless of per-item bulk
            // results, so only URLs with no resolved document ID stay pending.
            missingUrls.removeAll(updatedUrls);

            logger.info(strings[44] + attempt + strings[52] + updatedUrls.size() + strings[18] + missingUrls.size() + strings[50]);
        }

        if (!missingUrls.isEmpty()) {
            logger.info(strings[17] + missingUrls.size() + strings[23] + collection.getName());
            logger.info(strings[43] + String.join(strings[46], missingUrls));
        }
        return missingUrls.isEmpty();
    }

    /**
     * Logs and swallows every exception, so a failed refresh never stops the retry loop.
     */
    private void refreshIndex(String indexId) {
        try {
            SearchClientFactory.getClient().getClient().indices().refresh(new RefreshRequest(indexId), RequestOptions.DEFAULT);
            logger.info(strings[32] + indexId);
        } catch (Exception e) {
            logger.info(strings[35] + e.getMessage());
        }
    }

    /**
     * Queues one update for each URL whose document ID resolves, sends them in a single bulk call
     * and returns the queued URLs. Each update sets two fixed boolean fields and copies up to six
     * metadata values, each guarded by the presence of a key in the record. With a non-zero loop
     * flag, it returns an empty set right after the first lookup.
     */
    private Set<String> bulkUpdateDocuments(String indexId, Set<String> urlsToUpdate,
                                            Map<String, Map<String, Object>> metadataDocsByUrl) throws Exception {
        int flag = EmbeddingModelSingleton.loopFlag();
        BulkRequest bulkRequest = new BulkRequest();
        Set<String> updatedUrls = new HashSet<>();

        for (String url : urlsToUpdate) {
            Map<String, Object> metadata = metadataDocsByUrl.get(url);
            // Each URL costs one or two searches, so n URLs can mean up to 2n lookups before the
            // one bulk call.
            String docId = findDocumentId(indexId, url);
            if (flag != 0) {
                return updatedUrls;
            }
            if (docId == null) {
                logger.info(strings[16] + url + strings[28]);
                continue;
            }
            logger.info(strings[34] + url + strings[11] + docId);

            XContentBuilder doc = XContentFactory.jsonBuilder().startObject()
                .field(strings[30], true)
                .field(strings[25], false);

            Object field = metadata.get(strings[6]);
            if (field != null) {
                doc.field(strings[1], metadata.get(strings[1]));
            }
            field = metadata.get(strings[41]);
            if (field != null) {
                doc.field(strings[0], metadata.get(strings[15]));
            }
            field = metadata.get(strings[36]);
            if (field != null) {
                doc.field(strings[24], metadata.get(strings[33]));
            }
            field = metadata.get(strings[47]);
            if (field != null) {
                doc.field(strings[7], metadata.get(strings[39]));
            }
            field = metadata.get(strings[29]);
            if (field != null) {
                doc.field(strings[12], metadata.get(strings[9]));
            }
            if (metadata.get(strings[42]) != null) {
                doc.field(strings[21], metadata.get(strings[38]));
            }

            doc.endObject();

            // The same body serves as doc and upsert, so a document missing at write time is
            // created with just these fields instead of the update failing.
            UpdateRequest updateRequest = new UpdateRequest(indexId, docId)
                .doc(doc)
                .upsert(doc);
            bulkRequest.add(updateRequest);
            updatedUrls.add(url);
        }

        // Avoids sending a bulk request with no actions when no URL resolved to a document ID.
        if (bulkRequest.numberOfActions() > 0) {
            BulkResponse bulkResponse = SearchClientFactory.getClient().getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
            // Per-item failures are only logged and do not remove URLs from the returned set.
            if (bulkResponse.hasFailures()) {
                logger.info(strings[4] + bulkResponse.buildFailureMessage());
            }
        }

        return updatedUrls;
    }

    private String findDocumentId(String indexId, String url) {
        int flag = EmbeddingModelSingleton.flowFlag();
        try {
            // Documents are keyed by the MD5 of the normalized URL; otherwise fall back to a term lookup on the URL
            String docId = DigestUtils.md5Hex(url.toLowerCase().trim());
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(QueryBuilders.idsQuery().addIds(docId))
                .size(1);
            SearchRequest searchRequest = new SearchRequest(indexId);
            searchRequest.source(sourceBuilder);
            SearchResponse response = SearchClientFactory.getClient().getClient().search(searchRequest, RequestOptions.DEFAULT);

            // When the flow flag is zero, only the ID lookup runs. When it is non-zero, a miss
            // falls through to a term query on the URL field.
            if (flag != 0) {
                if (response.getHits().getTotalHits().value > 0) {
                    return docId;
                }

                sourceBuilder = new SearchSourceBuilder()
                    .query(QueryBuilders.termQuery(strings[22], url))
                    .size(1);
                searchRequest = new SearchRequest(indexId);
                searchRequest.source(sourceBuilder);
                response = SearchClientFactory.getClient().getClient().search(searchRequest, RequestOptions.DEFAULT);
            }

            // The last search that ran decides the result: no hits yields null, otherwise the
            // first hit's ID, which can differ from the MD5 when the term query found it.
            long totalHits = response.getHits().getTotalHits().value;
            if (totalHits <= 0) {
                return null;
            }
            return response.getHits().getAt(0).getId();
        } catch (Exception e) {
            logger.error(strings[27] + url, e);
            return null;
        }
    }

}
