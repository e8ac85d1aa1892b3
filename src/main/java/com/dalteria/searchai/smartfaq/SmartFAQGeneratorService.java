/*
 * Exposes two JSON endpoints: one loads a document's content from a collection and turns it into
 * generated FAQ entries, the other stores FAQ entries chosen by the caller. Messages and
 * activity-log labels come from a string table that a static initializer builds once at class
 * load, before either endpoint runs. Both endpoints fill one response object, map input problems
 * to 400 and other failures to 500, and write an activity-log entry on each outcome.
 */
package com.dalteria.searchai.smartfaq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.DalteRiaException;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.collection.DocumentItem;
import com.dalteria.api.web.ui.collection.ManageDocumentsService;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.smartfaq.SmartFAQServiceImpl;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.spi.HttpRequest;

/**
 * REST API endpoint for SmartFAQ Generator.
 * Generates SmartFAQs dynamically from a specified document content and saves selected FAQs.
 */
@Path("/v1/smart-faq-generator")
public class SmartFAQGeneratorService {

    /**
     * Set once at the end of the static initializer, using a name taken from the string table.
     */
    private static SBLogger logger;
    /**
     * These three labels are copied from the string table and passed to the error activity-log
     * calls.
     */
    private static final String logModule;
    private static final String logSource;
    private static final String logAction;
    /**
     * Shared by all requests; converts each selected FAQ map from the request body into a
     * SmartFaqDto.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Created per resource instance and used only to fetch the document, including its content.
     */
    private final ManageDocumentsService documentsService = new ManageDocumentsService();

    /**
     * Both endpoints read messages from this table by fixed index, so entries must keep their
     * positions.
     */
    private static final String[] strings;

