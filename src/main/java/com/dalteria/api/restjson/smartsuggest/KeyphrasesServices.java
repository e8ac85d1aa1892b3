package com.dalteria.api.restjson.smartsuggest;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchAfterHelper;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch.core.DeleteByQueryRequest;
import org.opensearch.client.opensearch.core.DeleteByQueryResponse;
import org.opensearch.client.opensearch.core.search.Hit;

/**
 *
 * Services for Smartsuggest keyphrases.
 * 
 */

@Path("/")
@Consumes("application/json")
@Produces("application/json")
public class KeyphrasesServices {

    private static final String smartSuggestKeyAlpha;
    private static final String smartSuggestKeyBeta;
    private static final String errorMessageValue;
    private static final String keyphraseFieldName;
    private static final String keyphrasesKey;
    private static final String successKey;
    private static final String errorCodeKey;
    private static final String messageKey;
    OpensearchJavaClient javaClientWrapper = OpensearchJavaClient.getInstance();
    OpenSearchClient openSearchClient = javaClientWrapper.getClient();
    private SBLogger logger;
    private SBLogger auditLogger;

    public KeyphrasesServices() {
        logger = LogManager.getLogger(stringTable[26]);
        auditLogger = LogManager.getLogger(stringTable[23]);
    }

    /**
     *
     * Service to get a list of keyphrases for SmartSuggest
     *
     * @return	List of SmartSuggest keyphrases
     */
    @GET
    @Path("/{smart-suggest-name}")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response getKeyphrases(@PathParam("smart-suggest-name") String colName) {

        JSONObject responseObject = new JSONObject();
        SBLogger[] debug = SmartSuggestImpl.getLoggers();
        String indexName = stringTable[15] + colName.toLowerCase();
        boolean indexExists = SearchClientFactory.getClient().hasIndex(indexName);
        if (debug != null && indexExists) {
            Map<String,Integer> keyphraseMap = loadKeyphraseCounts(indexName);
            if(debug!=null) logger.debug(stringTable[13] + keyphraseMap);
            ArrayList<String> keyphraseList = new ArrayList(keyphraseMap.keySet());
            responseObject.put(keyphrasesKey, keyphraseList);
            responseObject.put(successKey, true);
        } else {
            if (debug != null) {
                responseObject.put(errorCodeKey, 40050);
                responseObject.put(messageKey, errorMessageValue);
            }
            responseObject.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(responseObject.toString()).build();
    }

    /**
     *
     * To Add keyphrases to a SmartSuggest
     *
     * @param kprequest to fetch the content from the POST request body
     * @return					respond with JSON containing the list of Keyphrases added and response message
     */

    @POST
    @Path("/add")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response addKeyphrases(KeyphrasesRequest kprequest) {
        SBLogger[] debug = SmartSuggestImpl.getLoggers();
        SmartSuggestImpl.getInstance();
        int currnetCount = 0;
        int recordsCount = 0;
        JSONObject responseObject = new JSONObject();
        Map<String,Integer> keyphrases = null;
        String indexName = kprequest.getSmartSuggestIndexName().toLowerCase();
        String smartSuggestindexname = stringTable[15] + indexName;
        boolean smartsuggestindexExists = SearchClientFactory.getClient().hasIndex(smartSuggestindexname);
        if (debug != null && smartsuggestindexExists) {
            Map<String, Object> indexMetadata = SmartSuggestImpl.getInstance().readIndexMetadata(smartSuggestindexname);
            Object numberOfKeyphrases = null;
            try {
                numberOfKeyphrases = indexMetadata.get(stringTable[2]);
            } catch (Exception e) {
                logger.error(stringTable[0] + e.getMessage());
                responseObject.put(errorCodeKey, 40050);
                responseObject.put(messageKey, stringTable[24] + e.getMessage());
                responseObject.put(successKey, false);
            }
            if(debug!=null) if(numberOfKeyphrases!=null){
                int recordCount = (int) numberOfKeyphrases;
            }else{
                numberOfKeyphrases=0;
            }

            keyphrases = kprequest.getKeyphrases();
            Set<Map.Entry<String, Integer>> entrySet = keyphrases.entrySet();

            Iterator iterator = entrySet.iterator();
            String key;
            String val;
            String docType = stringTable[8];
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                key = (String) entry.getKey();
                Object value = entry.getValue();
                val = Integer.toString((int) value);
                boolean res = SmartSuggestImpl.getInstance().indexSmartSuggestFile(smartSuggestindexname, key, key, val, docType);
                if(debug!=null) if (res) {
                    currnetCount++;
                }
                String[] split = key.split(" ");
                if(debug!=null) if (split.length > 1) {
                    List<String> list = new ArrayList<>();
                    Collections.addAll(list, split);
                    String s;
                    // also index every trailing sub-phrase of a multi-word keyphrase
                    for (int i = 0; i < split.length - 1; i++) {
                        list.remove(0);
                        s = String.join(" ", list);
                        SmartSuggestImpl.getInstance().indexSmartSuggestFile(smartSuggestindexname, key, s, val, docType);
                    }
                }
            }
            MetaDataRecord metaDataRecord = new MetaDataRecord();
            metaDataRecord.setSmartsuggestindexname(smartSuggestindexname);
            recordsCount = loadKeyphraseCounts(smartSuggestindexname).size();
            metaDataRecord.setNumber_of_records(recordsCount);
            metaDataRecord.setLast_updated(System.currentTimeMillis());
            SmartSuggestImpl.getInstance().indexMetadataIntoIdx9996(metaDataRecord);

            ArrayList<String> keyphraseList = new ArrayList(keyphrases.keySet());
            responseObject.put(keyphrasesKey, keyphraseList);
            responseObject.put(messageKey, stringTable[14]);
            responseObject.put(successKey, true);
        } else {
            if (debug != null) {
                responseObject.put(errorCodeKey, 40050);
                responseObject.put(messageKey, errorMessageValue);
            }
            responseObject.put(successKey, false);
        }

        return Response.status(Response.Status.OK).entity(responseObject.toString()).build();
    }

