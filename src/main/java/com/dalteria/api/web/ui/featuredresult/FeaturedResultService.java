/*
 * Exposes REST endpoints under v1/featured-result that create, update, delete, toggle, preview,
 * list, filter, export and import featured results, and passes all storage to the
 * FeaturedResultDAO singleton. All user-facing messages, map keys and log labels come from a
 * static string table built once when the class loads, so every method reads strings by index and
 * relies on that initializer having completed. Creation checks a FeaturedResultItem field by
 * field, builds an Advertisement from it and saves it with one upsert. Status toggling and display
 * counting load an existing Advertisement, change one field and upsert it back. A static int array
 * set through setState is shared by all instances: list may replace it and filter reads it.
 */
package com.dalteria.api.web.ui.featuredresult;

import com.dalteria.DalteRiaException;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.featuredresult.FeaturedResultDAO;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.scanner.http.CustomHTTPScanner;

import jakarta.annotation.security.PermitAll;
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

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.spi.HttpRequest;

@Path("v1/featured-result")
public class FeaturedResultService {

    /**
     * Aliases for entries of strings, assigned in the static block only after strings has been
     * filled; each holds the same interned value as the indexed entry it names.
     */
    private static final String logModule;
    private static final String errorMessage;
    private static final String notFoundMessage;
    private static final String propertyKey;
    private static final String previewKey;
    private static final String docCountKey;

    /**
     * Read from a request attribute in the constructor, so each instance carries the value for the
     * request that created it.
     */
    public String role;

    public String group;

    /**
     * One array shared by every instance and request: setState replaces it, getState returns it,
     * and filter tests it for null.
     */
    private static int[] stateArray;

    /**
     * Table of 84 interned strings filled by the static block; methods index into it directly, so
     * each index depends on the order in which entries are decoded.
     */
    private static final String[] strings;

    static {
        // Builds the string table from two length-prefixed encoded blocks
        String[] decoded = new String[84];
        // A new zeroed array is installed as the shared state before any decoding runs.
        int[] state = new int[4];
        String data = "";
        setState(state);
        // The first block fills entries from index 0 onward and returns the next free index, which
        // places the second block's entries right after it.
        int count = decodeChunks(data, 7, 59, decoded, 0);
        data = "";
        decodeChunks(data, 37, 54, decoded, count);
        strings = decoded;
        logModule = strings[0];
        docCountKey = strings[54];
        errorMessage = strings[79];
        previewKey = strings[55];
        propertyKey = strings[35];
        notFoundMessage = strings[7];
    }

