/*
 * Serves the REST endpoints under v1/smartsuggest for listing, creating, filling, clearing and
 * deleting suggestion indices, and hands paths under /keyphrases to a sub-resource. Each handler
 * builds an index name by joining a prefix taken from STRINGS with the lowercased name from the
 * path or request body. It then passes the storage work to the SmartSuggestImpl singleton,
 * ElasticRestClient or an OpenSearch client. Most handlers fill a CommonResponse, log an activity
 * or error entry through RestUIUtils, and use the status code stored in that response as the HTTP
 * status. All messages and map keys are read from STRINGS, which the static initializer fills when
 * the class loads, before any handler can run.
 */
package com.dalteria.api.restjson.smartsuggest;

import com.google.gson.Gson;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.rag.OpensearchJavaClient;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;
import org.opensearch.OpenSearchException;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.CountRequest;
import org.opensearch.client.opensearch.core.CountResponse;
import org.opensearch.index.query.QueryBuilders;

/**
 * Class-level path that each method path is resolved under, so /list is served at
 * v1/smartsuggest/list.
 */
@Path("v1/smartsuggest")
public class SmartSuggestService {

    /**
     * Text table read by position. Indices follow the order in which chunks are decoded, so
     * inserting or reordering a chunk shifts every STRINGS[n] lookup in this class.
     */
    private static final String[] STRINGS;

