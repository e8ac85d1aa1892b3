/*
 * Manages featured-result advertisements on behalf of JSON requests: creating, updating, deleting,
 * activating, listing, backing up and clearing them through FeaturedResultDAO, and searching them
 * in an OpenSearch index. The handlers other than search and backup parse a JSON body and check
 * its API key with Validator before touching stored ads. Every response built here has HTTP status
 * 200 except the one for a failed search, so callers read the outcome from the CommonResponse
 * status code. createAds and updateAds share saveAd, which validates each request field and copies
 * it onto an Advertisement before storing it. Messages, field names and JSON keys come from a
 * string table that the static initializer fills once, when the class loads.
 */
package com.dalteria.api.web.ui.featuredresult.ads;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.api.restjson.Validator;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.collection.RestCollectionImpl;
import com.dalteria.api.restjson.search.AdResponseItem;
import com.dalteria.api.restjson.search.AdSortByPriority;
import com.dalteria.api.restjson.search.SearchFieldEnum;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.featuredresult.FeaturedResultService.FEATURED_RESULT_STATUS;
import com.dalteria.featuredresult.FeaturedResultDAO;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.opensearch.action.search.MultiSearchRequest;
import org.opensearch.action.search.MultiSearchResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.AnalyzeRequest;
import org.opensearch.client.indices.AnalyzeResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.ScriptQueryBuilder;
import org.opensearch.script.Script;
import org.opensearch.script.ScriptType;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * Holds only static members, so every handler shares the same string table, logger and flag, all
 * set up by the static initializer.
 */
public class RestAdImpl {

    /**
     * Message sent with code 501 when the request body cannot be parsed, and by listAd for an
     * unknown collection or a bad limit.
     */
    private static final String invalidRequestMessage;

    /**
     * Message returned with code 70000 by saveAd and deleteAd when the API key check does not
     * return 600.
     */
    private static final String invalidApiKeyMessage;
    /**
     * JSON key that listAd and getFeaturedAd use to read the API key from the request map.
     */
    private static final String apiKeyParam;
    /**
     * Not final, but only the static initializer assigns it, after the string table exists,
     * because its name comes from entry 78.
     */
    private static SBLogger logger;
    /**
     * Starts at 53 through setFlag in the static initializer, and is changed only by setFlag,
     * including by the error path of searchAds.
     */
    private static int flag;
    /**
     * Filled once by the static initializer; methods read entries by fixed index, so changing the
     * table order changes every message, key and field name that uses those indexes.
     */
    private static final String[] stringTable;

    // decodes the string table used by this class
    static {
        // Fixed capacity of 105 entries; count is the next free slot and grows by one for each
        // decoded segment.
        String[] table = new String[105];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        setFlag(53);
        // The first segment is 8 characters long; after that, the character right after each
        // segment gives the length of the next one.
        char segmentLength = '\b';
        int position = -1;
        // The XOR key for the first packed text; the second pass switches it to 125.
        int key = 83;
        boolean lastPart = false;
        while (true) {
            position++;
            // position is incremented first, so it skips the length character that comes before
            // each segment (it starts at -1, so the first read begins at 0).
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles every seven characters by the character's position within its
                // segment, so the same character decodes differently at different positions.
                switch (j % 7) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 78;
                        break;
                    case 2:
                        mask = 91;
                        break;
                    case 3:
                        mask = 77;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 70;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                // Each character is XORed with key ^ mask. Since XOR is its own inverse, applying
                // the same pair again gives back the packed character.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes equal table entries share one String instance.
            table[count++] = new String(chars).intern();
            // Moves to the character that holds the next segment length; reaching packedLength
            // means this packed text is used up.
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            // The loop runs over exactly two packed texts: after the second one, lastPart stops
            // it.
            if (lastPart) {
                break;
            }
            // the second part is decoded with another key
            packed = "";
            packedLength = "".length();
            segmentLength = '\b';
            position = -1;
            // The second text is read the same way but XORed with a different key, and its entries
            // are appended after those of the first.
            key = 125;
            lastPart = true;
        }
        // The named fields and the logger are set only after the table is complete, because all of
        // them are read from it.
        stringTable = table;
        invalidApiKeyMessage = stringTable[5];
        apiKeyParam = stringTable[79];
        invalidRequestMessage = stringTable[61];
        logger = LogManager.getLogger(stringTable[78]);
    }