    // Decodes the encoded string table used for messages and activity log entries
    static {
        // Holds 33 slots; count is the next free slot and goes up by one per chunk.
        String[] table = new String[33];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; each later chunk length is read from the character just after
        // the previous chunk.
        char chunkLength = '\u0012';
        int pos = -1;
        // Mixed with a per-position mask; a new seed is set for the second block.
        int seed = 94;
        boolean secondBlock = false;
        while (true) {
            pos++;
            // pos starts at -1, so this increment gives 0 for the first chunk; on later passes it
            // steps over the length character.
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles through seven values by position within the chunk; for example k
                // = 9 gives 9 % 7 = 2, mask 85, and with seed 94 each such character is XORed with
                // 94 ^ 85 = 11.
                switch (k % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 94;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 52;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 42;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            table[count++] = new String(chars).intern();
            // After moving past the chunk, if data remains, the character at pos becomes the next
            // chunk length.
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // The first block running out loads the second block with seed 53 and chunk length 8;
            // the second block running out ends the loop.
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\b';
            pos = -1;
            seed = 53;
            secondBlock = true;
        }
        strings = table;
        logModule = table[19];
        logSource = table[14];
        logAction = table[25];
        logger = LogManager.getLogger(strings[31]);
    }

    /**
     * Generate SmartFAQs from a specified document content.
     *
     * @param colid The collection ID
     * @param docid The document UID
     * @param debug Whether to include debug information
     * @return SmartFAQGeneratorResponse with list of generated FAQs
     */
    @GET
    @Path("/generate")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response generateFromDocument(
            @QueryParam("col") String colid,
            @QueryParam("docid") String docid,
            @QueryParam("debug") @DefaultValue("false") boolean debug,
            @Context HttpRequest request) throws DalteRiaException {

        // Filled in and returned by whichever branch finishes the request.
        SmartFAQGeneratorResponse sbresp = new SmartFAQGeneratorResponse();
        try {
            // Validate parameters
            if (colid == null || colid.isEmpty()) {
                // Missing parameters throw IllegalArgumentException, which the first catch turns
                // into a 400 response.
                throw new IllegalArgumentException(strings[5]);
            }
            if (docid == null || docid.isEmpty()) {
                throw new IllegalArgumentException(strings[7]);
            }

            // Get collection
            int colId = Integer.parseInt(colid);
            // Integer.parseInt throws NumberFormatException, a subclass of
            // IllegalArgumentException, so a non-numeric col also ends in the 400 branch.
            Collection collection = CollectionManager.getInstance().getCollection(colId);
            if (collection == null) {
                throw new IllegalArgumentException(strings[16] + colid);
            }

            String colName = collection.getName();

            // Get document content
            DocumentItem docItem = new DocumentItem();
            docItem.setCollectionID(colId);
            docItem.setUid(docid);
            // Asks the document service to include the content, which is read from the returned
            // map below.
            docItem.setContent(true);

            Response docResponse = documentsService.getDocumentInfo(docItem);
            // Any status other than 200 is reported as a bad request, not as a server error.
            if (docResponse.getStatus() != 200) {
                throw new IllegalArgumentException(strings[3]);
            }

            // The entity is cast to a map; a different entity type would fail with
            // ClassCastException in the generic 500 branch.
            @SuppressWarnings("unchecked")
            Map<String, Object> docInfo = (Map<String, Object>) docResponse.getEntity();
            String content = (String) docInfo.get(strings[18]);
            String title = (String) docInfo.get(strings[15]);

            // Generation runs only on non-empty content.
            if (content == null || content.isEmpty()) {
                throw new IllegalArgumentException(strings[30]);
            }

            // A missing title is replaced by a fixed prefix plus the document UID, so logging and
            // generation always get a title.
            if (title == null) {
                title = strings[32] + docid;
            }

            // Generate SmartFAQs
            SmartFAQGenerator generator = SmartFAQGenerator.getInstance();
            // LLMServiceException from generation is caught separately below and mapped to 500.
            List<SmartFaqDto> faqs = generator.generateSmartFAQs(collection, title, content, colName, debug);

            // Set response data
            sbresp.setSuccess(true);
            sbresp.setStatusCode(200);
            sbresp.setMessage(strings[24]);
            sbresp.setData(faqs);

            // The success entry is logged against the document title.
            RestUIUtils.logactivityFR(request, strings[0], title, logModule);
            return Response.status(Response.Status.OK).entity(sbresp).build();

        } catch (IllegalArgumentException e) {
            // This catch comes first, so validation failures never reach the generic handler
            // below.
            sbresp.setSuccess(false);
            sbresp.setStatusCode(400);
            sbresp.setMessage(strings[22] + e.getMessage());
            RestUIUtils.logactivityFRError(request, logAction, docid, strings[6], logSource);
            return Response.status(Response.Status.BAD_REQUEST).entity(sbresp).build();

        } catch (com.dalteria.searchai.chatbot.LLMServiceException e) {
            // Language-model failures get their own message and log label but the same 500 status
            // as other errors.
            sbresp.setSuccess(false);
            sbresp.setStatusCode(500);
            sbresp.setMessage(strings[13] + e.getMessage());
            RestUIUtils.logactivityFRError(request, logAction, docid, strings[1], logSource);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(sbresp).build();

        } catch (Exception e) {
            // Only this branch writes the stack trace to the logger.
            logger.error(strings[26] + e.getMessage(), e);
            sbresp.setSuccess(false);
            sbresp.setStatusCode(500);
            sbresp.setMessage(strings[8] + e.getMessage());
            RestUIUtils.logactivityFRError(request, logAction, docid, strings[20], logSource);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(sbresp).build();
        }
    }

    /**
     * Save selected SmartFAQs.
     *
     * @param requestBody Request body containing the selected FAQs
     * @return SmartFAQGeneratorResponse with list of saved FAQ uids
     */
    @POST
    @Path("/save-selected")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response saveSelectedFAQs(
            Map<String, Object> requestBody,
            @Context HttpRequest request) throws DalteRiaException {

        // A null request body makes requestBody.get throw NullPointerException, which ends in the
        // 500 branch.
        SmartFAQGeneratorResponse sbresp = new SmartFAQGeneratorResponse();
        try {
            // Validate that selected FAQs exist
            @SuppressWarnings("unchecked")
            List<Map<String, String>> selectedFaqs = (List<Map<String, String>>) requestBody.get(strings[21]);
            // A missing or empty selection list is a 400 error and saves nothing.
            if (selectedFaqs == null || selectedFaqs.isEmpty()) {
                throw new IllegalArgumentException(strings[11]);
            }

            // Save each selected FAQ
            SmartFAQServiceImpl smartFaqService = SmartFAQServiceImpl.getInstance();
            List<String> savedUids = new java.util.ArrayList<>();
            
            for (Map<String, String> faqMap : selectedFaqs) {
                // Jackson's convertValue throws IllegalArgumentException when conversion fails, so
                // the 400 branch answers even if earlier FAQs in the list were already processed.
                SmartFaqDto faq = objectMapper.convertValue(faqMap, SmartFaqDto.class);
                // A uid is listed only if processSmartFAQ returns true and the DTO has a non-null
                // uid when the call returns.
                if (smartFaqService.processSmartFAQ(faq)) {
                    if (faq.getUid() != null) {
                        savedUids.add(faq.getUid());
                    }
                }
            }

            // Set response data with saved FAQ uids
            sbresp.setSuccess(true);
            sbresp.setStatusCode(200);
            sbresp.setMessage(strings[17]);
            sbresp.setData(savedUids);

            // The log entry records how many uids were returned, not how many FAQs were submitted.
            RestUIUtils.logactivityFR(request, strings[12], 
                String.valueOf(savedUids.size()), strings[4]);
            return Response.status(Response.Status.OK).entity(sbresp).build();

        } catch (IllegalArgumentException e) {
            sbresp.setSuccess(false);
            sbresp.setStatusCode(400);
            sbresp.setMessage(strings[9] + e.getMessage());
            // An empty string is passed where the generate endpoint passes the document UID, since
            // this request has none.
            RestUIUtils.logactivityFRError(request, strings[28], "", 
                strings[29], strings[23]);
            return Response.status(Response.Status.BAD_REQUEST).entity(sbresp).build();

        } catch (Exception e) {
            // Unexpected errors are logged with their stack trace before the 500 response is
            // built.
            logger.error(strings[27] + e.getMessage(), e);
            sbresp.setSuccess(false);
            sbresp.setStatusCode(500);
            sbresp.setMessage(strings[2] + e.getMessage());
            RestUIUtils.logactivityFRError(request, strings[28], "", 
                strings[10], logSource);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(sbresp).build();
        }
    }
}
