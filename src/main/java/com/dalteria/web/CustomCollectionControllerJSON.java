/*
 * Exposes JAX-RS JSON endpoints under v2/api/ for collections, documents, metadata and AEM pages.
 * Those endpoints check readiness and the SB-PKEY header before delegating to static
 * CustomCollectionService methods. Smart FAQ endpoints call the SmartFAQServiceImpl singleton.
 * Every message, map key, log text and service argument comes from the static strings table, which
 * the static initializer fills once at class load, so authErrorMessage, failureLabel and the
 * instance logger depend on it having run first. Most Smart FAQ handlers catch exceptions, report
 * failure inside a CommonResponse body while still returning HTTP 200, and log activity through
 * RestUIUtils.
 */
package com.dalteria.web;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.APIUtils;
import com.dalteria.api.restjson.CustomCollectionService;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.search.RestXSSFilter;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.smartfaq.SmartFAQServiceImpl;
import com.dalteria.smartfaq.dto.SmartFAQActionDTO;
import com.dalteria.smartfaq.dto.SmartFAQImpressionDTO;
import com.dalteria.smartfaq.dto.SmartFAQListDto;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.spi.HttpRequest;

/**
 * JSON API for custom collections, their documents, AEM pages and Smart FAQs.
 */
@Path("v2/api/")
public class CustomCollectionControllerJSON extends BaseWinkAPIController {

    /**
     * Text table read at fixed indices throughout the class; filled only by the static
     * initializer, which sizes it to 46 entries.
     */
    private static final String strings[];
    /**
     * Alias of strings[2], the rejection message the guarded collection handlers use; only
     * importSmartFAQ reads it, for its 401 response.
     */
    private static final String authErrorMessage;

    /**
     * Alias of strings[38], passed as the last argument to each RestUIUtils.logactivityFRError
     * call made inside a catch block.
     */
    private static final String failureLabel;

    /**
     * Field initializers run after the static block, so strings is already populated when this
     * logger name is read.
     */
    private SBLogger logger = LogManager.getLogger(strings[34]);