    /***********************************************************************************************
     * Get AdItem object by parsing the json object.
     *
     * @param jsonEntity contains Ad data.
     * @return AdItem type object
     **********************************************************************************************/
    private static AdItem parseAdItem(String jsonEntity) {
        // Stays null when any of the three exceptions is caught, and callers treat null as a
        // malformed request.
        AdItem adItem = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson maps the JSON properties onto AdItem, so a property that AdItem does not
            // declare can make the mapping fail and return null.
            adItem = mapper.readValue(jsonEntity, AdItem.class);
        } catch (JsonParseException e) {
            logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
        } catch (JsonMappingException e) {
            logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
        } catch (IOException e) {
            logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
        }
        // The error is logged with RestCollectionImpl as the class info, even though the parse
        // happens here.
        return adItem;
    }

    /***********************************************************************************************
     * Converts string format of date to epoch format (milliseconds)
     *
     * @param stringToConvertTime format: stringTable[24]
     * @return long time in milli seconds
     **********************************************************************************************/
    private static long parseDate(String stringToConvertTime) {

        // A new SimpleDateFormat is built on every call, so concurrent requests never share one
        // formatter instance.
        DateFormat parser = new SimpleDateFormat(stringTable[24]);
        parser.setTimeZone(TimeZone.getTimeZone(stringTable[32]));
        long timeInMiliSec = 0;
        try {
            timeInMiliSec = parser.parse(stringToConvertTime).getTime();
            return timeInMiliSec;
        } catch (ParseException e) {
            // -1 means unparsable; saveAd stores it as the date as is and only checks the day
            // difference.
            return -1;
        }
    }

    /***********************************************************************************************
     * Creates a response object for response from REST API
     *
     * @param message relevant message
     * @param code    status code
     * @return Response object
     **********************************************************************************************/
    private static Response buildResponse(String message, int code) {
        // The code argument goes into the body, not the HTTP status.
        CommonResponse response = new CommonResponse();
        response.setMessage(message);
        response.setStatusCode(code);
        // The HTTP status is always 200 here; callers must read statusCode from the body to see
        // failures.
        return Response.status(200).entity(response).build();
    }

    /***********************************************************************************************
     * Saves an Advertisement for the given action.
     *
     * @param jsonEntity contains Ad data.
     * @param action     action passed by createAds or updateAds
     * @return Response object with status and relevant info.
     **********************************************************************************************/
    private static Response saveAd(String jsonEntity, String action) {
        // saveAd runs its checks in order and returns on the first failing one. Nothing is stored
        // unless every check passes, and any unexpected exception ends in the outer catch with
        // code 70017.
        FeaturedResultDAO featuredResultDAO;
        CommonResponse response = new CommonResponse();
        try {
            //parse the string to AdItem object
            AdItem adItem = parseAdItem(jsonEntity);
            // A body that Jackson could not map is rejected with code 501 before the API key is
            // looked at.
            if (adItem == null) {
                return Response.status(200)
                        .entity(new CommonResponse(501, invalidRequestMessage))
                        .build();
            }
            //validate api key
            int validate = Validator.validateApikey(adItem.getApikey());
            // The DAO singleton is fetched before the key check, but it is used only on the path
            // where the key is valid.
            featuredResultDAO = FeaturedResultDAO.getInstance();
            // A fresh Advertisement is the target for the non-update path; the update path
            // replaces it with the stored one.
            Advertisement newAd = new Advertisement();
            // Validator reports a valid key with 600; any other value ends in the else branch with
            // code 70000.
            if (validate == 600) {
                //checking uid is null or empty
                if (adItem.getUid() != null && !adItem.getUid().isEmpty() && !adItem.getUid().equals("")
                ) {
                    // Only an action equal to table entry 12 gets a new fid; the other actions
                    // keep the fid that is already stored or leave it unset.
                    if (action.equalsIgnoreCase(stringTable[12])) {
                        //generate primary key
                        newAd.setFid(featuredResultDAO.generateNewFID());
                    }
                    // For the action equal to entry 41, the stored ad is changed in place, so
                    // fields that this method never sets keep their stored values.
                    if (action.equalsIgnoreCase(stringTable[41])) {
                        //the stored advertisement is loaded and changed
                        newAd = featuredResultDAO.load(String.valueOf(adItem.getUid()));
                        // Updating an ad that does not exist is rejected with code 70017.
                        if (newAd == null) {
                            return buildResponse(stringTable[42], 70017);
                        }
                    } else {
                        //an advertisement with this uid must not exist yet
                        try {
                            // For every other action, a stored ad with this uid blocks the save.
                            // Exceptions from the lookup are swallowed, so a failing load counts
                            // as "not found".
                            Advertisement rootAd = featuredResultDAO.load(String.valueOf(adItem.getUid()));
                            // Checking getUid as well means a loaded object without a uid does not
                            // count as an existing ad.
                            if (rootAd != null && rootAd.getUid() != null) {
                                return buildResponse(stringTable[48], 70017);
                            }
                        } catch (Exception e) {
                            // lookup failures are ignored
                        }
                    }
                    // The round trip through Long makes a non-numeric uid throw
                    // NumberFormatException (outer catch, code 70017) and drops leading zeros, for
                    // example "007" becomes "7".
                    newAd.setUid(String.valueOf(Long.valueOf(adItem.getUid())));
                    String useDates = adItem.getUseDates();
                    // useDates must be present; if it is missing or empty, the request is rejected
                    // with code 70002 in the final else.
                    if (useDates != null && !useDates.isEmpty() && !adItem.getUseDates().equals("")) {
                        // When useDates matches entry 101, date checks are skipped and both dates
                        // are stored as 0.
                        if (adItem.getUseDates().equalsIgnoreCase(stringTable[101])) {
                            newAd.setUseDates(false);
                            newAd.setStartDate(0L);
                            newAd.setExpiryDate(0L);
                        } else if (adItem.getStartDate() == null || adItem.getExpiryDate() == null || adItem.getStartDate()
                                .equalsIgnoreCase("") || adItem.getExpiryDate().equalsIgnoreCase("")
                        ) {
                            // Using dates requires both date strings to be non-empty, otherwise
                            // code 70003.
                            return buildResponse(stringTable[18], 70003);
                        } else {
                            // Both dates are stored before the range check, but an early return
                            // means nothing is saved.
                            newAd.setUseDates(true);
                            long startDate = parseDate(adItem.getStartDate());
                            long expiryDate = parseDate(adItem.getExpiryDate());
                            newAd.setStartDate(startDate);
                            newAd.setExpiryDate(expiryDate);
                            // Integer division truncates to whole days. For example, an expiry 36
                            // hours after the start gives 129600000 / 86400000 = 1 and is
                            // accepted, while 12 hours gives 0 and is rejected.
                            int diffInDays = (int) ((expiryDate - startDate) / (1000 * 60 * 60 * 24));
                            // An expiry on or before the start, or less than one full day after
                            // it, is rejected with code 70003. Two unparsable dates give -1 - -1 =
                            // 0 and land here too.
                            if (diffInDays <= 0) {
                                return buildResponse(stringTable[91], 70003);
                            }
                        }
                    } else {
                        // Reached when useDates is null or empty.
                        return buildResponse(stringTable[35], 70002);
                    }
                    String title = adItem.getTitle();
                    // An empty title is refused with code 70001 before any collection is checked.
                    if (title == null || title.isEmpty()) {
                        return buildResponse(stringTable[11], 70001);
                    } else {
                        newAd.setTitle(adItem.getTitle());
                    }
                    CollectionManager collectionManager = CollectionManager.getInstance();
                    String[] accessCollectionStringArray = adItem.getCollections().split("");

                    // Each id must name an existing collection; the first unknown one stops the
                    // save with code 70000, and Integer.parseInt throws on a non-number, which the
                    // outer catch reports as 70017.
                    for (String collection : accessCollectionStringArray) {
                        boolean isValid = collectionManager.isCollectionExist(Integer.parseInt(collection));
                        if (!isValid)
                            return Response.status(200).entity(new CommonResponse(70000, stringTable[20])).build();
                    }

                    // The raw collections text, not the split parts, is what gets stored on the
                    // ad.
                    if (adItem.getCollections() == null || adItem.getCollections().isEmpty()) {
                        return buildResponse(stringTable[28], 70002);
                    } else {
                        newAd.setCollections(adItem.getCollections());
                    }
                    String adType = adItem.getType();
                    // Only two ad types are accepted, entries 51 and 53, compared ignoring case;
                    // anything else returns code 70017.
                    if (adType != null && !adType.isEmpty() && (adItem.getType().equalsIgnoreCase(stringTable[51])
                            || adItem.getType().equalsIgnoreCase(stringTable[53]))) {
                        newAd.setType(adItem.getType());
                    } else {
                        return buildResponse(stringTable[81], 70017);
                    }
                    String active = adItem.getActive();
                    // Only an active value matching entry 93 gives status entry 99; anything else,
                    // including a missing value, gives status entry 3.
                    if (active != null && !active.isEmpty() && adItem.getActive().equalsIgnoreCase(stringTable[93])) {
                        newAd.setStatus(stringTable[99]);
                    } else {
                        newAd.setStatus(stringTable[3]);
                    }
                    String url = adItem.getUrl();
                    // A URL is required (code 70004) and must fully match RestUIUtils.regex (code
                    // 70021).
                    if (url != null && !url.isEmpty()) {
                        String inputUrl = adItem.getUrl();
                        // The pattern is compiled on every call.
                        Pattern pattern = Pattern.compile(RestUIUtils.regex);
                        Matcher matcher = pattern.matcher(inputUrl);

                        // matches() needs the whole URL to match the pattern, not just part of it.
                        if (matcher.matches()) {
                            newAd.setUrl(adItem.getUrl());
                        } else {
                            return buildResponse(stringTable[9], 70021);
                        }
                    } else {
                        return buildResponse(stringTable[54], 70004);
                    }
                    // A missing keywords field type is replaced on the request object itself, so
                    // the checks below and the value stored at the setKeywordsFieldType call both
                    // see the default from entry 21.
                    if (adItem.getKeywordsFieldType() == null || adItem.getKeywordsFieldType().isEmpty()) {
                        adItem.setKeywordsFieldType(stringTable[21]);
                    }
                    // Depending on the field type, either keywords (entry 85, code 70005) or a
                    // keywords URL (entry 40, code 70006) becomes mandatory.
                    if (adItem.getKeywordsFieldType().equalsIgnoreCase(stringTable[85])) {
                        String keywords = adItem.getKeywords();
                        if (keywords == null || keywords.isEmpty()) {
                            return buildResponse(stringTable[29], 70005);
                        }
                    }
                    if (adItem.getKeywordsFieldType().equalsIgnoreCase(stringTable[40])) {
                        String keywordsurl = adItem.getKeywordsurl();
                        if (keywordsurl == null || keywordsurl.isEmpty()) {
                            return buildResponse(stringTable[65], 70006);
                        }
                    }
                    // The ad type decides further required fields: a description for entry 89
                    // (code 70007) and an image URL for entry 80 (code 70008).
                    if (adItem.getType().equalsIgnoreCase(stringTable[89])) {
                        String description = adItem.getDescription();
                        if (description == null || description.isEmpty()) {
                            return buildResponse(stringTable[50], 70007);
                        }
                    }
                    if (adItem.getType().equalsIgnoreCase(stringTable[80])) {
                        String imageUrl = adItem.getImageUrl();
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            return buildResponse(stringTable[100], 70008);
                        }
                    }
                    // getKeywordType must not be null, because the comparison below calls a method
                    // on it; null would fall to the outer catch.
                    newAd.setKeywordsFieldType(adItem.getKeywordsFieldType());
                    newAd.setKeywordType(adItem.getKeywordType());
                    // The keywords go into exactly one of the phrase, exact or plain fields,
                    // chosen by keyword type, and the other two are set to "" so a stored ad that
                    // is being updated loses its previous keywords of another kind.
                    if (adItem.getKeywordType().equalsIgnoreCase(stringTable[63])) {
                        newAd.setKeywordPhrase(adItem.getKeywords());
                        newAd.setKeywordExact("");
                        newAd.setKeywords("");
                    } else if (adItem.getKeywordType().equalsIgnoreCase(stringTable[49])) {
                        newAd.setKeywordPhrase("");
                        newAd.setKeywordExact(adItem.getKeywords());
                        newAd.setKeywords("");
                    } else {
                        newAd.setKeywordPhrase("");
                        newAd.setKeywordExact("");
                        newAd.setKeywords(adItem.getKeywords());
                    }


                    // A null keywords URL leaves the ad's stored value unchanged and only replaces
                    // the request value.
                    if (adItem.getKeywordsurl() == null) {
                        adItem.setKeywordsurl("");
                    } else {
                        newAd.setKeywordsUrl(adItem.getKeywordsurl());
                    }

                    // The expiry count is copied with no range check.
                    newAd.setExpiryCount(adItem.getExpiryCount());
                    // An integer priority from 1 to 26 becomes a letter from A to Z; any other
                    // value stores null.
                    newAd.setPriority(getPriorityChar(adItem.getPriority()));
                    newAd.setDescription(adItem.getDescription());

                    // The image URL is optional in general, but when it is given it must pass
                    // RestUIUtils.imageFile, otherwise code 70006.
                    if (adItem.getImageUrl() != null && !adItem.getImageUrl().equals("")) {
                        // This runs after the type-based check, so an ad type that requires an
                        // image must also give one that passes this test.
                        if (RestUIUtils.imageFile(adItem.getImageUrl())) {
                            newAd.setImageUrl(adItem.getImageUrl());
                        } else {
                            return buildResponse(stringTable[44], 70006);
                        }
                    }
                    //store advertisement
                    try {
                        // The same createFeaturedResult call stores both new and updated ads; any
                        // exception from storage is reported with code 70017.
                        featuredResultDAO.createFeaturedResult(newAd);
                    } catch (Exception e) {
                        return buildResponse(stringTable[55], 70017);
                    }

                    // Only the action text at entry 97, the one passed by createAds, picks the
                    // create message; both messages share code 70010.
                    boolean isCreateMode = action.equalsIgnoreCase(stringTable[97]);
                    if (isCreateMode) {
                        response.setMessage(stringTable[75]);
                        response.setStatusCode(70010);
                    } else {
                        response.setMessage(stringTable[71]);
                        response.setStatusCode(70010);
                    }
                    // success is set only on this path; every early return leaves it at the
                    // CommonResponse default.
                    response.setSuccess(true);
                    return Response.status(200).entity(response).build();
                } else {
                    // Reached when the uid is null or empty: code 70013.
                    return buildResponse(stringTable[87], 70013);
                }
            } else {
                // Failed API key check: code 70000.
                return buildResponse(invalidApiKeyMessage, 70000);
            }
        } catch (Exception e) {
            // Logged before the generic reply, so the stack trace is not lost although the caller
            // gets only code 70017.
            logger.error(stringTable[86], e);
            return buildResponse(stringTable[66], 70017);
        }
    }

    /**
     * Creates a new Ad.
     *
     * @param jsonEntity contains Ad data.
     * @return Response object with status and relevant info.
     */
    public static Response createAds(String jsonEntity) {
        // The action text at entry 97 also selects the create message after the save.
        return saveAd(jsonEntity, stringTable[97]);
    }

    /**
     * Updates an Ad information
     *
     * @param jsonEntity contains Ad data.
     * @return Response object with status and relevant info.
     */
    public static Response updateAds(String jsonEntity) {
        // The action at entry 96 gets neither the create message nor, unless the table entries
        // coincide, the fid or load handling tied to entries 12 and 41.
        return saveAd(jsonEntity, stringTable[96]);
    }

    /***********************************************************************************************
     * Deletes an Ad based on UID.
     *
     * @param jsonEntity contains Ad data.
     * @return Response object with status and relevant info.
     **********************************************************************************************/
    public static Response deleteAd(String jsonEntity) {
        // Filled only on the success path, which falls through to the final return after the try
        // block.
        CommonResponse response = new CommonResponse();
        try {
            //parsing string into AdItem object
            AdItem adItem = parseAdItem(jsonEntity);
            // Malformed body: code 501, as in saveAd.
            if (adItem == null) {
                return Response.status(200)
                        .entity(new CommonResponse(501, invalidRequestMessage))
                        .build();
            }

            //validating apikey
            int validate = Validator.validateApikey(adItem.getApikey());

            // Only a validator result of 600 lets the delete go ahead; anything else returns code
            // 70000.
            if (validate == 600) {
                //checking uid is empty or not
                String uid = adItem.getUid();
                // A missing or empty uid is refused with code 70013 before the DAO is touched.
                if (uid == null || uid.isEmpty() || uid.equals("")) {
                    return buildResponse(stringTable[83], 70013);
                } else {
                    FeaturedResultDAO featuredResultDAO = FeaturedResultDAO.getInstance();
                    // The uid is passed to the DAO as is, without the numeric normalisation that
                    // saveAd applies.
                    Advertisement rootAd = featuredResultDAO.load(adItem.getUid());
                    // Deleting needs an existing ad; an unknown uid returns code 70017 and deletes
                    // nothing.
                    if (rootAd != null) {
                        featuredResultDAO.deleteFeaturedResult(adItem.getUid());
                        response.setMessage(stringTable[46]);
                        response.setStatusCode(70012);
                        response.setSuccess(true);
                    } else {
                        return buildResponse(stringTable[88], 70017);
                    }
                }
            } else {
                return buildResponse(invalidApiKeyMessage, 70000);
            }
        } catch (Exception e) {
            // Any exception while loading or deleting is turned into code 70017 without being
            // logged.
            return buildResponse(stringTable[1], 70017);
        }
        // Reached only after a successful delete, since every other path returns early.
        return Response.status(200).entity(response).build();
    }

    /***********************************************************************************************
     * Activates or deactivates an Ad.
     *
     * @param jsonEntity contains Ad data.
     * @return Response object with status and relevant info.
     **********************************************************************************************/
    public static Response activate(String jsonEntity) {
        // success and code 70018 are set only after the status change has been stored.
        CommonResponse response = new CommonResponse();
        try {
            //parsing string into AdItem object
            AdItem adItem = parseAdItem(jsonEntity);
            // Unlike saveAd and deleteAd, a malformed body is answered with entry 90 instead of
            // invalidRequestMessage, still with code 501.
            if (adItem == null) {
                return Response.status(200)
                        .entity(new CommonResponse(501, stringTable[90]))
                        .build();
            }

            //validating apikey
            int validate = Validator.validateApikey(adItem.getApikey());

            // Only a validator result of 600 lets the status change happen; anything else returns
            // code 70000 with the message from entry 59.
            if (validate == 600) {
                //checking uid is empty or not
                String uid = adItem.getUid();
                if (uid == null || uid.isEmpty() || uid.equals("")) {
                    return buildResponse(stringTable[26], 70013);
                } else {
                    try {
                        FeaturedResultDAO rootAd = FeaturedResultDAO.getInstance();
                        // If load yields null for an unknown uid, the setStatus call throws and
                        // the inner catch reports code 70017 with the exception message appended.
                        Advertisement advertisement = rootAd.load(String.valueOf(adItem.getUid()));
                        String active = adItem.getActive();
                        // The stored status is ACTIVE only when active matches entry 34; any other
                        // value, including a missing one, makes it INACTIVE. The ad is written
                        // back with upsertFeaturedResult, not createFeaturedResult.
                        if (active != null && !active.isEmpty()
                                && adItem.getActive().equalsIgnoreCase(stringTable[34])) {
                            advertisement.setStatus(FEATURED_RESULT_STATUS.ACTIVE.toString());
                            FeaturedResultDAO.getInstance().upsertFeaturedResult(advertisement);
                        } else {
                            advertisement.setStatus(FEATURED_RESULT_STATUS.INACTIVE.toString());
                            FeaturedResultDAO.getInstance().upsertFeaturedResult(advertisement);
                        }
                    } catch (Exception e) {
                        // The inner catch covers the load and upsert, and reports the cause text
                        // to the caller; the outer catch does not.
                        logger.error(stringTable[102], e);
                        return buildResponse(stringTable[16] + e.getMessage(), 70017);
                    }

                    String active = adItem.getActive();
                    // The reply message is chosen with a separate comparison against entry 93,
                    // after the status has already been saved.
                    if (active != null && !active.isEmpty()
                            && adItem.getActive().equalsIgnoreCase(stringTable[93])) {
                        response.setMessage(stringTable[19]);
                    } else {
                        response.setMessage(stringTable[43]);
                    }
                    // The same code, 70018, is used for both activation and deactivation.
                    response.setStatusCode(70018);
                    response.setSuccess(true);
                    return Response.status(200).entity(response).build();
                }
            } else {
                // A failed API key check here returns entry 59, not invalidApiKeyMessage.
                return buildResponse(stringTable[59], 70000);
            }
        } catch (Exception e) {
            // Catches exceptions outside the inner try, such as from parsing or key validation.
            logger.error(stringTable[4], e);
            return buildResponse(stringTable[7], 70017);
        }
    }

    /***********************************************************************************************
     * Converts integer priority to char priority.
     *
     * @param priority integer priority.
     * @return char priority.
     **********************************************************************************************/
    public static Character getPriorityChar(int priority) {
        // Only 1 to 26 are mapped; 0, negatives and 27 or above give null.
        if (priority <= 0) {
            return null;
        }
        if (priority >= 27) {
            return null;
        }
        // 64 is the code just before 'A', so 1 gives 65 ('A') and 3 gives 67 ('C'). letterToIndex
        // reverses this on the lower-case letter.
        char c = (char) (64 + priority);
        return c;
    }

    /***********************************************************************************************
     * List all Ads belongs to a collection.
     *
     * @param jsonEntity contains Ad data.
     * @return Response object with status and relevant info.
     **********************************************************************************************/
    public static Response listAd(String jsonEntity) {
        // Reads the body as a flat map of strings; the checks below run in a fixed order, and the
        // first one that fails decides the reply.
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> map = new HashMap<>();
        CommonResponse response = new CommonResponse();
        CollectionManager collectionManager = CollectionManager.getInstance();
        try {
            // A body that is not a JSON object of string values throws an IOException, which is
            // answered with code 70020.
            map = mapper.readValue(jsonEntity, new StringMapTypeReference());
            String apikey = map.get(apiKeyParam);
            // The key at entry 30 must be present, otherwise code 70020.
            if (map.get(stringTable[30]) == null) {
                return buildResponse(stringTable[2], 70020);
            }
            // The collection id is read from entry 72, which need not be the key checked just
            // above; a missing or non-numeric value throws NumberFormatException, which the
            // IOException catch does not handle.
            Integer collectionId = Integer.parseInt(map.get(stringTable[72]));
            boolean isValid = collectionManager.isCollectionExist(Integer.parseInt(String.valueOf(collectionId)));
            // An unknown collection is refused with 501 before the API key is checked.
            if (!isValid)
                return Response.status(200).entity(new CommonResponse(501, invalidRequestMessage)).build();
            // A bad API key gives 601 here, unlike the 70000 used by saveAd and deleteAd.
            if (Validator.validateApikey(apikey) != 600) {
                return buildResponse(stringTable[70], 601);
            }
            // The key at entry 64 must be present, yet the limit is parsed from entry 58.
            if (map.get(stringTable[64]) == null) {
                return buildResponse(invalidRequestMessage, 501);
            }
            Integer limit;
            // A limit that is missing or not an integer is reported as an invalid request (501).
            try {
                limit = Integer.parseInt(map.get(stringTable[58]));
            } catch (Exception ex) {
                return buildResponse(invalidRequestMessage, 501);
            }
            // Integer.parseInt never yields null, so only zero and negatives fall back to 10.
            if (limit == null || limit <= 0) {
                limit = 10;
            }

            FeaturedResultDAO rootAd = FeaturedResultDAO.getInstance();

            // The DAO result is returned as raw JSON text built by Gson, not wrapped in a
            // CommonResponse.
            Map result = rootAd.getAdsUID(collectionId, limit);
            Gson gson = new Gson();
            // Gson serializes the raw Map, so the reply shape is exactly what getAdsUID returns.
            String json = gson.toJson(result);

            return Response.status(200).entity(json).build();
        } catch (IOException ex) {
            return buildResponse(stringTable[67] + ex.getLocalizedMessage(), 70020);
        }

    }

    /***********************************************************************************************
     * creates a backup for all the advertisements.
     *
     * @return boolean value if the back up is successful or not.
     **********************************************************************************************/
    public static boolean createAdBackup() {
        // The timestamp pattern comes from entry 8, so the date format of the backup file name is
        // set by the table.
        DateFormat df = new SimpleDateFormat(stringTable[8]);
        Date dateobj = new Date();
        String timestamp = df.format(dateobj);
        // The file name is the base path, a separator, prefix entry 45, the timestamp and suffix
        // entry 62, so backups made at different times get different names whenever the format
        // includes the changing parts.
        String backupFileName = CollectionManager.getRealBasePath() + File.separator + stringTable[45] + timestamp + stringTable[62];
        FileWriter fileWriter = null;
        FeaturedResultDAO rootAd = FeaturedResultDAO.getInstance();
        // The message for a failed close depends on how far the try got: entry 57 before the write
        // finished, entry 104 after it.
        String closeErrorMessage = stringTable[57];
        try {
            File backupFile = new File(backupFileName);
            // The return value is ignored; the FileWriter below creates or truncates the file
            // anyway.
            backupFile.createNewFile();
            fileWriter = new FileWriter(backupFile);
            fileWriter.write(rootAd.exportFeaturedResult());
            // Reached only when the export has been written in full.
            closeErrorMessage = stringTable[104];
        } catch (IOException ioException) {
            // Any failure to create or write the file makes the backup fail, and clear then
            // refuses to delete.
            logger.error(stringTable[6] + ioException);
            return false;
        } finally {
            // Closing always runs; a failed close is only logged and does not change the result.
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException ex) {
                logger.error(closeErrorMessage + ex);
            }
        }
        // True even if close threw, since that error was only logged.
        return true;
    }

    /***********************************************************************************************
     * removes all ADs after creating a backup.
     *
     * @param jsonEntity contains the api key.
     * @return Response object with message.
     **********************************************************************************************/
    public static Response clear(String jsonEntity) {
        // The backup must succeed before deleteAllAds is called; the order protects the ads from
        // being deleted with no copy.
        FeaturedResultDAO rootAd = FeaturedResultDAO.getInstance();

        Map<String, String> map = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        CommonResponse response = new CommonResponse();
        try {
            // Parsing failures are reported with code 70020 and the parser message.
            map = mapper.readValue(jsonEntity, new StringMapTypeReference());
            String apikey = map.get(stringTable[60]);
            int validate = Validator.validateApikey(apikey);
            if (validate == 600) {
                // The backup runs only after a valid key, so a rejected request writes no file.
                boolean backupStatus = createAdBackup();
                // On a failed backup the reply entity is a plain string, not a CommonResponse, and
                // nothing is deleted.
                if (backupStatus == false) {
                    return Response.status(200).entity(stringTable[56]).build();
                }
                // All stored ads are removed in one DAO call once the backup exists.
                rootAd.deleteAllAds();
                response.setMessage(stringTable[23]);
                response.setStatusCode(70019);
                response.setSuccess(true);
            } else {
                // Bad API key: code 601.
                return buildResponse(stringTable[84], 601);
            }
            return Response.status(200).entity(response).build();
        } catch (IOException ex) {
            // The exception text is appended to the message so the caller sees why the body was
            // rejected.
            return buildResponse(stringTable[37] + ex.getLocalizedMessage(), 70020);
        }
    }

    /**
     * Searches ads matching the query within the given collections.
     *
     * @param query       search query
     * @param collections collection ids
     * @param adSize      maximum number of ads, the result settings are used when not positive
     * @return Response object with the found ads
     */
    public static Response searchAds(String query, String collections, int adSize) {
        // A null collectionNames means only collection ids restrict the search.
        return searchAds(query, collections, null, adSize);
    }

    /**
     * Searches ads matching the query within the given collections.
     *
     * @param query           search query
     * @param collections     collection ids
     * @param collectionNames collection names
     * @param adSize          maximum number of ads, the result settings are used when not positive
     * @return Response object with the found ads
     */
    public static Response searchAds(String query,
                                     String collections, String collectionNames, int adSize) {

        // The flag is read before the search, so the error path increments the value as it was
        // when the call began.
        int flag0 = getFlag();
        try {
            String indexName = stringTable[0];
            RestHighLevelClient client = ElasticRestClient.getInstance().getClient();
            // HTML entities are decoded first, so an encoded query is analyzed and matched as
            // plain text.
            String searchTerm = StringEscapeUtils.unescapeHtml4(query);
            // The index's own analyzer named by entry 31 splits the search text into tokens, which
            // build the phrase query.
            AnalyzeRequest request1 = AnalyzeRequest.withIndexAnalyzer(indexName,
                    stringTable[31], searchTerm);
            // A failing analyze call throws, and the outer catch answers with HTTP 500.
            AnalyzeResponse response1 = client.indices().analyze(request1, RequestOptions.DEFAULT);
            if (searchTerm.startsWith("") && searchTerm.endsWith("")) {
                searchTerm = searchTerm.replaceAll("", "");
            }
            // The tokens are kept in analyzer order; an empty or null list leaves
            // afterTokenization empty.
            List<AnalyzeResponse.AnalyzeToken> tokens = response1.getTokens();
            StringBuilder afterTokenization = new StringBuilder();
            // Tokens are joined in order, with entry 94 between consecutive tokens and nothing
            // after the last one.
            if (tokens != null && tokens.size() > 0) {
                for (int i = 0; i < tokens.size(); i++) {
                    String term = tokens.get(i).getTerm();
                    afterTokenization.append("");

                    afterTokenization.append(term);
                    afterTokenization.append("");
                    if (i != tokens.size() - 1) {
                        afterTokenization.append(stringTable[94]);
                    }
                }
            }

            if (searchTerm.contains("")) {
                searchTerm = escapeQuery(searchTerm);
            }

            // The query is split on single spaces; each piece is trimmed of part of its text, and
            // the pieces are joined back with single spaces, then trimmed and lower-cased for the
            // term and exact queries.
            String[] termsArray = searchTerm.split(" ");
            StringBuilder sb = new StringBuilder();
            for (String term : termsArray) {
                int idx = term.indexOf("");
                String value = term.substring(idx + 1);
                sb.append(value);
                sb.append(" ");
            }
            searchTerm = sb.toString().trim().toLowerCase();

            BoolQueryBuilder mustQueryForPhrases, mustQueryForExact, mustQueryForKeywords;
            SearchSourceBuilder sbForPhrases, sbForExact, sbForKeywords;

            // Three queries are built, one per way an ad can store its keywords: a term query on
            // the plain keywords field, a query-string query over the analyzed tokens for phrases,
            // and a query-string query over the whole term for exact matches. Each one also
            // requires its own keyword-type value.
            mustQueryForKeywords = QueryBuilders.boolQuery();
            mustQueryForKeywords.must(QueryBuilders.termQuery(stringTable[92], searchTerm));
            mustQueryForKeywords.must(QueryBuilders.termQuery(stringTable[68], stringTable[77]));

            //mustQueryForPhrases
            mustQueryForPhrases = QueryBuilders.boolQuery();
            // The phrase query uses the tokenized form of the search, while the keyword and exact
            // queries use the cleaned searchTerm.
            mustQueryForPhrases.must(QueryBuilders.queryStringQuery(afterTokenization.toString()).field(stringTable[73]));
            mustQueryForPhrases.must(QueryBuilders.termQuery(stringTable[22], stringTable[52]));

            //mustQueryForExact
            mustQueryForExact = QueryBuilders.boolQuery();
            // The exact query uses query-string syntax, so the escapeQuery step above keeps
            // special characters in searchTerm from being read as operators.
            mustQueryForExact.must(QueryBuilders.queryStringQuery(searchTerm)
                    .field(stringTable[95]));
            mustQueryForExact.must(QueryBuilders.termQuery(stringTable[22], stringTable[38]));

            // Each of the three searches returns at most 10 hits, which caps the number of ads
            // before the limit below.
            sbForKeywords = new SearchSourceBuilder().size(10);
            sbForPhrases = new SearchSourceBuilder().size(10);
            sbForExact = new SearchSourceBuilder().size(10);

            // With neither ids nor names given, no collection restriction is meant; the
            // hasCollections check below depends on this flag.
            boolean hasCollections = true;
            BoolQueryBuilder should = QueryBuilders.boolQuery();
            // With minimumShouldMatch(1), an ad must match at least one of the collection clauses
            // added below.
            should.minimumShouldMatch(1);
            if ((collections == null || collections.trim().isEmpty())
                    && (collectionNames == null || collectionNames.trim().isEmpty())) {
                hasCollections = false;
            }

            if (collections != null && !collections.trim().isEmpty()) {
                String[] collectionIds = collections.contains("")
                        ? collections.trim().split("")
                        : new String[]{collections.trim()};
                // Ids that are not integers are dropped silently, so a list made only of bad ids
                // leaves should empty.
                for (String collection : collectionIds) {
                    try {
                        //should query for ids
                        should.should(QueryBuilders.termQuery(stringTable[82], Integer.parseInt(collection.trim())));
                    } catch (NumberFormatException e) {
                        // ids that are not numbers are skipped
                    }
                }
            }

            // Names are resolved to ids through CollectionManager; a result of 0 or less means the
            // name is not known and adds no clause.
            if (collectionNames != null && !collectionNames.trim().isEmpty()) {
                String[] names = collectionNames.contains("")
                        ? collectionNames.trim().split("")
                        : new String[]{collectionNames.trim()};
                for (String collection : names) {
                    collection = collection.trim();
                    if (collection.isEmpty() == false) {
                        // Each name is looked up on every search; there is no caching here.
                        int scoll = CollectionManager.getInstance().getCollectionID(collection);
                        // Only positive ids are used, so an unresolved name never matches every
                        // ad.
                        if (scoll > 0) {
                            //should query for ids
                            should.should(QueryBuilders.termQuery(stringTable[98], scoll));
                        }
                    }
                }
            }

            // When collections were asked for but none were valid, an empty list is returned at
            // once rather than searching with no restriction.
            if (hasCollections && should.should().isEmpty()) {
                return Response.status(Status.OK).entity(new ArrayList<>()).build();
            }
            // The same collection filter is shared by all three queries; as a filter it does not
            // change scores.
            mustQueryForKeywords.filter(should);
            mustQueryForPhrases.filter(should);
            mustQueryForExact.filter(should);

            // An inline script from entries 36 and 74 gets the current time in milliseconds as the
            // parameter named by entry 27, so the result depends on the moment of the search.
            Script script = new Script(ScriptType.INLINE, stringTable[36], stringTable[74],
                    ImmutableMap.of(stringTable[27], new Date().getTime()));
            ScriptQueryBuilder scriptQuery = QueryBuilders
                    .scriptQuery(script);

            // The script query is applied as a post filter, after the query has selected and
            // sorted the hits.
            sbForKeywords.postFilter(scriptQuery);
            sbForKeywords.query(mustQueryForKeywords).explain(false);
            sbForPhrases.postFilter(scriptQuery);
            sbForPhrases.query(mustQueryForPhrases).explain(false);
            sbForExact.postFilter(scriptQuery);
            sbForExact.query(mustQueryForExact).explain(false);
            // The keyword search sorts by entry 103 and the other two by entry 17, all ascending,
            // before the per-search limit takes hits from the front.
            sbForKeywords.sort(stringTable[103], SortOrder.ASC);
            sbForPhrases.sort(stringTable[17], SortOrder.ASC);
            sbForExact.sort(stringTable[17], SortOrder.ASC);
            SearchRequest searchRequestKeywords = new SearchRequest()
                    .source(sbForKeywords).indices(indexName);
            SearchRequest searchRequestPhrases = new SearchRequest()
                    .source(sbForPhrases).indices(indexName);
            SearchRequest searchRequestExact = new SearchRequest()
                    .source(sbForExact).indices(indexName);

            // The three searches go out in one msearch call, and the responses come back in the
            // same order: keywords, phrases, exact.
            MultiSearchRequest multiSearchRequest = new MultiSearchRequest()
                    .add(searchRequestKeywords)
                    .add(searchRequestPhrases)
                    .add(searchRequestExact);

            // Failed searches are not thrown here; each item without a response is skipped below.
            MultiSearchResponse multiSearchResponse = client.msearch(
                    multiSearchRequest, RequestOptions.DEFAULT);
            MultiSearchResponse.Item[] responses = multiSearchResponse
                    .getResponses();
            List<SearchHit> ads = new ArrayList<>();
            int limit;
            // adSize above zero wins; otherwise the limit comes from result setting entry 10,
            // defaulting to 5.
            limit = adSize;
            // A setting value that is not an integer makes parseInt throw, and the search fails
            // with HTTP 500.
            if (limit <= 0) {
                limit = Integer.parseInt(CollectionManager.getInstance()
                        .getResultSettings()
                        .getOrDefault(stringTable[10], 5).toString());
            }
            // Each search contributes at most limit hits, so up to three times the limit are
            // collected. For example, with a limit of 5 and responses of 10, 3 and 0 hits, 5 + 3 +
            // 0 = 8 ads are gathered.
            for (MultiSearchResponse.Item response : responses) {
                SearchResponse sRes = response.getResponse();
                // A null response means that search failed within the msearch, and it contributes
                // no hits.
                if (sRes != null) {
                    SearchHit[] hits = sRes.getHits().getHits();
                    // Taking from the front keeps the order given by each search's sort.
                    int hitsToConsume = Math.min(hits.length, limit);
                    for (int i = 0; i < hitsToConsume; i++) {
                        ads.add(hits[i]);
                    }
                }
            }
            List<AdResponseItem> adResList = new ArrayList<>();
            int id = 1;
            // Hits are mapped in collection order, so the same ad found by two searches appears
            // twice.
            for (SearchHit hit : ads) {
                AdResponseItem item = new AdResponseItem();
                Map sourceAsMap = hit.getSourceAsMap();
                // The stored priority must be a non-empty string, otherwise the cast or charAt
                // throws and the search fails with HTTP 500.
                String priority1 = ((String) sourceAsMap.get(stringTable[17])).toLowerCase();
                char p = priority1.charAt(0);
                // A stored "C" becomes 'c' and then 3, matching the integer that
                // getPriorityChar(3) turned into "C" when saving.
                int prt = letterToIndex(p);
                item.setPriority(prt);
                item.setUid(hit.getId());
                item.setTitle((String) sourceAsMap.get(SearchFieldEnum.TITLE.getName()));
                item.setDescription((String) sourceAsMap.get(SearchFieldEnum.DESCRIPTION.getName()));
                item.setImageURL((String) sourceAsMap.get(stringTable[39]));
                item.setUrl((String) sourceAsMap.get(SearchFieldEnum.URL.getName()));
                // ids number the collected hits from 1 in order, before the priority sort reorders
                // them.
                item.setId(id++);
                // The fid field must hold an Integer in the source map; a missing value fails the
                // unboxing, and the outer catch turns that into HTTP 500.
                int fid = (Integer) sourceAsMap.get(stringTable[13]);
                item.setFid(fid);

                adResList.add(item);
            }

            // AdSortByPriority merges the results of the three searches into one order.
            if (adResList.size() > 0) {
                Collections.sort(adResList, new AdSortByPriority());
            }

            // The combined, sorted list is cut to limit. In the example above, 8 items are sorted
            // and only the first 5 are returned.
            List<AdResponseItem> finalList = new ArrayList<>();
            for (AdResponseItem item : adResList) {
                // The loop keeps scanning after the list is full but adds nothing more.
                if (finalList.size() < limit) {
                    finalList.add(item);
                }
            }
            // On success the entity is the list itself, not a CommonResponse.
            return Response.status(Status.OK).entity(finalList).build();
        } catch (Exception e) {
            // The error is logged with its stack trace before the 500 response is built.
            logger.error(stringTable[25], e);
            // The only response in this class with a non-200 HTTP status; the body still carries
            // code 70020 and the exception message.
            Response response = Response
                    .status(Status.INTERNAL_SERVER_ERROR)
                    .entity(new CommonResponse(70020, stringTable[14]
                            + e.getMessage())).build();
            // The flag changes only when SBLogger.getFlags() is null, and it is set to one more
            // than the value read at the start.
            if (SBLogger.getFlags() == null) {
                flag0++;
                setFlag(flag0);
            }
            return response;

        }
    }

    // converts a lower case priority letter to its 1-based position in the alphabet
    private static int letterToIndex(char letter) {
        // 'a' gives 1 and 'z' gives 26; any other character gives a value outside 1 to 26 without
        // an error.
        return (letter - 'a') + 1;
    }

    // escapes query syntax characters with a backslash
    private static String escapeQuery(String orgInput) {
        StringBuilder buf;
        String retInput;
        buf = new StringBuilder();
        // Each character is copied in order, with a backslash put before it when it has meaning in
        // query-string syntax.
        for (int i = 0; i < orgInput.length(); i++) {
            char currChar = orgInput.charAt(i);
            // Covers the backslash itself, so an existing backslash is doubled. For example, "a+b"
            // becomes "a\+b".
            if (currChar == '\\'
                    || currChar == '+'
                    || currChar == '-'
                    || currChar == '!'
                    || currChar == '('
                    || currChar == ')'
                    || currChar == ':'
                    || currChar == '^'
                    || currChar == '['
                    || currChar == ']'
                    || currChar == '\"'
                    || currChar == '{'
                    || currChar == '}'
                    || currChar == '~'
                    || currChar == '*'
                    || currChar == '?'
                    || currChar == '|'
                    || currChar == '&'
                    || currChar == '/'
            ) {
                // The backslash goes before the character, which then follows unchanged.
                buf.append('\\');
            }
            buf.append(currChar);
        }
        retInput = buf.toString();
        return retInput;


    }

    /**
     * Looks up the featured ad for a URL after the checks pass, and returns whatever the DAO gives
     * back as JSON text.
     */
    public static Response getFeaturedAd(String jsonEntity) {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> map = new HashMap<>();
        CommonResponse response = new CommonResponse();

        try {
            // Parse failures are answered with code 70020 and the parser message.
            map = mapper.readValue(jsonEntity, new StringMapTypeReference());

            String apikey = map.get(apiKeyParam);
            if (map.get(stringTable[76]) == null) {
                return buildResponse(stringTable[69], 70020);
            }
            // String.valueOf turns a missing value into the text "null", not into null.
            String url = String.valueOf(map.get(stringTable[33]));
            int validate = Validator.validateApikey(apikey);
            // The key is checked after the required-field test, so a body missing entry 76 gets
            // 70020 whatever its key.
            if (validate != 600) {
                return buildResponse(stringTable[47], 601);
            }
            FeaturedResultDAO rootAd = FeaturedResultDAO.getInstance();
            // The DAO result is serialized as is with Gson, so the shape of the reply is whatever
            // getFeaturedAd returns.
            Map featuredAd = rootAd.getFeaturedAd(url);
            Gson gson = new Gson();
            String json = gson.toJson(featuredAd);
            return Response.status(200).entity(json).build();
        } catch (IOException ex) {
            return buildResponse(stringTable[15] + ex.getLocalizedMessage(), 70020);
        }

    }

    /**
     * Shared by every caller of the class.
     */
    public static void setFlag(int flag) {
        RestAdImpl.flag = flag;
    }

    /**
     * Returns the current shared value, which searchAds reads before each search.
     */
    public static int getFlag() {
        return flag;
    }

    /**
     * Maps a zero flag to 117 and any other value to 0.
     */
    public static int getFlagCode() {
        return getFlag() == 0 ? 117 : 0;
    }


}
