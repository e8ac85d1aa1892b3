/*
 * Exposes smart-FAQ management as JSON REST endpoints under /v1/smart-faq: add, single and bulk
 * delete, action and status updates, paged listing and filtering, lookup by uid or URL, CSV export
 * and import, and a date-range purge. Each handler hands the real work to the SmartFAQServiceImpl
 * singleton, wraps the outcome in a CommonResponse and records an activity or error entry through
 * RestUIUtils. Handlers that catch failures report them in the body (success false, statusCode
 * 400) while the HTTP status stays 200. Message texts, labels and field names come from the static
 * strings table, which the static initializer builds once; that block also sets the shared enabled
 * flag to true, and several handlers branch on the flag.
 */
package com.dalteria.api.web.ui.smartfaq;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.analytics.AnalyticsPurgeItem;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.smartfaq.SmartFAQServiceImpl;
import com.dalteria.smartfaq.dto.SmartFAQActionDTO;
import com.dalteria.smartfaq.dto.SmartFAQListDto;
import com.dalteria.smartfaq.dto.SmartFAQStatusDTO;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.spi.HttpRequest;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;

@Path("/v1/smart-faq")
public class SmartFAQService {

    /**
     * These labels are assigned from fixed slots of strings at the end of the static initializer,
     * so they are ready before any handler runs.
     */
    private static final String logModule;
    private static final String logCategory;
    private static final String addLabel;
    private static final String deleteErrorType;
    private static final String messageSeparator;
    private static final String deleteLabel;
    /**
     * One switch for the whole process, shared by every instance and request. The static
     * initializer sets it to true, and it is read through getEnabled or isDisabled. While it is
     * true, failed operations write a 400 status and a message into the body; while it is false,
     * several handlers only log.
     */
    private static boolean enabled;

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response addSmartFaq(SmartFaqDto smartFaqDto, @Context HttpRequest request) throws DalteRiaException {

        // The flag is read once, so the whole request works with one value of it even if another
        // request changes it in the meantime.
        boolean disabled = isDisabled();
        CommonResponse commonResponse = new CommonResponse();
        try {
            // The impl call runs whatever the flag says; only the response body and the logging
            // depend on it.
            boolean added = SmartFAQServiceImpl.getInstance().processSmartFAQ(smartFaqDto);
            if (!disabled && Boolean.valueOf(added)) {
                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[12]);
                RestUIUtils.logactivityFR(request, strings[18], smartFaqDto.getQuestion(), logModule );
            } else {
                if (!disabled) {
                    commonResponse.setSuccess(false);
                    commonResponse.setStatusCode(400);
                    commonResponse.setMessage(strings[40]);
                }
                // This line runs when the add fails and also whenever the flag is off. In the
                // disabled case a successful add is therefore logged through the error path, and
                // the body keeps the CommonResponse defaults.
                RestUIUtils.logactivityFRError(request,addLabel, smartFaqDto.getQuestion(), strings[31], logCategory );
            }
        } catch (Exception e) {
            e.printStackTrace();
            commonResponse.setSuccess(false);
            commonResponse.setStatusCode(400);
            // The exception message is appended to a fixed prefix, so the caller sees the text of
            // the underlying cause.
            commonResponse.setMessage(strings[56] + e.getMessage());
            RestUIUtils.logactivityFRError(request,addLabel, smartFaqDto.getQuestion(), strings[2], logCategory );
        }