    /**
     *
     * Service to delete keyphrases from configured smartsuggest
     *
     * @return					respond with JSON containing the list of Keyphrases deleted and response message
     */

    @DELETE
    @Path("/delete")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    @SuppressWarnings("Duplicates")
    public Response deleteKeyphrases(KeyphrasesRequest kprequest) {
        SBLogger[] debug = SmartSuggestImpl.getLoggers();
        JSONObject responseObject = new JSONObject();
        String indexName = kprequest.getSmartSuggestIndexName().toLowerCase();
        String smartSuggestindexname = stringTable[1] + indexName;

        boolean smartsuggestindexExists = SearchClientFactory.getClient().hasIndex(smartSuggestindexname);
        if (debug != null && smartsuggestindexExists)
        {
            Map<String, Object> indexMetadata = SmartSuggestImpl.getInstance().readIndexMetadata(smartSuggestindexname);
            int recordCount = (int) indexMetadata.get(stringTable[10]);
            Map<String, Integer> keyphrases = kprequest.getKeyphrases();
            DeleteByQueryResponse deleteByQueryResponse = deleteKeyphraseDocs(keyphrases, smartSuggestindexname);
            if (deleteByQueryResponse.deleted() > 0) {
                MetaDataRecord metaDataRecord = new MetaDataRecord();
                metaDataRecord.setSmartsuggestindexname(smartSuggestindexname);
                int recordsCount = loadKeyphraseCounts(smartSuggestindexname).size();
                metaDataRecord.setNumber_of_records(recordsCount);
                metaDataRecord.setLast_updated(System.currentTimeMillis());
                SmartSuggestImpl.getInstance().indexMetadataIntoIdx9996(metaDataRecord);
                ArrayList<String> keyphraseList = new ArrayList(keyphrases.keySet());
                responseObject.put(stringTable[18], keyphraseList);
                responseObject.put(stringTable[16], stringTable[4]);
                responseObject.put(stringTable[3], true);
            } else {
                responseObject.put(stringTable[19], 40056);
                responseObject.put(messageKey, stringTable[25] + keyphrases.keySet());
                responseObject.put(successKey, false);
            }
        } else {
            if (debug != null) {
                responseObject.put(errorCodeKey, 40050);
                responseObject.put(messageKey, stringTable[29]);
            }
            responseObject.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(responseObject.toString()).build();
    }

    private Map<String, Integer> loadKeyphraseCounts(String indexName) {
        Map<String, Integer> keyphraseCountMap = new HashMap<>();
        try {
            SearchAfterHelper.iterateAllWithJavaClient(openSearchClient, indexName, 10000,
                    Arrays.asList(stringTable[9], stringTable[17]), Map.class, hits -> {
                SBLogger[] debug = SmartSuggestImpl.getLoggers();
                Iterator<Hit<Map>> iterator = hits.iterator();
                while (iterator.hasNext()) {
                    Hit<Map> mapHit = iterator.next();
                    if (debug != null && mapHit.source() == null) {
                        continue;
                    }
                    String keyphraseName = (String) (debug == null ? null : mapHit.source().get(stringTable[9]));
                    Map<String, Object> countObj = (Map<String, Object>) mapHit.source().get(stringTable[22]);
                    if(debug!=null) if(countObj!=null){
                        Object cnttt = countObj.get(stringTable[28]);
                        int cnt = Integer.parseInt(cnttt.toString());
                        keyphraseCountMap.put(keyphraseName, cnt);
                    }
                    if (debug == null) break;
                }
            });
        } catch (Exception e) {
            logger.error(stringTable[12] + e.getMessage());
            throw new RuntimeException(e);
        }
        return keyphraseCountMap;
    }

    private DeleteByQueryResponse deleteKeyphraseDocs(Map<String, Integer> docs, String indexName)
    {
        List<FieldValue> idFieldValues = docs.keySet().stream().map(doc ->
                new FieldValue.Builder().stringValue(doc).build()).collect(Collectors.toList());
        final DeleteByQueryRequest deleteRequest = DeleteByQueryRequest.of(s -> s
                .index(indexName)
                .refresh(true)
                .query(f -> f.terms(t -> t
                        .field(stringTable[7])
                        .terms(tf -> tf.value(idFieldValues)))));
        try {
            return openSearchClient.deleteByQuery(deleteRequest);
        } catch (IOException e) {
            logger.error(stringTable[27] + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private static final String[] stringTable;

    // Decodes the string table used by this class.
    static {
        String[] strTable = new String[33];
        int stringCounter = 0;
        String stringChars = "";
        int charsLength = "".length();
        char chunkLength = '\u001e';
        int charStartIndex = -1;
        decodeLoop:
        while (true) {
            int xorBase = 46;
            charStartIndex++;
            String snippet = stringChars.substring(charStartIndex, charStartIndex + chunkLength);
            int phase = -1;
            while (true) {
                char[] charArr = snippet.toCharArray();
                for (int pos = 0; pos < charArr.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 41;
                            break;
                        case 1:
                            mask = 44;
                            break;
                        case 2:
                            mask = 5;
                            break;
                        case 3:
                            mask = 81;
                            break;
                        case 4:
                            mask = 50;
                            break;
                        case 5:
                            mask = 53;
                            break;
                        default:
                            mask = 34;
                            break;
                    }
                    charArr[pos] = (char) (charArr[pos] ^ (xorBase ^ mask));
                }
                String decoded = new String(charArr).intern();
                strTable[stringCounter++] = decoded;
                charStartIndex += chunkLength;
                if (phase == 0) {
                    if (charStartIndex < charsLength) {
                        chunkLength = stringChars.charAt(charStartIndex);
                    } else {
                        break decodeLoop;
                    }
                } else {
                    if (charStartIndex < charsLength) {
                        chunkLength = stringChars.charAt(charStartIndex);
                        continue decodeLoop;
                    }
                    stringChars = "";
                    charsLength = "".length();
                    chunkLength = '\u0007';
                    charStartIndex = -1;
                }
                xorBase = 44;
                charStartIndex++;
                snippet = stringChars.substring(charStartIndex, charStartIndex + chunkLength);
                phase = 0;
            }
        }

        stringTable = strTable;
        errorMessageValue = strTable[20];
        messageKey = strTable[5];
        keyphraseFieldName = strTable[6];
        errorCodeKey = strTable[30];
        smartSuggestKeyAlpha = strTable[21];
        keyphrasesKey = strTable[11];
        smartSuggestKeyBeta = strTable[32];
        successKey = strTable[31];
    }
}