    // Message and key strings, decoded once at class load.
    static {
        // Holds 64 entries and the highest index read below is 63, so both passes together must
        // yield no more than 64 chunks or count++ runs past the array.
        String[] decoded = new String[64];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Length of the first chunk, used as the numeric value of the char. Each later length is
        // read from the character that follows the previous chunk.
        char chunkLength = '%';
        // Starts at -1 because the loop increments before each substring. The first chunk
        // therefore starts at offset 0, and each later chunk starts one past its length character.
        int index = -1;
        // Key for the first pass; the second pass switches to 21.
        int key = 2;
        boolean secondPart = false;
        while (true) {
            index++;
            // Traced: with index 0 and length L, chars is encoded[0..L). Then index becomes L,
            // encoded[L] gives the next length, and the next increment moves to L+1, past that
            // length character.
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask repeats every 7 positions within a chunk, so positions 0 and 7 get the
                // same mask. The count restarts with each chunk.
                switch (j % 7) {
                    case 0:
                        mask = 24;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 71;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                // XOR with key^mask undoes itself, so the same key and mask both encode and
                // decode. For key 2 at position 0 the combined value is 2^24 = 26.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Stores the pooled canonical instance and advances the shared slot counter, which
            // keeps counting across both passes.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk. While data remains, the character at the new offset is the
            // next chunk's length; otherwise the current pass is finished.
            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            // The second pass ends the loop. After the first pass, control falls through to load
            // the second input.
            if (secondPart) {
                break;
            }
            // Resets for the second input: new length character, index back to -1 and key 21. Its
            // strings continue at the current count, after the first pass's entries.
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '"';
            index = -1;
            key = 21;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    /**
     * Lists suggestion indices with an optional name filter and in-memory paging, then adds each
     * listed index's status and stored metadata.
     */
    @GET
    @Path("/list")
    @Consumes(value = MediaType.APPLICATION_JSON)
    @Produces(value = MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response listSmartSuggests(
            @Context HttpRequest req,
            @QueryParam("page") @DefaultValue("1") int page,
            @QueryParam("pagesize") @DefaultValue("10") int pageSize,
            @QueryParam("filter") String filter
    ) throws DalteRiaException {
        try {
            List<String> indices = SmartSuggestImpl.getInstance().filterSmartSuggestIndices();

            // Case-insensitive substring match. A null or empty filter keeps every index.
            if (filter != null && !filter.isEmpty()) {
                indices = indices.stream()
                        .filter(index -> index.toLowerCase().contains(filter.toLowerCase()))
                        .collect(Collectors.toList());
            }

            int totalItems = indices.size();
            // Worked: 23 items with a page size of 10 gives ceil(2.3) = 3 pages.
            int totalPages = (int) Math.ceil((double) totalItems / pageSize);

            // Both bounds are clamped to the list. For 23 items and size 10, page 3 gives start 20
            // and end 23. Page 5 gives start 23 and end 23, an empty page. Page 0 gives start 0
            // and end 0, also empty.
            int start = Math.max(0, Math.min((page - 1) * pageSize, totalItems));
            int end = Math.max(start, Math.min(page * pageSize, totalItems));
            // subList is a view backed by indices and is only read here.
            List<String> paginatedIndices = indices.subList(start, end);

            List<PaginatedResponse.IndexData> data = new ArrayList<>();

            for (String index : paginatedIndices) {
                PaginatedResponse.IndexData indexData = new PaginatedResponse.IndexData();
                indexData.setIndex(index);

                // The status lookup uses the bare index name as listed, while the metadata lookup
                // below prepends the STRINGS[48] prefix.
                String IndexingStatus = SmartSuggestImpl.getInstance().getIndexingStatus(index).toString();
                indexData.setStatus(IndexingStatus);


                Map<String, Object> indexInfo = SmartSuggestImpl.getInstance().getIndexInfo(STRINGS[48] + index);

                // With no metadata, the entry keeps only its name and status.
                if (indexInfo != null) {
                    // Requires the record count to be an Integer and the timestamp to be a numeric
                    // String. Other types or text throw runtime exceptions, which the
                    // DalteRiaException catch below does not handle.
                    indexData.setNumberOfRecords((Integer) indexInfo.get(STRINGS[24]));
                    Long lastModifiedTimestamp = Long.parseLong((String) indexInfo.get(STRINGS[18]));
                    indexData.setLastModified(lastModifiedTimestamp);

                    Object collectionIdsO = indexInfo.get(STRINGS[45]);
                    List<String> collection_ids;
                    // An absent id entry yields an empty list rather than null.
                    if (collectionIdsO == null) {
                        collection_ids = new ArrayList<>();
                    } else {
                            String collection_idString = (String) indexInfo.get(STRINGS[3]);
                            Gson gson = new Gson();
                            // The stored value is JSON text. Gson parses it into a raw List whose
                            // elements take their types from the JSON.
                            collection_ids = gson.fromJson(collection_idString, List.class);
                    }
                    indexData.setCollection_ids(collection_ids);
                }
                data.add(indexData);
            }

            PaginatedResponse response = new PaginatedResponse();
            response.setData(data);
            response.setTotalItems(totalItems);
            response.setTotalPages(totalPages);
            response.setCurrentPage(page);

            return Response.status(Response.Status.OK).entity(response).build();

        } catch (DalteRiaException ex) {
            ex.printStackTrace();
            // Only DalteRiaException is turned into a 400 response, here carrying a plain-text
            // message with the exception text appended.
            return Response.status(Response.Status.BAD_REQUEST).entity(STRINGS[60] + ex.getMessage()).build();
        }
    }

    /**
     * Endpoint to create a smart suggest index.
     *
     * @param smartSuggestName The name of the smart suggest index.
     * @return Response indicating the result of the operation.
     * @throws com.dalteria.DalteRiaException
     */
    @POST
    @Path("/create-index/{smart-suggest-name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response createSmartSuggestIndex(@PathParam("smart-suggest-name") String smartSuggestName, @Context HttpRequest req) throws DalteRiaException {
        CommonResponse response = new CommonResponse();
        // The index name is the STRINGS[6] prefix joined with the lowercased path name.
        String indexName = STRINGS[6] + smartSuggestName.toLowerCase();
        try {
            // A false result from SmartSuggestImpl is reported as 400 without any exception being
            // thrown.
            boolean isCreated = SmartSuggestImpl.getInstance().createSmartSuggestIndex(indexName);
            if (isCreated) {
                response.setSuccess(true);
                response.setStatusCode(200);
                response.setMessage(STRINGS[8]);
                RestUIUtils.logactivity(req, STRINGS[23], smartSuggestName, STRINGS[39]);

            } else {
                response.setSuccess(false);
                response.setStatusCode(400);
                response.setMessage(STRINGS[62]);
                RestUIUtils.logactivityError(req, STRINGS[46], smartSuggestName, STRINGS[53], STRINGS[50]);

            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setSuccess(false);
            response.setStatusCode(400);
            response.setMessage(STRINGS[56] + e.getMessage());
            RestUIUtils.logactivityError(req, STRINGS[46], smartSuggestName, STRINGS[47], STRINGS[31]);


        }
        // fromStatusCode maps the stored int back to a status; this method only ever stores 200 or
        // 400.
        return Response.status(Response.Status.fromStatusCode(response.getStatusCode())).entity(response).build();
    }

    /**
     * Reads a multipart upload and passes the first file part under field STRINGS[29] to
     * SmartSuggestImpl for indexing.
     */
    @POST
    @Path("/index-smartsuggest-doc/{smart-suggest-name}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response indexSmartSuggestDocument(MultipartFormDataInput input, @PathParam("smart-suggest-name") String smartSuggestName, @Context HttpRequest req) throws DalteRiaException {
        CommonResponse response = new CommonResponse();

        // Lowercased so the index name matches the lowercased names the other handlers build.
        smartSuggestName = smartSuggestName.toLowerCase();
        String indexName = STRINGS[48] + smartSuggestName;

        try {
            Map<String, List<InputPart>> formData = input.getFormDataMap();
            // If that field is absent, get returns null and the next line throws. The generic
            // catch below turns this into a 400.
            List<InputPart> inputParts = formData.get(STRINGS[29]);
            InputPart filePart = inputParts.get(0);
            // The null argument passes no generic type, so the part body is read as a plain
            // InputStream.
            InputStream fileInputStream = filePart.getBody(InputStream.class, null);

            boolean isIndexed = SmartSuggestImpl.getInstance().processSmartSuggestFile(indexName, fileInputStream);

            if (isIndexed) {
                response.setSuccess(true);
                response.setStatusCode(200);
                response.setMessage(STRINGS[15]);
                RestUIUtils.logactivity(req, STRINGS[42], indexName, STRINGS[36]);
            } else {
                response.setSuccess(false);
                response.setStatusCode(400);
                response.setMessage(STRINGS[19]);
                RestUIUtils.logactivityError(req, STRINGS[7], indexName, STRINGS[57], STRINGS[31]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setSuccess(false);
            response.setStatusCode(400);
            response.setMessage(STRINGS[49] + e.getMessage());
            RestUIUtils.logactivityError(req, STRINGS[1], indexName, STRINGS[32], STRINGS[31]);
        }

        return Response.status(Response.Status.fromStatusCode(response.getStatusCode())).entity(response).build();
    }

    /**
     * Accepts at most three collection ids. Each id must be non-empty, resolve to a collection and
     * have an existing index. At least one of those indices must hold documents before
     * SmartSuggestImpl builds the suggestion index.
     */
    @POST
    @Path("/index-smartsuggest-collection")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response indexSmartSuggestCollection(@Valid SmartSuggestRequest smartSuggestRequest, @Context HttpRequest req) throws DalteRiaException {

        CommonResponse response = new CommonResponse();

        String smartSuggestName = smartSuggestRequest.getSmartsuggest_name().toLowerCase();
        String indexName = STRINGS[48] + smartSuggestName;

        JSONObject errorResponse;
        Collection collection;

        int len=smartSuggestRequest.getCollections_ids().size();
        // Prints the number of ids received to standard output.
        System.out.println(STRINGS[54]+len);

        // More than three ids, for example four, are rejected before any collection is looked up.
        if(smartSuggestRequest.getCollections_ids().size()>3){
            response.setSuccess(false);
            response.setStatusCode(400);
            response.setMessage(STRINGS[37]);
            RestUIUtils.logactivityError(req, STRINGS[63], indexName, STRINGS[57], STRINGS[31]);
        }
        else {
            // Early rejections below return this JSON object directly. They skip CommonResponse
            // and the activity log.
            errorResponse = new JSONObject();
            CollectionManager collManager = CollectionManager.getInstance();
            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();

            // Stays true while none of the collections holds any documents.
            boolean haveRecords = true;
            // Each id is checked in order, and the first failing id ends the request.
            for (String id : smartSuggestRequest.getCollections_ids()) {
                if (id == null || id.isEmpty()) {
                    errorResponse.put(STRINGS[38], STRINGS[61]);
                    errorResponse.put(STRINGS[17], STRINGS[31]);
                    return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse.toString()).build();
                }

                // A non-numeric id throws NumberFormatException out of this method, since nothing
                // around this loop catches it.
                collection = collManager.getCollection(Integer.parseInt(id));
                if (collection == null) {
                    errorResponse.put(STRINGS[59], STRINGS[22] + id);
                    errorResponse.put(STRINGS[20], STRINGS[31]);
                    return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse.toString()).build();
                } else {
                    String fileName = collection.getFileName();


                    // The collection's file name is the index name checked and counted.
                    boolean isCollectionIndexed = ElasticRestClient.getInstance().hasIndex(fileName);
                    if (!isCollectionIndexed) {
                        errorResponse.put(STRINGS[59], STRINGS[27] + id);
                        errorResponse.put(STRINGS[20], STRINGS[31]);
                        return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse.toString()).build();
                    }

                    long datasize;
                    // Counts every document in the collection's index.
                    CountRequest countRequest = CountRequest.of(builder -> builder.index(fileName));
                    try {
                        CountResponse countResponse = client.count(countRequest);
                        datasize = countResponse.count();
                    } catch (IOException e) {
                        // An I/O failure is rethrown unchecked and leaves the method.
                        throw new RuntimeException(e);
                    }

                    // One non-empty collection is enough. With ids A holding 0 documents and B
                    // holding 5, the flag ends false and indexing goes ahead.
                    if (datasize > 0) {
                            haveRecords = false;

                    }
                }
            }
            // Every listed collection had zero documents, so nothing is indexed.
            if (haveRecords) {
                errorResponse.put(STRINGS[59], STRINGS[11]);
                errorResponse.put(STRINGS[20], STRINGS[31]);
                return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse.toString()).build();

            } else {
                try {
                    // The whole request, including its collection ids, is passed on along with the
                    // prefixed index name.
                    boolean isIndexed = SmartSuggestImpl.getInstance().processSmartSuggestCollection(indexName, smartSuggestRequest);
                    if (isIndexed) {
                        response.setSuccess(true);
                        response.setStatusCode(200);
                        response.setMessage(STRINGS[33]);
                        RestUIUtils.logactivity(req, STRINGS[9], indexName, STRINGS[36]);
                    } else {
                        response.setSuccess(false);
                        response.setStatusCode(400);
                        response.setMessage(STRINGS[14]);
                        RestUIUtils.logactivityError(req, STRINGS[58], indexName, STRINGS[57], STRINGS[31]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response.setSuccess(false);
                    response.setStatusCode(400);
                    response.setMessage(STRINGS[44] + e.getMessage());
                    RestUIUtils.logactivityError(req, STRINGS[25], indexName, STRINGS[41], STRINGS[31]);
                }
            }
        }
        return Response.status(Response.Status.fromStatusCode(response.getStatusCode())).entity(response).build();
    }

    /**
     * Sub-resource locator without an HTTP method. Each request to /keyphrases gets a new
     * KeyphrasesServices instance that handles it.
     */
    @Path("/keyphrases")
    public KeyphrasesServices getKeyphrases(){
        return new KeyphrasesServices();
    }

    @DELETE
    @Path("/delete-index/{smart-suggest-name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response deleteIndex(@PathParam("smart-suggest-name") String smartSuggestName, @Context HttpRequest req) {

        // Deletes the index first, and only if that succeeds removes the matching records through
        // deleteRecordsFromIdx9996. If that second step fails, the index is already gone but the
        // response is still 400.
        CommonResponse response = new CommonResponse();
        String indexName = STRINGS[48] + smartSuggestName.toLowerCase();
        // Not wrapped in try, so an exception here leaves the method instead of becoming a
        // CommonResponse.
        boolean deleteStatus = ElasticRestClient.getInstance().deleteIndex(indexName);
        if (deleteStatus) {
            boolean deleteStatusQALogs = SmartSuggestImpl.getInstance().deleteRecordsFromIdx9996(indexName);
            if (deleteStatusQALogs) {
                response.setSuccess(true);
                response.setStatusCode(200);
                response.setMessage(STRINGS[4] + smartSuggestName + STRINGS[30]);
                RestUIUtils.logactivity(req, STRINGS[40], smartSuggestName, STRINGS[36]);

            } else {
                response.setSuccess(false);
                response.setStatusCode(400);
                response.setMessage(STRINGS[10] + smartSuggestName + STRINGS[5]);
                RestUIUtils.logactivityError(req, STRINGS[4]+smartSuggestName+STRINGS[21], smartSuggestName, STRINGS[57], STRINGS[31]);


            }
        } else {
            response.setSuccess(false);
            response.setStatusCode(400);
            response.setMessage(STRINGS[0] + smartSuggestName + STRINGS[13]);
            RestUIUtils.logactivityError(req, STRINGS[51], smartSuggestName, STRINGS[57], STRINGS[31]);

        }
        return Response.status(Response.Status.fromStatusCode(response.getStatusCode())).entity(response).build();
    }

    @DELETE
    @Path("/clear-index/{smart-suggest-name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response clearIndex(@PathParam("smart-suggest-name") String smartSuggestName, @Context HttpRequest req) {
        // Removes every document with a match-all delete-by-query but keeps the index itself, then
        // runs the same deleteRecordsFromIdx9996 step as deleteIndex.
        CommonResponse response = new CommonResponse();

        String indexName = STRINGS[48] + smartSuggestName.toLowerCase();
        try {
            boolean deleteStatus = ElasticRestClient.getInstance().deleteByQuery(QueryBuilders.matchAllQuery(), indexName);
            if (deleteStatus) {
                boolean deleteQALogs = SmartSuggestImpl.getInstance().deleteRecordsFromIdx9996(indexName);
                if (deleteQALogs) {
                    response.setSuccess(true);
                    response.setStatusCode(200);
                    response.setMessage(STRINGS[4] + smartSuggestName + STRINGS[35]);
                    RestUIUtils.logactivity(req, STRINGS[43], smartSuggestName, STRINGS[36]);

                } else {
                    response.setSuccess(false);
                    response.setStatusCode(400);
                    response.setMessage(STRINGS[4] + smartSuggestName + STRINGS[55]);
                    RestUIUtils.logactivityError(req, STRINGS[4]+smartSuggestName+STRINGS[34], smartSuggestName, STRINGS[57], STRINGS[31]);

                }
            } else {
                response.setSuccess(false);
                response.setStatusCode(400);
                // Reached when delete-by-query reports failure, so the deleteRecordsFromIdx9996
                // step is skipped.
                response.setMessage(STRINGS[26] + smartSuggestName);
                RestUIUtils.logactivityError(req, STRINGS[12], smartSuggestName, STRINGS[57], STRINGS[31]);

            }
        } catch (OpenSearchException e) {
            // Only OpenSearchException is caught here; other runtime exceptions propagate.
            e.printStackTrace();
            response.setSuccess(false);
            response.setStatusCode(400);
            response.setMessage(STRINGS[16] + smartSuggestName + STRINGS[52] + e.getMessage());
            RestUIUtils.logactivityError(req, STRINGS[2], indexName, STRINGS[28] + smartSuggestName + " ", STRINGS[31]);

        }
        return Response.status(Response.Status.fromStatusCode(response.getStatusCode())).entity(response).build();
    }
}