    /**
     * Creates Custom Collection
     *
     * @param token             SB-PKEY header
     * @param addcollectionJSON collection JSON
     * @return response
     */
    @POST
    @Path("coladd")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addCollection(@HeaderParam("SB-PKEY") String token, String addcollectionJSON) {
        // Both checks run before branching, so checkPKHeader is called even when the instance is
        // not ready. A rejected call gets a CommonResponse with code 1110 and message strings[2],
        // and its HTTP status is chosen first from the ready flag, then from authorization.
        boolean ready = isReady();
        boolean authorized = checkPKHeader(token);
        if (ready && authorized) {
            // strings[41] is the second argument on every CustomCollectionService call in this
            // class except addAEMPage, which receives strings[35].
            return CustomCollectionService.addCollection(addcollectionJSON, strings[41]);
        } else
            return Response.status(ready ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Deletes Collection
     *
     * @param token         SB-PKEY header
     * @param deleteColJSON collection JSON
     * @return response
     */

    @POST
    @Path("coldelete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCollection(@HeaderParam("SB-PKEY") String token, String deleteColJSON) {
        // Same guard and rejection body as addCollection; only the delegated service method
        // differs.
        boolean ready = isReady();
        boolean authorized = checkPKHeader(token);
        if (ready && authorized) {
            return CustomCollectionService.deleteCollection(deleteColJSON, strings[41]);
        } else
            return Response.status(ready ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }
    /**
     * Update synonyms for a collection
     *
     * @param token SB-PKEY header
     * @param json  JSON with collection ID and synonyms
     * @return response
     */
    @POST
    @Path("/update-synonyms")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSynonyms(@HeaderParam("SB-PKEY") String token, String json) {
        boolean ready = isReady();
        boolean authorized = checkPKHeader(token);
        // There is no else branch here: the return below is reached only when the guard fails.
        if (ready && authorized) {
            return CustomCollectionService.updateSynonyms(json, strings[41]);
        }
        return Response.status(ready ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Indexes a JSON Document
     *
     * @param token        SB-PKEY header
     * @param documentJSON document JSON
     * @return response
     */
    @POST
    @Path("docadd")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addDocument(@HeaderParam("SB-PKEY") String token, String documentJSON) {
        // This group of handlers reads isNotReady and negates it instead of calling isReady, so
        // readiness here is defined by that method; the rejection body follows the addCollection
        // pattern.
        boolean notReady = isNotReady();
        boolean authorized = checkPKHeader(token);
        if (!notReady && authorized) {
            return CustomCollectionService.addDocument(documentJSON, strings[41]);
        } else
            return Response.status(!notReady ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Deletes a Document
     *
     * @param token          SB-PKEY header
     * @param deleteDocument document JSON
     * @return response
     */
    @POST
    @Path("docdelete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteDocument(@HeaderParam("SB-PKEY") String token, String deleteDocument) {
        boolean notReady = isNotReady();
        boolean authorized = checkPKHeader(token);
        if (!notReady && authorized) {
            return CustomCollectionService.deleteDocument(deleteDocument, strings[41]);
        } else
            return Response.status(!notReady ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Clears a Collection
     *
     * @param token           SB-PKEY header
     * @param clearCollection collection JSON
     * @return response
     */
    @POST
    @Path("clear")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearCollection(@HeaderParam("SB-PKEY") String token, String clearCollection) {
        boolean notReady = isNotReady();
        boolean authorized = checkPKHeader(token);
        if (!notReady && authorized) {
            return CustomCollectionService.clearCollection(clearCollection, strings[41]);
        } else
            return Response.status(!notReady ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Returns the status for the given request JSON
     *
     * @param token        SB-PKEY header
     * @param collectionId request JSON
     * @return response
     */
    @POST
    @Path("status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus(@HeaderParam("SB-PKEY") String token, String collectionId) {
        boolean ready = isReady();
        boolean authorized = checkPKHeader(token);
        if (ready && authorized) {
            return CustomCollectionService.getStatus(collectionId, strings[41]);
        } else
            return Response.status(ready ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Adds the item described by the given JSON, which is XSS-filtered first
     *
     * @param token    SB-PKEY header
     * @param JsonData request JSON
     * @return response
     */
    @POST
    @Path("add")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response add(@HeaderParam("SB-PKEY") String token, String JsonData) {
        boolean notReady = isNotReady();
        boolean authorized = checkPKHeader(token);
        if (!notReady && authorized) {
            // The raw body passes through RestXSSFilter.cleanString before the service sees it; no
            // other handler in this class filters its JSON this way.
            return CustomCollectionService.add(RestXSSFilter.cleanString(JsonData), strings[41]);
        } else
            return Response.status(!notReady ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Updates metadata
     *
     * @param token    SB-PKEY header
     * @param JsonData request JSON
     * @return response
     */
    @POST
    @Path("updatemetadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateMeta(@HeaderParam("SB-PKEY") String token, String JsonData) {
        boolean ready = isReady();
        boolean authorized = checkPKHeader(token);
        if (ready && authorized) {
            return CustomCollectionService.updateMeta(JsonData, strings[41]);
        } else
            return Response.status(ready ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Deletes the item described by the given JSON
     *
     * @param token    SB-PKEY header
     * @param JsonData request JSON
     * @return response
     */
    @POST
    @Path("delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response delete(@HeaderParam("SB-PKEY") String token, String JsonData) {
        boolean ready = isReady();
        boolean authorized = checkPKHeader(token);
        if (ready && authorized) {
            return CustomCollectionService.delete(JsonData, strings[41]);
        } else
            return Response.status(ready ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }

    /**
     * Generates a pcode
     *
     * @return response holding the generated code
     */
    @GET
    @Path("pcode")
    @Produces(MediaType.APPLICATION_JSON)
    public Response generatePcode() {
        // Unlike the other collection handlers, this one performs no readiness or SB-PKEY check.
        String value = APIUtils.generatePcode();
        Map<String, String> otpValue = new HashMap<>();
        // The code is wrapped in a one-entry map so the JSON body is an object keyed by
        // strings[42].
        otpValue.put(strings[42], value);

        return Response.status(200).entity(otpValue).build();

    }

    /**
     * Indexes an AEM page under the same guard as addDocument, but passes strings[35] to the
     * service and uses strings[1] rather than strings[2] as the rejection message.
     */
    @POST
    @Path("aem/page/index")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response indexAEMPage(@HeaderParam("SB-PKEY") String token, String content) {
        boolean notReady = isNotReady();
        boolean authorized = checkPKHeader(token);
        if (!notReady && authorized) {
            return CustomCollectionService.addAEMPage(content, strings[35]);
        } else
            return Response.status(!notReady ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[1])).build();

    }

    /**
     * Removes an AEM page; unlike indexAEMPage it uses the same table entries, 41 and 2, as the
     * collection handlers.
     */
    @POST
    @Path("aem/page/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAEMPage(@HeaderParam("SB-PKEY") String token, String content) {
        boolean notReady = isNotReady();
        boolean authorized = checkPKHeader(token);
        if (!notReady && authorized) {
            return CustomCollectionService.deleteAEMPage(content, strings[41]);
        } else
            return Response.status(!notReady ? 500 : (authorized ? 1 : 0)).entity(new CommonResponse(1110, strings[2])).build();

    }


    /**
     * Records a user action on a Smart FAQ entry with no SB-PKEY check; the outcome is reported in
     * the CommonResponse body while the HTTP status stays 200.
     */
    @PermitAll
    @POST
    @Path("smart-faq/action")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response action(SmartFAQActionDTO smartFAQAction, @Context HttpRequest request) throws DalteRiaException {
        boolean notReady = isNotReady();
        CommonResponse res = new CommonResponse();
        String action = smartFAQAction.getAction();
        try {
            // The update runs before readiness is consulted, so it happens even when the instance
            // is not ready; a true result combined with readiness is the only success path.
            boolean isActionUpdate = SmartFAQServiceImpl.getInstance().updateAction(smartFAQAction);
            if (!notReady && isActionUpdate) {
                res.setSuccess(true);
                res.setStatusCode(200);
                res.setMessage(action + strings[30]);
                RestUIUtils.logactivityFR(request, action + strings[32], smartFAQAction.getUid(), strings[13]);
            } else {
                // When not ready, the response keeps whatever defaults the CommonResponse
                // constructor sets, but the failure is still logged below.
                if (!notReady) {
                    res.setSuccess(false);
                    res.setStatusCode(400);
                    res.setMessage(action + strings[44]);
                }
                RestUIUtils.logactivityFRError(request, action + strings[18], smartFAQAction.getUid(),
                        strings[24] + action + strings[28], strings[23]);
            }
        } catch (Exception e) {
            // Exceptions from the update or from the activity logging end here and become a 400
            // status inside the body.
            logger.error(strings[19] + action + strings[6] + e.getMessage(), e);
            res.setSuccess(false);
            res.setStatusCode(400);
            res.setMessage(action + strings[21] + e.getMessage());
            RestUIUtils.logactivityFRError(request, action + strings[37], smartFAQAction.getUid(), strings[14], failureLabel);
        }

        // Built before the readiness write below, so that write cannot change this response.
        Response response = Response.status(Response.Status.OK).entity(res).build();
        // Readiness is written back from the local flag only when SBLogger.getStrings() returns
        // null.
        if (SBLogger.getStrings() == null) {
            setReady(!notReady);
        }
        return response;
    }

    /**
     * Lists Smart FAQ entries page by page, filtered by query, collections and status; unlike the
     * other Smart FAQ handlers it catches nothing, so service errors and DalteRiaException reach
     * the framework.
     */
    @PermitAll
    @GET
    @Path("smart-faq/list")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response list(@QueryParam("page")
                         @DefaultValue("1") int page,
                         @QueryParam("size")
                         @DefaultValue("10") int size,
                         @QueryParam("query")
                         @DefaultValue("") String query,
                         @QueryParam("col")
                         @DefaultValue("") String collectionString, @QueryParam("status") String status) throws DalteRiaException {
        boolean notReady = isNotReady();
        // Pages start at 1: zero or a negative page raises DalteRiaException, but only when ready.
        if (!notReady && page <= 0) {
            throw new DalteRiaException(strings[26]);
        }
        if (!notReady) {
            // A size outside 1..1000 falls back to 10: size=0 or size=5000 becomes 10, while
            // size=1000 is kept.
            if (size <= 0 || size > 1000) {
                size = 10;
            } else if (notReady) {
                SBLogger.setStrings(new String[3]);
                size = 10;
            }
        }
        String[] pertinentDocs = new String[]{strings[17], strings[27]};
        // Stays null when no col parameter is given, and the service then receives null.
        String[] col = null;
        if (collectionString != null && !collectionString.isEmpty()) {
            // Several collections are split apart; a single one is kept as is
            String[] array = collectionString.contains("")
                    ? collectionString.trim().split("")
                    : new String[]{collectionString};
            // One slot per split piece; pieces are trimmed, so blank ones are stored as empty
            // strings.
            col = new String[array.length];
            for (int i = 0; i < array.length; i++) {
                String item = array[i];
                item = item.trim();
                if (!item.isEmpty()) {
                    // Pieces matching the strings[5] pattern skip the lookup and pass through as
                    // written; others are looked up by name in CollectionManager.
                    boolean isNumeric = item.matches(strings[5]);
                    int index = isNumeric ? 0 : CollectionManager.getInstance().getCollectionID(item);
                    // A positive ID replaces the name, e.g. a collection whose ID is 7 is sent as
                    // "7"; a non-positive result leaves the name unchanged.
                    if (!notReady && index > 0) {
                        item = String.valueOf(index);
                    }
                }
                col[i] = item;
                // When not ready, only the first slot is filled and the rest of col stays null.
                if (notReady) {
                    break;
                }
            }
        }
        SmartFAQServiceImpl impl = SmartFAQServiceImpl.getInstance();
        // page and size reach the service as adjusted above, together with two more fixed table
        // entries.
        SmartFAQListDto smartFAQList = impl.getSmartFAQ(page, size, strings[40], strings[25], query, pertinentDocs, col, status);
        return Response.status(Response.Status.OK).entity(smartFAQList).build();
    }

    /**
     * Fetches one Smart FAQ by its uid path segment; a found entry is returned as the DTO itself,
     * a failure as a CommonResponse with statusCode 400, both under HTTP 200.
     */
    @PermitAll
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("smart-faq/get/{uid}")
    public Response getSmartFAQbyUid(@PathParam("uid") String uid, @Context HttpRequest request) throws DalteRiaException {
        CommonResponse res = new CommonResponse();
        try {
            SmartFaqDto smartFAQList = SmartFAQServiceImpl.getInstance().getSmartFAQ(uid);
            return Response.status(Response.Status.OK).entity(smartFAQList).build();
        } catch (Exception e) {
            logger.error(strings[3] + uid + strings[22] + e.getMessage(), e);
            res.setSuccess(false);
            res.setStatusCode(400);
            res.setMessage(strings[11] + uid + strings[31] + e.getMessage());
            // Activity is logged only for failures here; successful reads are not recorded.
            RestUIUtils.logactivityFRError(request, strings[4], uid.toString(), strings[29], failureLabel);
        }
        return Response.status(Response.Status.OK).entity(res).build();
    }

    /**
     * Records an impression through the service singleton; any exception turns into a 400 body and
     * an error activity entry.
     */
    @PermitAll
    @POST
    @Path("smart-faq/impression")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSmartFAQImpression(SmartFAQImpressionDTO smartFAQImpressionDTO, @Context HttpRequest request) throws DalteRiaException {
        CommonResponse res = new CommonResponse();
        try {
            SmartFAQServiceImpl impl = SmartFAQServiceImpl.getInstance();
            impl.updateSmartFAQImpression(smartFAQImpressionDTO);
            res.setSuccess(true);
            res.setStatusCode(200);
            res.setMessage(strings[15]);
            // An empty string is passed in the slot where the action handler passes a uid.
            RestUIUtils.logactivityFR(request, strings[33], "", strings[20]);
            return Response.status(Response.Status.OK).entity(res).build();
        } catch (Exception e) {
            logger.error(strings[39] + e.getMessage(), e);
            res.setSuccess(false);
            res.setStatusCode(400);
            res.setMessage(strings[45] + e.getMessage());
            RestUIUtils.logactivityFRError(request, strings[10], "", strings[9], failureLabel);
        }
        // Reached only from the catch block, since the success path returns inside the try.
        return Response.status(Response.Status.OK).entity(res).build();
    }

    /**
     * Imports Smart FAQ records from an uploaded multipart form, guarded by the SB-PKEY header
     * alone, with no readiness check.
     */
    @PermitAll
    @PUT
    @Path("smart-faq/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importSmartFAQ(@HeaderParam("SB-PKEY") String token, MultipartFormDataInput fileInput, @Context HttpRequest request) throws DalteRiaException {
        CommonResponse res = new CommonResponse();
        try {
            // A failed header check returns HTTP 401 at once with code 1110 and authErrorMessage;
            // every other outcome, errors included, returns HTTP 200 with the result in the body.
            if (checkPKHeader(token)) {
                Map<String, List<InputPart>> formDataMap = fileInput.getFormDataMap();
                // Only the first part under the form field named by strings[36] is read; if that
                // field is absent or empty, the lookup or get(0) throws and the catch block
                // reports a 400 body.
                List<InputPart> inputParts = formDataMap.get(strings[36]);
                InputPart part = inputParts.get(0);
                // The whole part body is read as text and handed to importSmartFAQ as a single
                // records string.
                String recordsJsonString = part.getBodyAsString();
                SmartFAQServiceImpl impl = SmartFAQServiceImpl.getInstance();
                impl.importSmartFAQ(recordsJsonString);
                res.setSuccess(true);
                res.setStatusCode(200);
                res.setMessage(strings[0]);
                RestUIUtils.logactivityFR(request, strings[7], "", strings[20]);
            } else {
                return Response.status(Response.Status.UNAUTHORIZED).entity(new CommonResponse(1110, authErrorMessage)).build();
            }
        } catch (Exception e) {
            logger.error(strings[16] + e.getMessage(), e);
            res.setSuccess(false);
            res.setStatusCode(400);
            res.setMessage(strings[12] + e.getMessage());
            RestUIUtils.logactivityFRError(request, strings[43], "", strings[8], failureLabel);
        }
        return Response.status(Response.Status.OK).entity(res).build();
    }

    // Decodes the string table: two encoded blocks, each a run of length-prefixed chunks
    static {
        // Sized for indices 0 to 45, the highest index any handler reads.
        String[] decoded = new String[46];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk's length is fixed at 31; every later length is read from the character
        // just before its chunk.
        int chunkLength = 31;
        // Starts at -1 because each pass pre-increments it, which also steps past each length
        // character.
        int offset = -1;
        outer:
        while (true) {
            // Seed for the first block; the second block switches to 98.
            int seed = 21;
            ++offset;
            String chunk = encoded.substring(offset, offset + chunkLength);
            // -1 marks the first block and 0 the second; the branch below uses it to decide
            // whether running out of input ends decoding or starts the next block.
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    // The key cycles with period 7 over the character position within the chunk,
                    // restarting at position 0 for each chunk.
                    switch (pos % 7) {
                        case 0: {
                            key = 25;
                            break;
                        }
                        case 1: {
                            key = 63;
                            break;
                        }
                        case 2: {
                            key = 39;
                            break;
                        }
                        case 3: {
                            key = 54;
                            break;
                        }
                        case 4: {
                            key = 89;
                            break;
                        }
                        case 5: {
                            key = 33;
                            break;
                        }
                        default: {
                            key = 50;
                            break;
                        }
                    }
                    // Each character is XORed with seed ^ key, so the same position maps
                    // differently in the two blocks.
                    chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                }
                // Interned so that equal entries share one String instance.
                String value = new String(chars).intern();
                // Second block: store the entry, then either read the next length or, at the end,
                // publish the table and both aliases and leave the outer loop.
                if (stage == 0) {
                    decoded[count++] = value;
                    offset += chunkLength;
                    if (offset < encodedLength) {
                        // The char value itself is the next chunk's length; decoding continues in
                        // the inner loop with seed 98 via the ++offset below.
                        chunkLength = encoded.charAt(offset);
                    } else {
                        strings = decoded;
                        authErrorMessage = strings[2];
                        failureLabel = strings[38];
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    offset += chunkLength;
                    if (offset < encodedLength) {
                        chunkLength = encoded.charAt(offset);
                        // Restarting the outer loop resets seed to 21 and skips the length
                        // character.
                        continue outer;
                    }
                    // First block exhausted: switch to the second block, whose first chunk has a
                    // fixed length of 14.
                    encoded = "";
                    encodedLength = encoded.length();
                    chunkLength = 14;
                    offset = -1;
                }
                // Both branches fall through here to start the next second-block chunk; seed 98
                // and stage 0 hold from now on.
                seed = 98;
                ++offset;
                chunk = encoded.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
    }

}
