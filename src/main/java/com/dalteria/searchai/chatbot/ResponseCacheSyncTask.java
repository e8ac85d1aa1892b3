package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.JsonNode;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

class ResponseCacheSyncTask implements Runnable {
    private final org.opensearch.client.RestHighLevelClient client = com.dalteria.index.SearchClientFactory.getClient().getClient();
    private final com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
    private final com.hazelcast.map.IMap<String, String> cache;
    private final com.dalteria.index.SBLogger logger;
    private static final String[] strings;

    static {
        // Decodes the packed string table: each chunk is XORed with a seed and a repeating 7-value mask
        String[] decoded = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0007';
        int offset = -1;
        outer:
        while (true) {
            int seed = 14;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u001f';
                                offset = -1;
                                break;
                        }
                        seed = 16;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 113;
                            break;
                        case 1:
                            mask = 30;
                            break;
                        case 2:
                            mask = 112;
                            break;
                        case 3:
                            mask = 111;
                            break;
                        case 4:
                            mask = 19;
                            break;
                        case 5:
                            mask = 27;
                            break;
                        default:
                            mask = 88;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    index++;
                }
            }
        }
    }

    public ResponseCacheSyncTask() {
        this.cache = com.hazelcast.core.Hazelcast.getHazelcastInstanceByName(strings[7]).getMap(strings[1]);

        // Set up the logger
        logger = com.dalteria.index.LogManager.getLogger(strings[0]);
    }

    @Override
    public void run() {
        long t = System.currentTimeMillis();
        try {
            SearchSourceBuilder source = new SearchSourceBuilder();
            source.query(QueryBuilders.rangeQuery(strings[2]).gt(ChatBotService.lastCacheSyncTime).lte(t));
            source.size(1000);
            SearchRequest req = new SearchRequest(strings[9]).source(source);
            SearchResponse response = client.search(req, RequestOptions.DEFAULT);
            SearchHit[] hits = response.getHits().getHits();
            if (hits == null) return;
            if (hits.length <= 0) return;
            // Log the number of sync records fetched
            logger.info(strings[4] + hits.length + strings[8]);
            int n = hits.length;
            int i = 0;
            while ((i < n)) {
                SearchHit hit = hits[i];
                try {
                    String id = hit.getId();
                    JsonNode node = mapper.readTree(hit.getSourceAsString());
                    JsonNode dataNode = node.get(strings[3]);
                    String jsonData = mapper.writeValueAsString(dataNode);
                    CachedResponse syncedResponse = mapper.readValue(jsonData, CachedResponse.class);
                    long docSyncTime = syncedResponse.lastUpdated;

                    if (!(cache.containsKey(id))) {
                        cache.put(id, jsonData);
                    } else {
                        String existingJson = cache.get(id);
                        CachedResponse existingResponse = mapper.readValue(existingJson, CachedResponse.class);
                        long docCacheTime = existingResponse.lastUpdated;

                        if (docSyncTime > docCacheTime) {
                            cache.put(id, jsonData);
                        }
                    }
                } catch (Exception ex) {
                    // Log the error for document processing
                    logger.error(strings[5] + hit.getId(), ex);
                }
                i++;
            }
        } catch (Exception ex) {
            // Log the overall exception
            logger.error(strings[6], ex);
        } finally {
            ChatBotService.lastCacheSyncTime = t;
        }
    }
}