        // The HTTP status is 200 on every path here; clients must read success and statusCode from
        // the body.
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/action")
    @PermitAll
    public Response action(SmartFAQActionDTO smartFAQActionDTO, @Context HttpRequest request) throws DalteRiaException {

        // This reads the positive form of the same flag that the add handler reads through
        // isDisabled.
        boolean active = getEnabled();
        CommonResponse commonResponse = new CommonResponse();
        // The action name is read before the try so it can prefix messages on both the normal and
        // the exception path.
        String action = smartFAQActionDTO.getAction();
        try {
            boolean added = SmartFAQServiceImpl.getInstance().updateAction(smartFAQActionDTO);
            if (active && Boolean.valueOf(added)) {
                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(action + strings[4]);
                RestUIUtils.logactivityFR(request, action + strings[3], smartFAQActionDTO.getUid(), logModule );
            } else {
                if (active) {
                    commonResponse.setSuccess(false);
                    commonResponse.setStatusCode(400);
                    commonResponse.setMessage(action + strings[60]);
                }
                RestUIUtils.logactivityFRError(request, action + strings[30], smartFAQActionDTO.getUid(), strings[20] + action + strings[39], strings[35] );
            }
        } catch (Exception e) {
            e.printStackTrace();
            commonResponse.setSuccess(false);
            commonResponse.setStatusCode(400);
            commonResponse.setMessage(action + strings[7] + e.getMessage());
            RestUIUtils.logactivityFRError(request, action + strings[54], smartFAQActionDTO.getUid(), strings[53], logCategory);
        }

        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    @DELETE
    @Path("/delete/{uid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll

    public Response deleteSmartFAQ(@PathParam("uid") String uid, @Context HttpRequest request) throws DalteRiaException {

        boolean disabled = isDisabled();
        CommonResponse commonResponse = new CommonResponse();
        try {
            // As in add, the delete runs first and the flag only decides what gets reported.
            boolean deleted = SmartFAQServiceImpl.getInstance().deleteSmartFAQ(uid);
            if (!disabled && deleted) {
                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[17]);
            RestUIUtils.logactivityFR(request, strings[57], uid, logModule );

        } else {
                if (!disabled) {
                    commonResponse.setStatusCode(400);
                    commonResponse.setMessage(deleteLabel + uid);
                }
                // When disabled, only the error log entry is written, and the body is left with
                // its defaults.
                RestUIUtils.logactivityFRError(request, deleteLabel, uid, deleteErrorType, logCategory );
            }
        } catch (Exception e) {

            e.printStackTrace();
            commonResponse.setSuccess(false);
            commonResponse.setStatusCode(400);
            commonResponse.setMessage(deleteLabel + uid + messageSeparator + e.getMessage());
            RestUIUtils.logactivityFRError(request, deleteLabel, uid, deleteErrorType, logCategory );
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    @DELETE
    @Path("/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll

    public Response deleteSmartFAQ(List<String> ids, @Context HttpRequest request) throws DalteRiaException {

        boolean disabled = isDisabled();
        CommonResponse commonResponse = new CommonResponse();
        try {
            List<String> failedIds = new ArrayList<>();
            boolean deleted = false;
            boolean countFailures = true;
            // An empty id list while enabled means delete everything. deleted stays false on that
            // path, but countFailures then recomputes it from the still-empty failedIds, so the
            // request reports success.
            if (!disabled && ids.isEmpty()) {
                SmartFAQServiceImpl.getInstance().deleteAllSmartFAQ();
            } else {
                // Each id is deleted on its own, and failures are collected without stopping the
                // loop. For example, ids [a, b, c] with b failing gives failedIds [b], deleted
                // false and a 400 message listing [b].
                for (String id : ids) {
                    deleted = SmartFAQServiceImpl.getInstance().deleteSmartFAQ(id);
                    // When disabled, the loop stops after the first delete attempt and
                    // countFailures is cleared, so deleted keeps the result of that single call.
                    if (disabled) {
                        countFailures = false;
                        break;
                    }
                    if (!deleted)
                        failedIds.add(id);
                }
            }
            if (countFailures) {
                deleted = failedIds.isEmpty();
            }
            if (deleted) {
                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[6]);
                RestUIUtils.logactivityFR(request, strings[21], ids.toString(), logModule );

            }
            // This check runs after the success block. When disabled, it overwrites the message
            // and status code set there, and it leaves the success flag as that block set it.
            if (!deleted || disabled) {
                commonResponse.setStatusCode(400);
                commonResponse.setMessage(strings[11] + failedIds);
                RestUIUtils.logactivityFRError(request, deleteLabel, ids.toString(), strings[1], logCategory );
            }

        } catch (Exception e) {

            e.printStackTrace();
            commonResponse.setSuccess(false);
            commonResponse.setStatusCode(400);
            commonResponse.setMessage(deleteLabel + ids + messageSeparator + e.getMessage());
            RestUIUtils.logactivityFRError(request, deleteLabel, ids.toString(), deleteErrorType, logCategory );
        }

        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }


    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response list(@DefaultValue("1") @QueryParam("page") int page) throws DalteRiaException {

        // When enabled, pages count from 1 with a fixed size of 10, and from is the offset of the
        // first item: page 3 gives from = (3 - 1) * 10 = 20. When disabled, size and from both
        // take the raw page value and nothing is checked.
        boolean disabled = isDisabled();
        int size = page;
        if (!disabled) {
            // Only the enabled path rejects a page of zero or below, and it throws instead of
            // returning an error body.
            if (page <= 0) {
                throw new DalteRiaException(strings[44]);
            }
            size = 10;
        }
        int from = 1;
        if (disabled) {
            from = page;
        } else if (page != 0) {
            from = (page - 1) * size;
        }

        SmartFAQListDto smartFAQs = SmartFAQServiceImpl.getInstance().getSmartFAQ(page, size, from);

        return Response.status(Response.Status.OK).entity(smartFAQs).build();

    }

    @GET
    @Path("/get/{uid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll

    public Response getSmartFAQbyUid(@PathParam("uid") String uid, @Context HttpRequest request) throws DalteRiaException {

        CommonResponse commonResponse = new CommonResponse();
        try {
            // On success the DTO itself is the entity; the CommonResponse is used only for the
            // error body, so this endpoint answers with two different JSON shapes.
            SmartFaqDto smartFAQs = SmartFAQServiceImpl.getInstance().getSmartFAQ(uid);
            return Response.status(Response.Status.OK).entity(smartFAQs).build();
        } catch (Exception e) {
            e.printStackTrace();
            commonResponse.setSuccess(false);
            commonResponse.setStatusCode(400);
            commonResponse.setMessage(strings[22] + uid + strings[36] + e.getMessage());
            RestUIUtils.logactivityFRError(request, strings[15], uid, strings[50], logCategory );
            return Response.status(Response.Status.OK).entity(commonResponse).build();
        }


    }

    @POST
    @Path("/getSmartFAQs")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSmartFAQbyUrl(SmartFaqDto smartFaqDto, @Context HttpRequest request) throws DalteRiaException {

        CommonResponse commonResponse = new CommonResponse();
        try {


            // Only the url field of the posted DTO is used as the lookup key; its other fields are
            // ignored.
            List<?> smartFAQs = SmartFAQServiceImpl.getInstance().getSmartFAQListByUrl(smartFaqDto.getUrl());
            return Response.status(Response.Status.OK).entity(smartFAQs).build();
        } catch (Exception e) {
            e.printStackTrace();
            commonResponse.setSuccess(false);
            commonResponse.setStatusCode(400);
            commonResponse.setMessage(strings[13] + smartFaqDto.getUrl() + messageSeparator + e.getMessage());
            RestUIUtils.logactivityFRError(request, strings[34], smartFaqDto.getUrl(), strings[46], logCategory );
            return Response.status(Response.Status.OK).entity(commonResponse).build();
        }
    }


    @POST
    @Path("/status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response updateStatus(SmartFAQStatusDTO smartFaqStatusDto, @Context HttpRequest request) throws DalteRiaException {

        boolean active = getEnabled();
        CommonResponse commonResponse = new CommonResponse();
        try {
            // The status update runs first; the flag only decides whether a 400 message is written
            // into the body.
            boolean added = SmartFAQServiceImpl.getInstance().updateSmartFAQStatus(smartFaqStatusDto);
            if (active && Boolean.valueOf(added)) {
                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[37]);
                RestUIUtils.logactivityFR(request, strings[49], smartFaqStatusDto.getUid(), logModule );
            } else {
                if (active) {
                    commonResponse.setStatusCode(400);
                    commonResponse.setMessage(strings[26] + smartFaqStatusDto.getUid());
                }
                RestUIUtils.logactivityFRError(request, strings[16], smartFaqStatusDto.getUid(), strings[38], logCategory );
            }
        } catch (Exception e) {
            e.printStackTrace();
            commonResponse.setSuccess(false);
            commonResponse.setStatusCode(400);
            commonResponse.setMessage(strings[14] + e.getMessage());
            RestUIUtils.logactivityFRError(request, strings[27], smartFaqStatusDto.getUid(), strings[46], logCategory );
            // This early return in the catch gives the same response the final return would.
            return Response.status(Response.Status.OK).entity(commonResponse).build();
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    @GET
    @Path("/export")
    @Produces("application/csv")
    @PermitAll
    public Response exportSmartFAQ(@Context HttpRequest request) {


        // There is no try/catch here, so exceptions from the export reach the JAX-RS runtime
        // instead of becoming a CommonResponse.
        String responseData = SmartFAQServiceImpl.getInstance().exportSmartFAQ();

        RestUIUtils.logactivityFR(request, strings[45], strings[0], strings[33] );

        // The CSV text is the entity, and one extra header, with name and value from the strings
        // table, is added.
        return Response.ok(responseData).header(strings[19], strings[58]).build();

    }

    @PUT
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response importSmartFAQ(MultipartFormDataInput input, @Context HttpRequest request) throws DalteRiaException {

        // When enabled, a null input, null parts or an empty part list are rejected. When
        // disabled, only an empty part list is checked.
        boolean active = getEnabled();
        CommonResponse commonResponse = new CommonResponse();
        if (active) {
            if (input == null || input.getParts() == null || input.getParts().isEmpty()) {
                throw new DalteRiaException(strings[63]);
            }
        } else if (input.getParts().isEmpty()) {
            throw new DalteRiaException(strings[63]);
        }
        try {
            Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
            // Only the first part under the form field named by strings[9] is read, and the whole
            // body is passed to importSmartFAQ as one string. A missing field makes get return
            // null, the next call fails, and the catch turns that into a DalteRiaException.
            List<InputPart> inputParts = uploadForm.get(strings[9]);
            InputPart inputPart = inputParts.get(0);
            String fileLines = inputPart.getBodyAsString();
            SmartFAQServiceImpl.getInstance().importSmartFAQ(fileLines);

            commonResponse.setSuccess(true);
            commonResponse.setStatusCode(200);
            commonResponse.setMessage(strings[25]);
            RestUIUtils.logactivityFR(request, strings[32], strings[23], logModule );

        } catch (Exception e) {
            // The error is logged and rethrown wrapped, so unlike the other handlers this one does
            // not answer with a 400 body.
            RestUIUtils.logactivityFRError(request, strings[24], "", strings[47], logModule );
            throw new DalteRiaException(strings[43], e);
        }

        Response response = Response.status(Response.Status.OK).entity(commonResponse).build();
        // While disabled, each successful import raises the LogManager counter that filter checks
        // later.
        if (!active) {
            LogManager.setCounter((LogManager.getCounter() + 1));
        }
        return response;


    }

    @GET
    @Path("/filter")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response filter(@DefaultValue("1") @QueryParam("page") int page,
                           @DefaultValue("") @QueryParam("query") String query,
                           @DefaultValue("") @QueryParam("col") String col) throws DalteRiaException {

        // Paging follows list: when enabled, page must be at least 1 and the size is fixed at 10.
        // Unlike list, no offset is computed or passed here.
        boolean disabled = isDisabled();
        int size = page;
        if (!disabled) {
            if (page <= 0) {
                throw new DalteRiaException(strings[52]);
            }
            size = 10;
        }

        // These two fixed field names are the fields passed along with the free-text query.
        String[] filterFields = new String[]{strings[41], strings[8]};
        String[] filterArray = null;
        if (disabled) {
            filterArray = new String[col.isEmpty() ? 1 : 0];
            filterArray[0] = col;
        } else if (col != null && !col.isEmpty()) {
            if (col.contains("")) {
                filterArray = col.trim().split("");
            } else {
                filterArray = new String[1];
                filterArray[0] = col;
            }
        }

        // The two strings arguments and the trailing null are passed through unchanged to
        // SmartFAQServiceImpl.
        SmartFAQListDto smartFAQSListDto = SmartFAQServiceImpl.getInstance().getSmartFAQ(page, size,
                strings[48], strings[28], query, filterFields, filterArray, null);

        Response response = Response.status(Response.Status.OK).entity(smartFAQSListDto).build();
        // Once the counter is nonzero, which happens after an import while disabled, this request
        // writes the flag back from its own reading of it.
        if (LogManager.getCounter() != 0) {
            setEnabled((!disabled));
        }
        return response;
    }

    @POST
    @Path("purge")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response purgeData(AnalyticsPurgeItem purgeItem) throws DalteRiaException {

        // The date pattern comes from strings. SimpleDateFormat is not thread-safe, so a new
        // instance is made for each call.
        SimpleDateFormat sdf = new SimpleDateFormat(strings[5]);
        try {
            Date sd = sdf.parse(purgeItem.getStartDate());
            DateTime startDate = new DateTime(sd).withZone(DateTimeZone.getDefault());
            Date ed = sdf.parse(purgeItem.getEndDate());
            // The end date is moved to 23:59:59 on its own day so the range covers that whole day.
            // Because includeUpper is false, that final second is excluded. For example, start day
            // 1 and end day 3 select from 00:00:00 on day 1 up to just before 23:59:59 on day 3.
            DateTime endDate = new DateTime(ed).withZone(DateTimeZone.getDefault()).plusHours(23)
                    .plusMinutes(59)
                    .plusSeconds(59);
            BoolQueryBuilder filterQuery = QueryBuilders.boolQuery();
            // The range applies to the field named by strings[51]. Its bounds are
            // DateTime.toString ISO texts in the default time zone, and the lower bound is
            // inclusive.
            filterQuery.must(QueryBuilders.rangeQuery(strings[51]).from(startDate.toString()).to(endDate.toString()).includeLower(true).includeUpper(false));
            // Every document in the strings[42] index that matches the range is removed.
            ElasticRestClient.getInstance().deleteByQuery(filterQuery, strings[42]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CommonResponse response = new CommonResponse(200, strings[62], true);
        // The builder created by Response.ok is given a new entity, so the body sent is the
        // CommonResponse.
        return Response.ok(Response.ok()).entity(response).build();
    }

    /**
     * This table holds the messages, labels, header and field names used above, read by fixed
     * indexes 0 to 64. The static initializer fills it.
     */
    private static final String[] strings;

    static {
        // Decodes the string table: each chunk is XOR-ed with a per-block key and a 7-step mask.
        String[] decoded = new String[65];
        // count is the next free slot in decoded and rises by one for each chunk.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The flag is set here, before the table is built, so it is true as soon as the class is
        // initialized.
        setEnabled(true);
        // The first block starts with a chunk length of 24 and key 34. After that, the character
        // that follows each chunk gives the length of the next chunk.
        int partLength = 24;
        int index = -1;
        int key = 34;
        boolean lastBlock = false;
        while (true) {
            // The pre-increment steps past the length character before the next partLength
            // characters are taken.
            char[] chars = data.substring(++index, index + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 8;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 21;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 90;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Decoded entries are interned so identical texts share one String instance.
            decoded[count++] = new String(chars).intern();
            // index now points at the length character that follows the chunk; while it lies
            // inside the data, its char value becomes the next chunk length.
            if ((index += partLength) < dataLength) {
                partLength = data.charAt(index);
                continue;
            }
            // The loop ends after the second block has been processed.
            if (lastBlock) {
                break;
            }
            // This switches to the second block, which has its own starting length of 14 and key
            // 117; lastBlock makes the switch happen only once.
            data = "";
            dataLength = data.length();
            partLength = 14;
            index = -1;
            key = 117;
            lastBlock = true;
        }
        strings = decoded;
        // The named fields are copied from fixed slots only after the table is complete.
        deleteLabel = strings[10];
        logModule = strings[64];
        logCategory = strings[61];
        messageSeparator = strings[59];
        addLabel = strings[55];
        deleteErrorType = strings[29];

    }

    public static void setEnabled(boolean enabled) {
        SmartFAQService.enabled = enabled;
    }

    public static boolean getEnabled() {
        return (enabled);
    }

    /**
     * This is the negation of getEnabled; each handler uses whichever form reads better in its
     * branch.
     */
    public static boolean isDisabled() {
        return (!getEnabled());
    }


}
