package com.dalteria.searchai.search;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;

import java.io.IOException;
import java.util.Map;

import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Backs up approved metadata documents of a collection and cleans up the backup documents.
 */
public class MetadataBackupService
{
    private static final String backupIndexName;
    private static final SBLogger logger;

    public boolean backupApprovedMetadata(Collection collection)
    {
        int flag = EmbeddingModelSingleton.getControlFlag();
        try
        {
            ensureBackupIndex();
            String metadataSourceIndex = collection.getFileName();
            logger.info(stringTable[19] + collection.getName() + stringTable[6] + metadataSourceIndex + "");
            BoolQueryBuilder approvedQuery = QueryBuilders.boolQuery().must(QueryBuilders.termQuery(stringTable[43], true));
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                    .query(approvedQuery).size(1000).fetchSource(new String[]{stringTable[34], stringTable[38], stringTable[30], stringTable[10], stringTable[23], stringTable[13], stringTable[3], stringTable[1], stringTable[37], stringTable[35]}, null);
            SearchRequest searchRequest = new SearchRequest(new String[]{metadataSourceIndex}); searchRequest.source(searchSourceBuilder);
            SearchClient searchClient = SearchClientFactory.getClient();
            SearchResponse response = searchClient.getClient().search(searchRequest, RequestOptions.DEFAULT);
            long totalHits = response.getHits().getTotalHits().value;
            int hitSign = totalHits < 0L ? -1 : totalHits == 0L ? 0 : 1;
            if (flag != 0) return (hitSign & 1) != 0;
            if (hitSign == 0) { logger.info(stringTable[29] + collection.getName()); return true; }
            BulkRequest bulkRequest = new BulkRequest(); int count = 0;
            for (SearchHit hit : response.getHits())
            {
                Map<String, Object> source = hit.getSourceAsMap(); String keyValue = (String) source.get(stringTable[15]);
                if (flag != 0) return true;
                if (keyValue == null) continue;
                XContentBuilder docBuilder = XContentFactory.jsonBuilder().startObject().field(stringTable[20], collection.getCollectionID())
                        .field(stringTable[40], collection.getName()).field(stringTable[15], keyValue).field(stringTable[24], hit.getId()).field(stringTable[8], System.currentTimeMillis())
                        .field(stringTable[36], source.get(stringTable[21])).field(stringTable[22], source.get(stringTable[16])).field(stringTable[26], source.get(stringTable[33]))
                        .field(stringTable[44], source.get(stringTable[39])).field(stringTable[25], source.get(stringTable[5]));
                if (flag == 0) { if (source.get(stringTable[32]) != null) docBuilder.field(stringTable[32], source.get(stringTable[32])); docBuilder.endObject(); }
                String documentID = collection.getCollectionID() + "" + keyValue.hashCode();
                bulkRequest.add(new IndexRequest(stringTable[28]).id(documentID).source(docBuilder)); count++;
            }
            int numberOfActions = bulkRequest.numberOfActions();
            if (flag != 0) return (numberOfActions & 1) != 0;
            if (numberOfActions <= 0) return true;
            BulkResponse bulkResponse = SearchClientFactory.getClient().getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
            if (flag == 0 && bulkResponse.hasFailures()) logger.error(stringTable[17] + bulkResponse.buildFailureMessage());
            else logger.info(stringTable[11] + count + stringTable[12] + collection.getName()); return true;
        } catch (Exception e) { logger.error(stringTable[2] + collection.getName(), e); return false; }
    }

    public boolean cleanupBackupDocuments(Collection collection)
    {
        int flag = EmbeddingModelSingleton.getControlFlag();
        try
        {
            SearchClient searchClient = SearchClientFactory.getClient();
            boolean hasIndex = searchClient.hasIndex(stringTable[0]);
            if (flag != 0) return hasIndex;
            if (!hasIndex) { logger.debug(stringTable[31] + collection.getName()); return true; }
            boolean deleted = searchClient.deleteByQuery(QueryBuilders.termQuery(stringTable[18], collection.getCollectionID()), stringTable[0]);
            if (flag == 0 && deleted) logger.info(stringTable[42] + collection.getName() + stringTable[9] + collection.getCollectionID() + ""); else logger.error(stringTable[7] + collection.getName() + stringTable[4] + collection.getCollectionID() + ""); return deleted;
        } catch (Exception e) { logger.error(stringTable[41] + collection.getName(), e); return false; }
    }

    private void ensureBackupIndex() throws IOException
    {
        SearchClient searchClient = SearchClientFactory.getClient();
        if (!searchClient.hasIndex(stringTable[0])) logger.error(stringTable[27]);
    }

    private static final String[] stringTable;
    static
    {
        String[] decodedStrings = new String[45];
        int decodedCount = 0;
        String rawString = "";
        int rawLength = "".length();
        char extractionLength = '\u0007';
        int blockIndex = -1;
        int magicBase = 81;
        boolean secondPart = false;
        while (true) {
            blockIndex++;
            char[] charData = rawString.substring(blockIndex, blockIndex + extractionLength).toCharArray();
            for (int localOffset = 0; localOffset < charData.length; localOffset++) {
                int mask;
                switch (localOffset % 7) {
                    case 0: mask = 76; break;
                    case 1: mask = 56; break;
                    case 2: mask = 36; break;
                    case 3: mask = 58; break;
                    case 4: mask = 103; break;
                    case 5: mask = 101; break;
                    default: mask = 79; break;
                }
                charData[localOffset] = (char) (charData[localOffset] ^ (magicBase ^ mask));
            }
            decodedStrings[decodedCount++] = new String(charData).intern();
            blockIndex += extractionLength;
            if (blockIndex < rawLength) {
                extractionLength = rawString.charAt(blockIndex);
                continue;
            }
            if (secondPart) break;
            // switch to the second encoded block, which uses a different key
            rawString = ""; rawLength = "".length(); extractionLength = '\b'; blockIndex = -1;
            magicBase = 14;
            secondPart = true;
        }
        stringTable = decodedStrings;
        backupIndexName = stringTable[0];
        logger = LogManager.getLogger(stringTable[14]);
    }
}
