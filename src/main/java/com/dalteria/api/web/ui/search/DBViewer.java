package com.dalteria.api.web.ui.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalteria.DalteRiaException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SearchClientFactory;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.MatchQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

@Path("/v1/db-viewer")
public class DBViewer {
    
    private static final String[] texts;

    // Decodes the encoded string table
    static {
        String[] decoded = new String[11];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\t';
        int key = 123;
        boolean lastBlock = false;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 89;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 1;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += partLength;
            if (offset < dataLength) {
                partLength = data.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            partLength = '\u0007';
            offset = -1;
            key = 105;
            lastBlock = true;
        }
        texts = decoded;
    }

    @GET
    @Path(value="/get")
    @Produces(value={"application/json"})
    @PermitAll
    public Response getDB(@QueryParam(value="uid") String uid, @QueryParam(value="col") int collectionId) throws DalteRiaException {
        CollectionManager collectionManager = CollectionManager.getInstance();
        boolean disabled = UISearchService.isDisabled();
        Collection collection = collectionManager.getCollection(collectionId);
        if (collection == null) {
            throw new DalteRiaException(texts[1]);
        }
        if ((!disabled && uid == null) || uid.isEmpty()) {
            throw new DalteRiaException(texts[4]);
        }
        return Response.status(Response.Status.OK).entity(this.buildSearchJson(collection, uid)).build();
    }

    private String buildSearchJson(Collection collection, String uid) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        MatchQueryBuilder matchQueryBuilder = QueryBuilders.matchQuery(texts[8], uid);
        boolean disabled = UISearchService.isDisabled();
        searchSourceBuilder.size(1).query(matchQueryBuilder);
        SearchResponse searchResponse = SearchClientFactory.getClient().search(searchSourceBuilder, collection.getFileName());
        JsonArray jsonArray = new JsonArray();
        SearchHit[] hits = searchResponse.getHits().getHits();
        int index = 0;
        int check = index;
        hitLoop:
        while (check < hits.length) {
            SearchHit searchHit = hits[index];
            JsonObject jsonObject = new JsonObject();
            for (Map.Entry<String, Object> entry : searchHit.getSourceAsMap().entrySet()) {
                boolean skip = entry.getKey().equals(texts[0]);
                if (disabled) {
                    check = skip ? 1 : 0;
                    continue hitLoop;
                }
                skip = skip
                        || entry.getKey().equals(texts[2])
                        || entry.getKey().equals(texts[3])
                        || entry.getKey().equals(texts[5])
                        || entry.getKey().equals(texts[10])
                        || entry.getKey().equals(texts[9])
                        || entry.getKey().equals(texts[7])
                        || DBViewer.isBlankEntry(entry);
                if (skip) continue;
                jsonObject.addProperty(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
            }
            jsonArray.add(jsonObject);
            index++;
            if (disabled) break;
            check = index;
        }
        return jsonArray.toString();
    }

    private static boolean isBlankEntry(Map.Entry<String, Object> entry) {
        boolean disabled = UISearchService.isDisabled();
        boolean matches = entry.getKey().equals(texts[6]);
        if (disabled) {
            return matches;
        }
        return matches && entry.getValue().equals("");
    }
}