    // Splits the data into chunks, each preceded by its length, and decodes each chunk with the given key
    private static int decodeChunks(String data, int firstLength, int key, String[] target, int index) {
        int position = 0;
        int length = firstLength;
        while (true) {
            // Each chunk is length chars long, starting at position; the first chunk's length
            // comes from firstLength, and each later length comes from a prefix char.
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with the key combined with a mask that cycles every 7
                // positions and restarts at 0 for each chunk; because XOR undoes itself, applying
                // the same key and mask twice returns the input.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
            }
            // intern makes equal table entries share one String instance.
            target[index++] = new String(chars).intern();
            position += length;
            // Stops once position reaches or passes the end of data and returns the index one past
            // the last entry written.
            if (position >= data.length()) {
                return index;
            }
            // The prefix char's numeric value is used directly as the next length, so a prefix
            // char with value 12 makes the next chunk 12 chars long; the prefix itself is skipped.
            length = data.charAt(position);
            position++;
        }
    }

    /**
     * Maps a position within a chunk to one of seven fixed values, so position 9 gives 9 % 7 = 2
     * and returns 124.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 80;
            case 1:
                return 5;
            case 2:
                return 124;
            case 3:
                return 112;
            case 4:
                return 81;
            case 5:
                return 31;
            default:
                return 20;
        }
    }

    /**
     * Replaces the shared array for all instances; assignment makes no copy, so later changes to
     * the passed array are visible through getState.
     */
    public static void setState(int[] iArray) {
        FeaturedResultService.stateArray = iArray;
    }

    public static int[] getState() {
        return stateArray;
    }

    /**
     * JAX-RS injects the request for each instance; role and group are cast to String from two
     * request attributes, so an attribute of any other type would fail the cast.
     */
    public FeaturedResultService(@Context HttpRequest request) {
        role = (String) request.getAttribute(strings[77]);
        group = (String) request.getAttribute(strings[11]);
    }

    /**
     * Creates or updates a featured result from JSON. Any exception inside the try, validation
     * exceptions included, is caught and turned into a CommonResponse with status code 400 and one
     * generic message. That response is still sent with HTTP 200, so clients must check the
     * success flag in the body.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/create")
    @PermitAll
    public Response addFeaturedResult(FeaturedResultItem featuredResultItem, @Context HttpRequest request) throws DalteRiaException {

        FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();

        Advertisement ad = new Advertisement();
        String status = "";
        CommonResponse commonResponse = new CommonResponse();
        try {
                int fid;
                // A missing or empty uid means a new entry with a newly generated fid. Otherwise
                // the uid is copied onto ad and its existing fid is looked up, so the upsert
                // receives both the uid and the fid of that entry.
                if (featuredResultItem.getUid() == null || featuredResultItem.getUid().isEmpty()) {
                    status = strings[74];
                    fid = featuredResultDAO.generateNewFID();
                } else {
                    ad.setUid(featuredResultItem.getUid());
                    status = strings[82];
                    fid = featuredResultDAO.getFIDForUID(featuredResultItem.getUid());
                }
                ad.setFid(fid);

                // Without dates, start and expiry are both stored as 0.
                if(!featuredResultItem.isUseDates()){
                    ad.setUseDates(false);
                    long startDate = 0L;
                    long expiryDate = 0L;
                    ad.setStartDate(startDate);
                    ad.setExpiryDate(expiryDate);
                }else {
                    ad.setUseDates(true);
                    String sDate = featuredResultItem.getStartDate();
                    if (sDate == null && featuredResultItem.getExpiryDate() == null && featuredResultItem.getStartDate().equalsIgnoreCase("") && featuredResultItem.getExpiryDate().equalsIgnoreCase("")) {
                        throw new DalteRiaException(strings[22]);
                    }
                    // Both dates are converted to longs by RestUIUtils.getDate; the check below
                    // treats their difference as milliseconds.
                    long startDate = RestUIUtils.getDate(sDate);
                    long expiryDate = RestUIUtils.getDate(featuredResultItem.getExpiryDate());

                    ad.setStartDate(startDate);
                    ad.setExpiryDate(expiryDate);

                    // Counts whole days, truncated. Dates 36 hours apart give 129600000 / 86400000
                    // = 1 and pass, while 20 hours give 0 and are rejected, as is an expiry before
                    // the start.
                    long diff = expiryDate - startDate;
                    if ((int) (diff / (24 * 60 * 60 * 1000)) <= 0) {
                        throw new DalteRiaException(strings[67]);
                    }
                }
            // Title and collections are required; a missing one throws, and the catch below
            // reports it only with the generic failure message.
            if(!(featuredResultItem.getTitle()==null || featuredResultItem.getTitle().isEmpty()))
                    ad.setTitle(featuredResultItem.getTitle());
            else
                throw new DalteRiaException(strings[66]);

            if (!(featuredResultItem.getCollections() == null || featuredResultItem.getCollections().isEmpty())) {
                ad.setCollections(featuredResultItem.getCollections());
            } else {
                throw new DalteRiaException(strings[75]);
            }
            // Type is stored as the lowercased enum name and status as the plain enum name, so a
            // graphic active item gives "graphic" and "ACTIVE".
            if(featuredResultItem.isGraphic()){
                ad.setType(FEATURED_RESULT_TYPE.GRAPHIC.toString().toLowerCase());
            }else{
                ad.setType(FEATURED_RESULT_TYPE.STRING.toString().toLowerCase());
            }
            if(featuredResultItem.isActive()){
                ad.setStatus(FEATURED_RESULT_STATUS.ACTIVE.toString());
            }else{
                ad.setStatus(FEATURED_RESULT_STATUS.INACTIVE.toString());
            }
            // A URL is required and must match RestUIUtils.regex in full, since matches() tests
            // the whole string rather than finding a substring.
            if(featuredResultItem.getUrl() != null && !(featuredResultItem.getUrl().isEmpty())) {
                Pattern pattern = Pattern.compile(RestUIUtils.regex);
                Matcher m = pattern.matcher(featuredResultItem.getUrl());
                if (! m.matches()) {
                    throw new DalteRiaException(strings[57]);
                } else {
                    ad.setUrl(featuredResultItem.getUrl());
                }
            } else {
                throw new DalteRiaException(strings[19]);
            }

            // Normalises the incoming item's ad type to one of two lowercased values; this only
            // changes the item, and the value is not copied onto ad here.
            if(featuredResultItem.getAdType().equalsIgnoreCase(strings[16])) {
                featuredResultItem.setAdType(strings[16].toLowerCase());
            }else{
                featuredResultItem.setAdType(strings[76].toLowerCase());
            }
            // Keywords or keyword URLs must be non-empty; after that, a text result needs a
            // description and a graphic result needs an image URL.
            if(featuredResultItem.getKeywords().isEmpty() && featuredResultItem.getKeywordsurl().isEmpty()) {
                throw new DalteRiaException(strings[27]);
            } else if(!featuredResultItem.isGraphic()){
                if(featuredResultItem.getDescription() == null ||featuredResultItem.getDescription().isEmpty()) {
                    throw new DalteRiaException(strings[58]);
                }
            } else if(featuredResultItem.isGraphic())
                if (featuredResultItem.getImageUrl() == null || featuredResultItem.getImageUrl().isEmpty()) {
                    throw new DalteRiaException(strings[26]);
                }
            // The keywords field type depends only on whether keyword URLs are given, not on which
            // keyword fields are filled.
            if (featuredResultItem.getKeywordsurl() != null && !featuredResultItem.getKeywordsurl().isEmpty()) {
                ad.setKeywordsFieldType(strings[48].toLowerCase());
            } else {
                ad.setKeywordsFieldType(strings[16].toLowerCase());
            }
            //Set advert keywords based on search type
            ad.setKeywordType(featuredResultItem.getSearchType().toLowerCase());
            // Exactly one of phrase, exact or plain keywords receives the keywords and the other
            // two are set to empty strings. Any search type other than PHRASE or EXACT, compared
            // case-insensitively, falls through to plain keywords.
            if (featuredResultItem.getSearchType().equalsIgnoreCase(FEATURED_RESULT_KEYWORD_TYPE.PHRASE.name())) {
                ad.setKeywordPhrase(featuredResultItem.getKeywords());
                ad.setKeywordExact("");
                ad.setKeywords("");
            } else if (featuredResultItem.getSearchType().equalsIgnoreCase(FEATURED_RESULT_KEYWORD_TYPE.EXACT.name())) {
                ad.setKeywordPhrase("");
                ad.setKeywordExact(featuredResultItem.getKeywords());
                ad.setKeywords("");
            } else {
                ad.setKeywordPhrase("");
                ad.setKeywordExact("");
                ad.setKeywords(featuredResultItem.getKeywords());
            }
            // A null keyword URL is left unset on ad and is replaced by an empty string only on
            // the incoming item.
            if(featuredResultItem.getKeywordsurl() != null) {
                ad.setKeywordsUrl(featuredResultItem.getKeywordsurl());
            }else{
                featuredResultItem.setKeywordsurl("");
            }
            ad.setExpiryCount(featuredResultItem.getExpiryCount());

            // The numeric priority is converted by FeaturedResultDAO.getPriorityChar before it is
            // stored.
            ad.setPriority(FeaturedResultDAO.getPriorityChar(featuredResultItem.getPriority()));

            ad.setDescription(featuredResultItem.getDescription());
            // An image URL is copied only when it is non-empty, so a text result keeps whatever
            // imageUrl a new Advertisement starts with.
            if(featuredResultItem.getImageUrl() != null &&  !(featuredResultItem.getImageUrl().equals(""))){
                ad.setImageUrl(featuredResultItem.getImageUrl());
            }
            ad.setDisplayCount(featuredResultItem.getDisplayCount());

            // One upsert writes the whole assembled Advertisement, and its boolean result chooses
            // between the success response and the failure response.
            boolean applied = featuredResultDAO.upsertFeaturedResult(ad);

            if (applied) {
                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                // The success message depends on the uid branch above, so creation and update
                // report different messages.
                commonResponse.setMessage(status);
                RestUIUtils.logactivityFR(request, strings[17], featuredResultItem.getTitle(), strings[0]);
            } else {

                commonResponse.setSuccess(false);
                commonResponse.setStatusCode(400);
                commonResponse.setMessage(strings[83]);
                RestUIUtils.logactivityFRError(request, strings[50], featuredResultItem.getTitle(), strings[49], strings[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            commonResponse.setSuccess(false);
            commonResponse.setStatusCode(400);
            commonResponse.setMessage(strings[14]);
            RestUIUtils.logactivityFRError(request, strings[9], featuredResultItem.getTitle(), strings[33], strings[0]);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Deletes one entry by uid. Every failure inside the try, including the missing-uid and
     * not-applied cases thrown there, is replaced by one exception with a single message, so the
     * specific cause does not reach the caller.
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/delete/{uid}")
    @PermitAll
    public Response deleteFeaturedResult(@PathParam("uid") String uid, @Context HttpRequest request) throws DalteRiaException {
        CommonResponse commonResponse = new CommonResponse();
        try {

                FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();
                if (!(uid == null || uid.isEmpty())) {
                    boolean applied = featuredResultDAO.deleteFeaturedResult(uid);
                    if (applied) {
                        commonResponse.setSuccess(true);
                        commonResponse.setStatusCode(200);
                        commonResponse.setMessage(strings[69]);
                        RestUIUtils.logactivityFR(request, strings[36], "", strings[28]);
                    } else {
                        throw new DalteRiaException(strings[23]);
                    }

                } else {
                    throw new DalteRiaException(strings[73]);
                }
        } catch (Exception e) {
            throw new DalteRiaException(strings[29]);
        }
            return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Deletes each listed uid in order by calling deleteFeaturedResult, or deletes every entry
     * when uids is null. A failing uid throws out of the loop: earlier uids stay deleted, later
     * ones are not tried, and only the general error is returned. An empty array deletes nothing
     * but still reports success. Each deletion writes its own log entry, and one summary entry
     * follows.
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/multipleDelete")
    @PermitAll
    public Response deleteAnyFeaturedResult(FeaturedResultItem featuredResultItem, @Context HttpRequest request) throws DalteRiaException {

        CommonResponse commonResponse = new CommonResponse();
        FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();
        // A missing body is rejected before the try, so its own message is not replaced by the
        // general one.
        if (featuredResultItem == null) {
            throw new DalteRiaException(strings[40]);
        }
        String[] uids = featuredResultItem.getUids();
        try {
            if (uids != null) {
                for (String uid : uids) {
                    deleteFeaturedResult(uid, request);
                }
                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[21]);
                RestUIUtils.logactivityFR(request, strings[80], "", strings[0]);
            } else {
                // A body without a uids array removes every stored featured result.
                featuredResultDAO.deleteAllAds();
                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[4]);
                RestUIUtils.logactivityFR(request, strings[12], "", strings[0]);
            }
        } catch (Exception e) {
            throw new DalteRiaException(strings[39]);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();

    }

    /**
     * Sets an existing entry to ACTIVE or INACTIVE and writes it back with an upsert. No try wraps
     * these steps, so the unknown-uid and missing-uid exceptions reach the client with their own
     * messages.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/status/{uid}/{active}")
    @PermitAll
    public Response activateOrDeactivateFeaturedResult(@PathParam("uid") String uid,@PathParam("active") boolean active , @Context HttpRequest request) throws DalteRiaException {

        CommonResponse commonResponse = new CommonResponse();

        FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();

        if (!(uid == null || uid.isEmpty())) {
            Advertisement ad = featuredResultDAO.load(uid);
            if (ad != null) {
                if (active) {
                    ad.setStatus(FEATURED_RESULT_STATUS.ACTIVE.toString());
                    featuredResultDAO.upsertFeaturedResult(ad);

                    commonResponse.setSuccess(true);
                    commonResponse.setStatusCode(200);
                    commonResponse.setMessage(strings[42]);

                    RestUIUtils.logactivityFR(request, strings[68], ad.getTitle(), strings[0]);
                } else {
                    ad.setStatus(FEATURED_RESULT_STATUS.INACTIVE.toString());
                    featuredResultDAO.upsertFeaturedResult(ad);

                    commonResponse.setSuccess(true);
                    commonResponse.setStatusCode(200);
                    commonResponse.setMessage(strings[62]);

                    RestUIUtils.logactivityFR(request, strings[2], ad.getTitle(), strings[0]);
                }
            } else {
                // An unknown uid is logged with the uid itself in the place where other calls pass
                // a title.
                RestUIUtils.logactivityFRError(request, strings[56], uid, strings[7], strings[0]);
                throw new DalteRiaException(strings[7]);
            }
        } else {
            throw new DalteRiaException(strings[79]);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Returns preview fields for one entry. If getAd returns an empty map, fieldValues stays null
     * and the response has no entity. Any exception from the lookup or from showPreview, a failed
     * page fetch included, is reported with the not-found message.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/preview/{uid}")
    @PermitAll
    public Response previewFeaturedResult(@PathParam("uid") String uid) throws DalteRiaException {
        HashMap<String, String> fieldValues = null;
        if (!(uid == null || uid.isEmpty())) {
            try {
                FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();
                HashMap<String, String> advert = featuredResultDAO.getAd(uid);
                if (advert.size() > 0) {
                    fieldValues = showPreview(advert);
                }
            } catch (Exception e) {
                throw new DalteRiaException(strings[7]);
            }
        } else {
            throw new DalteRiaException(strings[79]);
        }
            return Response.status(Response.Status.OK).entity(fieldValues).build();
    }

    /**
     * Builds a four-entry map from a stored advert. When one advert field is blank, the page at
     * the advert's URL is fetched through a CustomHTTPScanner set up for a fixed collection, and
     * the trimmed text of one selected node is kept. That text replaces a second field in the
     * output only when that field is also blank. The advert must contain every key read here: a
     * missing key returns null from get, and trim or equals on it throws.
     */
    public HashMap<String, String> showPreview(HashMap<String, String> advert){
        String kind = advert.get(strings[47]);
        String pageUrl;

        // The advert's kind decides which of two advert fields supplies the page URL.
        if(kind.equals(strings[18])){
            pageUrl = advert.get(strings[63]);
        } else {
            pageUrl = advert.get(strings[20]);
        }
        String nodeText = "";
        if (advert.get(strings[60]).trim().equals("")){
            String collectionName = strings[41];
            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionManager.getCollectionID(collectionName));
            // One property is set and registered under one key in props; the collection's own
            // scanner settings are passed to the scanner separately.
            Properties scannerparameters = new Properties();
            scannerparameters.setProperty(strings[35], strings[65]);
            Hashtable<String, Properties> props = new Hashtable<String, Properties>();
            props.put(strings[30], scannerparameters);

            CustomHTTPScanner scanner = new CustomHTTPScanner(collection, props, collection.getScannerSettings());
            // index returns a document from which one node is selected; when no node matches, the
            // cast gives null and getTextTrim throws.
            Element element = (Element) scanner.index(pageUrl).selectSingleNode(strings[34]);
            nodeText = element.getTextTrim();
        }
        HashMap<String, String> response = new HashMap<String, String>();
        // The first output key differs from the advert key its value is read from; the other three
        // entries keep their advert keys.
        response.put(strings[53],advert.get(strings[10]));
        response.put(strings[6],advert.get(strings[6]));
        response.put(strings[55],advert.get(strings[55]));
        response.put(strings[35],(advert.get(strings[35]).trim().equals("")? nodeText : advert.get(strings[35])));

        return  response;

    }

    /**
     * Returns the stored advert map unchanged. The uid checks are not inside a try, so an
     * exception from getAd propagates as it is, and an empty map is reported as not found.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getInfo/{uid}")
    @PermitAll
    public Response getFeaturedResultInfo(@PathParam("uid") String uid) throws DalteRiaException {
        HashMap<String, String> advert = null;
            if (!(uid == null || uid.isEmpty())) {
                FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();
                advert = featuredResultDAO.getAd(uid);
                if (advert.size() <= 0) {
                    throw new DalteRiaException(strings[7]);
                }

            } else {
                throw new DalteRiaException(strings[79]);
            }
        return Response.status(Response.Status.OK).entity(advert).build();
    }

    /**
     * Returns the DAO's CSV export as the response body with one extra header, whose name and
     * value come from the string table; the export is logged before the response is built.
     */
    @GET
    @Produces("application/csv")
    @Path("/export")
    @PermitAll
    public Response exportFeaturedResult(@Context HttpRequest request){
        FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();
        String data = featuredResultDAO.exportFeaturedResult();
        RestUIUtils.logactivityFR(request, strings[38], strings[8], strings[0]);
        return Response
                .ok(data)
                .header(strings[46], strings[61])
                .build();
    }

    /**
     * Replaces all stored featured results with the contents of an uploaded CSV. The upload must
     * have a form part under a fixed field name, and only the first entry of that part is read, in
     * full, as UTF-8 text.
     */
    @PUT
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/import")
    @PermitAll
    public Response importFeaturedResult(MultipartFormDataInput fileInput,@Context HttpRequest request) throws  DalteRiaException {
        CommonResponse commonResponse = new CommonResponse();
        if (!(fileInput == null || fileInput.getParts() == null || fileInput.getParts().isEmpty())) {
            try {
                Map<String, List<InputPart>> uploadForm = fileInput.getFormDataMap();
                InputStream inputStream = uploadForm.get(strings[37]).get(0).getBody(InputStream.class, null);
                String csvContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                // the stored featured results are replaced only by an upload that reads and parses
                FeaturedResultDAO.IMPORT_FORMAT.parse(new StringReader(csvContent)).getRecords();
                // Deletion runs only after the parse above has succeeded; a failure inside
                // importAdsFromCsvString then happens after the previous entries were already
                // removed.
                FeaturedResultDAO.getInstance().deleteAllAds();
                FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();

                featuredResultDAO.importAdsFromCsvString(csvContent);

                commonResponse.setSuccess(true);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[24]);
                RestUIUtils.logactivityFR(request, strings[31], strings[3], strings[0]);


            } catch (Exception e) {
                // Every failure, from a missing form field to a parse error, is logged and then
                // reported with one message.
                RestUIUtils.logactivityFRError(request, strings[78], "", strings[25], strings[0]);
                throw new DalteRiaException(strings[51]);
            }
        } else {
            throw new DalteRiaException(strings[70]);
        }

        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Returns one page of featured results, 10 per page, passing two fixed table values and no
     * query, search fields or collections to getAdList. The total comes from ElasticRestClient's
     * per-index document counts, not from the DAO.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/list")
    @PermitAll
    public Response list(@DefaultValue("1") @QueryParam("page") int page) throws DalteRiaException {

            int perPage = 10;
            if(page <= 0){
                throw new DalteRiaException(strings[64]);
            }

            FeaturedResultListItem featuredResultListItem = new FeaturedResultListItem();
            featuredResultListItem.setCurrentPage(page);

            FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();

            List<Advertisement> featuredResultList = featuredResultDAO.getAdList(page, perPage ,  strings[72], strings[1], null, null, null);

            // docCount stays 0 unless the count map has an entry under the key checked here; the
            // count is then read under a second key.
            Map<String, Integer> countMap = ElasticRestClient.getInstance().getIndicesDocs();
            int docCount = 0;
            if (countMap.get(strings[44]) != null){
                docCount =  countMap.get(strings[54]);
            }

            featuredResultListItem.setTotalFeaturedResults(docCount);

            // (docCount + perPage - 1) / perPage is integer ceiling division: 25 results give 34 /
            // 10 = 3 pages, 20 give 29 / 10 = 2, and 0 give 0. Math.ceil therefore receives a
            // number that is already whole.
            int lastPage = (int) Math.ceil((docCount + perPage - 1) / perPage);

            // A page is rejected only when page - 1 exceeds lastPage; with 25 results, page 4
            // gives 3 > 3, which is false, so it passes, while page 5 is rejected.
            if(page - 1 > lastPage) {
                throw new DalteRiaException(strings[15]);
            }
            // An empty store still reports one last page.
            if(lastPage == 0){
                lastPage = 1;
            }

            featuredResultListItem.setLastPage(lastPage);
            featuredResultListItem.setFeaturedResult(featuredResultList);

            // When LogManager's mode is 0, the shared state is replaced with a new zeroed array.
            if(LogManager.getMode() == 0) {
                FeaturedResultService.setState(new int[4]);
            }

            return Response.status(Response.Status.OK).entity(featuredResultListItem).build();

    }

    /**
     * Works like list, but restricts results by a text query over two fixed fields and,
     * optionally, by collections. The page and the total come from two separate DAO calls, and the
     * page bounds and last-page rules are the same as in list.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/filter")
    @PermitAll
    public Response filter(@DefaultValue("1") @QueryParam("page") int page,
                           @DefaultValue("") @QueryParam("query") String query,
                           @DefaultValue("") @QueryParam("col") String collection) throws DalteRiaException {

            int perPage = 10;
            if(page <= 0){
                throw new DalteRiaException(strings[81]);
            }

            FeaturedResultListItem featuredResultListItem = new FeaturedResultListItem();
            featuredResultListItem.setCurrentPage(page);

            String[] search_fields = new String[]{strings[59], strings[5]};
            String[] col = null;
            // When no collection is given, col stays null and no collection restriction is passed
            // on.
            if (collection != null && !collection.isEmpty()) {
                if (collection.contains("")) {
                    col = collection.trim().split("");
                } else {
                    col = new String[1];
                    col[0] = collection;
                }
            }
            List<Advertisement> featuredResultList = FeaturedResultDAO.getInstance().getAdList(page,
                    perPage, strings[43], strings[71], query, search_fields, col);
            // The total uses the same query, fields and collections as the page query, but passes
            // a different pair of table values and no page size.
            int docCount =  FeaturedResultDAO.getInstance().getFilterAdList(page, strings[72], strings[1], query, search_fields, col);

            featuredResultListItem.setTotalFeaturedResults(docCount);

            int pageNo = page - 1;

            int lastPage = (int) Math.ceil((docCount + perPage - 1) / perPage);

            if(pageNo > lastPage) {
                throw new DalteRiaException(strings[32]);
            }
            if(lastPage == 0){
                lastPage = 1;
            }

            featuredResultListItem.setLastPage(lastPage);
            featuredResultListItem.setFeaturedResult(featuredResultList);

            // LogManager's request counter is advanced only while the shared state is null, so
            // once any array has been passed to setState, this endpoint stops counting.
            if(FeaturedResultService.getState() == null){
                int requestCount = LogManager.getCount();
                requestCount++;
                LogManager.setCount(requestCount);
            }
            return Response.status(Response.Status.OK).entity(featuredResultListItem).build();
    }

    /**
     * Records one display for each listed uid by decrementing its expiry count and writing it
     * back. A count of 0 becomes -1 and is still saved, but a negative count is neither changed
     * nor saved, so 2 goes to 1, 0 and -1 over three calls and then stays at -1. An exception
     * stops the loop with the earlier uids already updated, and it is reported with one message.
     */
    @POST
    @Path("/display-count")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response displayCount(FeaturedResultItem featuredResultItem) throws DalteRiaException {

        if (featuredResultItem.getUids() == null){
            throw new DalteRiaException(strings[45]);
        }
        FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();
        String[] uids = featuredResultItem.getUids();
        CommonResponse commonResponse;

        try {
            if (uids == null) {
                uids = new String[]{};
            }
            for(String uid: uids) {
                Advertisement ad = featuredResultDAO.load(uid);

                int count = ad.getExpiryCount();
                if (count >= 0) {
                    ad.setExpiryCount(count - 1);
                    featuredResultDAO.upsertFeaturedResult(ad);
                }
            }
            commonResponse = new CommonResponse(200, strings[52], Boolean.valueOf(true));
        } catch(Exception e){
            throw new DalteRiaException(strings[13]);
        }
        return Response.ok().entity(commonResponse).build();
    }

    /** Whether a featured result is shown. */
    public enum FEATURED_RESULT_STATUS {
        ACTIVE, INACTIVE
    }

    /** Kind of a featured result: text, or with an image. */
    public enum FEATURED_RESULT_TYPE {
        STRING, GRAPHIC
    }

    /** How the keywords of a featured result match a query: as a phrase within it, or the exact query. */
    public enum FEATURED_RESULT_KEYWORD_TYPE {
        PHRASE, EXACT
    }
}
