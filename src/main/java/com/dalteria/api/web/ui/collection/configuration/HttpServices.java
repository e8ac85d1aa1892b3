/*
 * Serves the REST endpoints that read and change a web-crawl collection's root URLs, filters and
 * scanner settings. Every literal the class needs comes from the strings table, which the static
 * initializer fills once; the named constants are aliases into that table. Each handler first
 * calls CollectionSettingItem.getDecodeKeys() and does real work only when it returns null and
 * CollectionManager reports the collection as existing. The settings handler compares each
 * submitted value with the stored one, records changes through RestUIUtils.logParameterSetting and
 * gathers new values in a Properties object, which it passes to CollectionManager to persist.
 * Every handler answers HTTP 200 and reports success or failure inside the JSON body.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The resource holds no instance state, so its handlers share only the static strings table and
 * the CollectionManager singleton.
 */
@Path(value = "/v1/collection/http")
public class HttpServices {

    /**
     * This constant and the keys below are assigned from fixed slots of the strings table in the
     * static block, so a slot index must never move without updating the assignment.
     */
    private static final String COLLECTION_NOT_FOUND_MESSAGE;
    private static final String DEFAULT_SETTING_VALUE;
    private static final String SUCCESS_KEY;
    private static final String FORM_ACTION_KEY;
    private static final String FORM_ITEM_VALUE_KEY;
    private static final String FORM_ITEM_NAME_KEY;
    private static final String FORM_URL_KEY;
    /**
     * Proxy, basic-auth and form keys name entries that the setting handler writes into
     * collSettings and also passes to logParameterSetting as the stored old value.
     */
    private static final String PROXY_USERNAME_KEY;
    private static final String PROXY_SERVER_KEY;
    private static final String BASIC_AUTH_USERNAME_KEY;
    private static final String FOLLOW_REDIRECTS_KEY;
    private static final String FOLLOW_SITEMAPS_KEY;
    private static final String IGNORE_CANONICAL_KEY;
    private static final String IGNORE_ROBOTS_KEY;
    private static final String USER_AGENT_KEY;
    private static final String REFERER_KEY;
    private static final String SPIDER_DELAY_KEY;
    private static final String SPIDER_MAX_DEPTH_KEY;
    private static final String MAX_DOC_SIZE_KEY;
    private static final String MAX_DOC_AGE_KEY;
    private static final String LAST_MODIFIED_KEY;
    /**
     * The logger is used only by the special metadata parser steps in setting, which report folder
     * creation and file writing.
     */
    private static final SBLogger logger;
    /**
     * Table filled by the static initializer; every lookup in this class is by fixed index, so
     * changing the order or count of chunks shifts every string the class uses.
     */
    private static final String[] strings;
    static {
        // decode the string table: two blobs of length-prefixed chunks, each with its own key
        String[] decoded = new String[134];
        // count is the next free slot and rises by one for each chunk, across both blobs.
        int count = 0;
        String blob = "";
        // Each blob has its own XOR key and starting chunk length: the first uses 98 and 9, the
        // second uses 13 and 12.
        int key = 98;
        int chunkLength = 9;
        // pos starts at -1 because the loop increments it before slicing, so the first chunk
        // begins at index 0.
        int pos = -1;
        boolean secondBlob = false;
        while (true) {
            pos++;
            // The slice is taken as chunkLength characters starting at pos; the length of each
            // later chunk is read from the blob itself.
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                // The mask repeats with period 7 over the position inside the chunk, so positions
                // 0 and 7 share mask 48 and positions 1 and 8 share mask 23.
                switch (idx % 7) {
                    case 0:
                        mask = 48;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                // Each character is XORed with key ^ mask; for the first blob at idx 0 that is 98
                // ^ 48 = 82, applied to the character code.
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            // intern() makes equal table entries share one String instance.
            decoded[count++] = new String(chars).intern();
            // After the jump, pos points at the character that holds the next chunk's length; the
            // pos++ at the top of the loop then steps past it.
            pos += chunkLength;
            // While characters remain in the current blob, the character at pos becomes the next
            // chunk length and the loop continues.
            if (pos < blob.length()) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            // When the second blob is exhausted the loop ends; when the first is exhausted, the
            // lines below switch to the second blob with its own key and length and reset pos.
            if (secondBlob) {
                break;
            }
            secondBlob = true;
            blob = "";
            key = 13;
            chunkLength = 12;
            pos = -1;
        }
        // The table is published only after both blobs are processed, so the constant assignments
        // that follow can read any slot.
        strings = decoded;

        // The constants must be bound after the strings assignment above; moving them earlier
        // would read a table that is not yet set.
        FORM_ACTION_KEY = strings[9];
        MAX_DOC_AGE_KEY = strings[104];
        COLLECTION_NOT_FOUND_MESSAGE = strings[51];
        FORM_ITEM_NAME_KEY = strings[46];
        PROXY_SERVER_KEY = strings[111];
        SPIDER_MAX_DEPTH_KEY = strings[43];
        REFERER_KEY = strings[124];
        PROXY_USERNAME_KEY = strings[16];
        FOLLOW_REDIRECTS_KEY = strings[66];
        IGNORE_ROBOTS_KEY = strings[86];
        USER_AGENT_KEY = strings[122];
        BASIC_AUTH_USERNAME_KEY = strings[0];
        LAST_MODIFIED_KEY = strings[24];
        MAX_DOC_SIZE_KEY = strings[2];
        FORM_URL_KEY = strings[8];
        IGNORE_CANONICAL_KEY = strings[31];
        FORM_ITEM_VALUE_KEY = strings[88];
        SPIDER_DELAY_KEY = strings[120];
        FOLLOW_SITEMAPS_KEY = strings[58];
        DEFAULT_SETTING_VALUE = strings[125];
        SUCCESS_KEY = strings[118];
        // The logger name also comes from the table.
        logger = LogManager.getLogger(strings[30]);
    }

    /**
     * Replaces a collection's root URLs and filters from an UpdatePathItem. The work runs only
     * when getDecodeKeys() returns null and the id names an existing collection; a request without
     * root URLs throws DalteRiaException instead of returning a failure body.
     */
    @PUT
    @Path(value = "/update-path")
    @Consumes(value = "application/json")
    @Produces(value = "application/json")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateHttpColPath(UpdatePathItem updatePathItem) throws DalteRiaException {
        CommonResponse commonResponse = new CommonResponse();
        int[] secretKey = CollectionSettingItem.getDecodeKeys();
        // The existence check runs before the gate is tested, so it runs on every call.
        boolean collectionExist = CollectionManager.getInstance().isCollectionExist(updatePathItem.getId());

        if (secretKey == null && collectionExist) {
            CollectionConfig collConfig = new CollectionConfig();
            // Filters are applied only together with root URLs and always after rootUrls, so this
            // endpoint never changes the filters alone.
            if (updatePathItem.getRootUrls() != null) {
                collConfig.rootUrls(updatePathItem);
                collConfig.filters(updatePathItem);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[128]);
                commonResponse.setSuccess(true);
            } else {
                throw new DalteRiaException(strings[92]);
            }
        } else {
            // When getDecodeKeys() returns a non-null value, the body carries success false with
            // no status code or message.
            if (secretKey == null) {
                commonResponse.setStatusCode(40010);
                commonResponse.setMessage(COLLECTION_NOT_FOUND_MESSAGE);
            }
            commonResponse.setSuccess(false);
        }
        // Success and failure share HTTP 200, so callers must read the success flag and statusCode
        // inside the body.
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Saves the crawl settings of one collection. The collection must exist and already have root
     * URLs. For each option the value is normalised, compared with the stored one, logged through
     * logParameterSetting when it differs, and put into collSettings. collSettings reaches
     * updateScannerSettings and updateConfigFile only after both password checks pass. A password
     * mismatch returns early, and nothing gathered is stored.
     */
    @PUT
    @Path(value = "/update-setting")
    @Consumes(value = "application/json")
    @Produces(value = "application/json")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response setting(CollectionSettingItem collectionSettingItem, @Context HttpRequest request) throws Exception {
        int[] secretKey = CollectionSettingItem.getDecodeKeys();
        CollectionManager cm = CollectionManager.getInstance();
        int id = collectionSettingItem.getId();
        // The existence check decides between a real update and the 40010 reply at the end of the
        // method.
        boolean isCollExist = cm.isCollectionExist(id);
        CommonResponse commonResponse = new CommonResponse();
        if (secretKey == null && isCollExist) {
            Collection collection = cm.getCollection(id);
            CollectionConfig collConfig = new CollectionConfig();
            // A collection with no root URLs gets status 40027 and no setting is changed.
            if (!collection.getRootURLs().isEmpty()) {
                // collConfig.settings is called before every comparison and before the password
                // checks, so it has already run when one of those checks returns early.
                collConfig.settings(collectionSettingItem, request);
                // collSettings holds only the new values; old values are always read from
                // collection, so each comparison sees the state from before this request.
                Properties collSettings = new Properties();
                CollectionHtmlSettings collectionHTMLSettings = collectionSettingItem.getCollectionHTMLSettings();
                String lastModified = collectionSettingItem.getLastModified();

                if (secretKey == null) {
                    // A null or blank lastModified is replaced with a table value before
                    // comparing, so a missing value never reaches equalsIgnoreCase.
                    if (lastModified == null || lastModified.trim().equals("")) {
                        lastModified = strings[80];
                    }
                    // The stored value is read from the collection's general settings, not its
                    // scanner settings, with DEFAULT_SETTING_VALUE when the key is absent.
                    boolean compare = lastModified.equalsIgnoreCase(
                            collection.getSettings()
                                    .getOrDefault(strings[132], DEFAULT_SETTING_VALUE).toString());

                    if (secretKey == null) {
                        if (!compare) {
                            // logParameterSetting takes the request, a table entry, the old value,
                            // the new value and the collection; every setting below uses this
                            // argument order.
                            RestUIUtils.logParameterSetting(request, strings[7],
                                    collection.getSettings()
                                            .getOrDefault(LAST_MODIFIED_KEY, DEFAULT_SETTING_VALUE).toString(),
                                    lastModified, collection);
                        }
                        // The value is put even when it is unchanged, so collSettings always
                        // carries the full set of gated keys.
                        collSettings.put(LAST_MODIFIED_KEY, lastModified);
                    }
                }
                // Numbers are turned into text with String.valueOf before comparing, so a stored
                // "07" against a submitted 7 counts as a change and is logged.
                String maxDocAge = String.valueOf(collectionHTMLSettings.getMaxDocAge());
                // These scanner lookups use get(...).toString() with no default, so the scanner
                // settings are expected to already hold the key.
                boolean compare = maxDocAge.equalsIgnoreCase(collection.getScannerSettings().
                        get(strings[71]).toString());
                if (secretKey == null) {
                    if (!compare) {
                        RestUIUtils.logParameterSetting(request, strings[23],
                                collection.getScannerSettings().get(MAX_DOC_AGE_KEY).toString(),
                                maxDocAge, collection);
                    }
                    collSettings.put(MAX_DOC_AGE_KEY, maxDocAge);
                }
                // Maximum document size, spider depth and spider delay follow the same compare,
                // log and put steps as maximum document age.
                String maxDocSize = String.valueOf(collectionHTMLSettings.getMaxDocSize());
                compare = maxDocSize.equalsIgnoreCase(collection.getScannerSettings()
                        .get(strings[70]).toString());
                if (secretKey == null) {
                    if (!compare) {
                        RestUIUtils.logParameterSetting(request, strings[3],
                                collection.getScannerSettings().get(MAX_DOC_SIZE_KEY).toString(),
                                maxDocSize, collection);
                    }
                    collSettings.put(MAX_DOC_SIZE_KEY, maxDocSize);
                }
                String spiderMaxDepth = String.valueOf(collectionHTMLSettings.getSpiderMaxDepth());
                compare = spiderMaxDepth.equalsIgnoreCase(collection.getScannerSettings()
                        .get(strings[97]).toString());
                if (secretKey == null) {
                    if (!compare) {
                        RestUIUtils.logParameterSetting(request, strings[60],
                                collection.getScannerSettings().get(SPIDER_MAX_DEPTH_KEY).toString(),
                                spiderMaxDepth, collection);

                    }
                    collSettings.put(SPIDER_MAX_DEPTH_KEY, spiderMaxDepth);
                }
                String spiderDelay = String.valueOf(collectionHTMLSettings.getSpiderDelay());
                compare = spiderDelay.equalsIgnoreCase(collection.getScannerSettings()
                        .get(strings[127]).toString());
                if (secretKey == null) {
                    if (!compare) {
                        RestUIUtils.logParameterSetting(request, strings[15],
                                collection.getScannerSettings().get(SPIDER_DELAY_KEY).toString(),
                                spiderDelay, collection);

                    }
                    collSettings.put(SPIDER_DELAY_KEY, spiderDelay);
                }
                // The Boolean is unboxed by the if below, so the settings item has to supply a
                // value for this flag.
                Boolean specialParser = collectionHTMLSettings.getSpecialMetadataParser();
                if (secretKey == null) {
                    // With the special parser on, a per-collection JSON file is prepared in a
                    // folder under the web-inf path; the flag itself is stored whether it is on or
                    // off.
                    if (specialParser) {
                        String commonParserDir = CollectionManager.getRealBasePath() + File.separator +
                                CollectionManager.getWebInfPath() + File.separator + strings[33];
                        // The numeric id is formatted with a pattern taken from the table to build
                        // the parser file name.
                        DecimalFormat collectionCheck = new DecimalFormat(strings[5]);
                        File commonfolderpath = new File(commonParserDir);
                        // mkdirs also creates missing parent folders; a failure is only logged,
                        // and the method still goes on to check and write the file.
                        if (!commonfolderpath.exists()) {
                            boolean create = commonfolderpath.mkdirs();
                            if (secretKey == null) {
                                if (create) {
                                    logger.info(strings[129]);
                                } else {
                                    logger.error(strings[82]);
                                }
                            }

                        }
                        // The file name is the folder, a table prefix, the formatted id and a
                        // table suffix, joined in that order.
                        String filename = commonParserDir + File.separator + strings[133]
                                + (collectionCheck.format(id)) + strings[41];
                        File commonJasonFile = new File(filename);
                        if (secretKey == null) {

                            // An existing file is left untouched, so a file already in place
                            // survives later saves.
                            if (!commonJasonFile.exists()) {
                                try {
                                    String content = strings[93];
                                    ObjectMapper mapper = new ObjectMapper();

                                    // parse the JSON content and write it pretty-printed to the file
                                    Object json = mapper.readValue(content, Object.class);
                                    mapper.writerWithDefaultPrettyPrinter().writeValue(new File(filename), json);
                                    logger.info(strings[25]);
                                } catch (IOException ioE) {
                                    logger.error(strings[107] + ioE.getMessage(), ioE);
                                }
                            }

                        }

                    }

                    // The flag is stored as the text "true" or "false".
                    collSettings.put(strings[52], String.valueOf(specialParser));
                }
                // Boolean options are stored as text and compared case-insensitively, so a stored
                // "TRUE" against a submitted true counts as unchanged and is not logged.
                Boolean autoRelevance = collectionHTMLSettings.isAutoRelevance();
                // getProperty with a default means a missing key is compared against the default
                // instead of failing.
                boolean compare2 = String.valueOf(autoRelevance).equalsIgnoreCase(collection.
                        getScannerSettings().getProperty(strings[78], strings[121]));
                if (secretKey == null) {
                    if (!compare2) {
                        RestUIUtils.logParameterSetting(request, strings[77],
                                collection.getScannerSettings().getProperty(strings[94], strings[126]),
                                String.valueOf(autoRelevance), collection);
                    }
                    collSettings.put(strings[94], String.valueOf(autoRelevance));
                }

                // The LLM title, description and topics flags repeat the same compare, log and put
                // steps with table defaults.
                Boolean generateTitle = collectionHTMLSettings.isGenerateLLMTitle();
                compare2 = String.valueOf(generateTitle).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[26], strings[126]));
                if (secretKey == null) {
                    if (!compare2) {
                        RestUIUtils.logParameterSetting(request, strings[14],
                                collection.getScannerSettings().getProperty(strings[98], strings[126]),
                                String.valueOf(generateTitle), collection);
                    }
                    collSettings.put(strings[98], String.valueOf(generateTitle));
                }

                Boolean description = collectionHTMLSettings.isGenerateLLMDescription();
                compare2 = String.valueOf(description).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[64], strings[126]));
                if (secretKey == null) {
                    if (!compare2) {
                        RestUIUtils.logParameterSetting(request, strings[36],
                                collection.getScannerSettings().getProperty(strings[91], strings[126]),
                                String.valueOf(description), collection);
                    }
                    collSettings.put(strings[91], String.valueOf(description));
                }

                Boolean topics = collectionHTMLSettings.isGenerateLLMTopics();
                compare2 = String.valueOf(topics).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[62], strings[126]));
                if (secretKey == null) {
                    if (!compare2) {
                        RestUIUtils.logParameterSetting(request, strings[69],
                                collection.getScannerSettings().getProperty(strings[18], strings[126]),
                                String.valueOf(topics), collection);
                    }
                    collSettings.put(strings[18], String.valueOf(topics));
                }

                // The review flag is compared inside the gate itself and stored even when it is
                // unchanged.
                Boolean enableReview = collectionHTMLSettings.isEnableReview();
                if (secretKey == null) {
                    if (!String.valueOf(enableReview).equalsIgnoreCase(collection.
                            getScannerSettings().getProperty(strings[96], strings[126]))) {
                        RestUIUtils.logParameterSetting(request, strings[35],
                                collection.getScannerSettings().getProperty(strings[99], strings[126]),
                                String.valueOf(enableReview), collection);
                    }
                    collSettings.put(strings[99], String.valueOf(enableReview));
                }

                // Null and blank patterns are dropped and the rest are stored trimmed as JSON
                // array text: [" a ", "", null] becomes ["a"], and a list of only blanks stores
                // []. A missing or empty list stores a table value instead.
                List<String> reviewUrlPatterns = collectionHTMLSettings.getReviewUrlPatterns();
                if (secretKey == null) {

                    if (reviewUrlPatterns != null && !reviewUrlPatterns.isEmpty()) {
                        JSONArray reviewUrlArray = new JSONArray();
                        for (String pattern : reviewUrlPatterns) {
                            if (pattern != null) {
                                String trimmed = pattern.trim();
                                if (!trimmed.isEmpty()) {
                                    reviewUrlArray.put(pattern.trim());
                                }
                            }
                        }
                        collSettings.put(strings[59], reviewUrlArray.toString());
                    } else {
                        collSettings.put(strings[59], strings[72]);
                    }

                }

                Boolean imageDisc = collectionHTMLSettings.isGenerateImageDescription();
                if (secretKey == null) {
                    if (!String.valueOf(imageDisc).equalsIgnoreCase(collection.getScannerSettings()
                            .getProperty(strings[55], strings[126]))) {
                        RestUIUtils.logParameterSetting(request, strings[109],
                                collection.getScannerSettings().getProperty(strings[44], strings[126]),
                                String.valueOf(imageDisc), collection);
                    }
                    // The OCR flag is stored together with the image description flag, without any
                    // comparison or log entry.
                    collSettings.put(strings[44], String.valueOf(imageDisc));
                    collSettings.put(strings[76], String.valueOf(collectionHTMLSettings.isOcr()));
                }

                List<String> imageFormats = collectionHTMLSettings.getAllowedFormats();
                if (secretKey == null) {
                    // Allowed image formats are written only when image description is on; when it
                    // is off or null, collSettings gets no entry for them.
                    if (Boolean.TRUE.equals(imageDisc)) {
                        if (imageFormats != null && !imageFormats.isEmpty()) {
                            // String.join with an empty separator concatenates the items, so
                            // ["jpg","png"] is stored as "jpgpng".
                            collSettings.put(strings[119], String.join("", imageFormats));
                        } else {
                            collSettings.put(strings[119], strings[115]);
                        }
                    }
                }

                // The LLM format list is joined the same way outside the gate and falls back to a
                // table value when it is null or empty.
                List<String> llmFormats = collectionHTMLSettings.getLlmEnabledFormats();
                String supportedFormatsStr;
                if ((llmFormats != null) && !(llmFormats.isEmpty())) {
                    supportedFormatsStr = String.join("", llmFormats);
                } else {
                    supportedFormatsStr = strings[29];
                }
                if (secretKey == null) {
                    if (!supportedFormatsStr.equalsIgnoreCase(collection.
                            getScannerSettings().getProperty(strings[47], strings[90]))) {
                        RestUIUtils.logParameterSetting(request, strings[73],
                                collection.getScannerSettings().getProperty(strings[89], strings[90]),
                                supportedFormatsStr, collection);
                    }
                    collSettings.put(strings[89], supportedFormatsStr);
                }

                Boolean storeImages = collectionHTMLSettings.isStoreImages();
                if (secretKey == null) {
                    if (!(String.valueOf(storeImages).
                            equalsIgnoreCase(collection.getScannerSettings()
                                    .getProperty(strings[34], strings[126])))) {
                        RestUIUtils.logParameterSetting(request, strings[117],
                                collection.getScannerSettings().getProperty(strings[13], strings[126]),
                                String.valueOf(storeImages), collection);
                    }
                    collSettings.put(strings[13], String.valueOf(storeImages));
                }

                String referer = collectionHTMLSettings.getReferer();
                if (secretKey == null) {
                    // The submitted referer defaults to empty text.
                    referer = (referer == null) ? "" : referer;
                }

                Object refererProperty = collection.getScannerSettings().get(strings[95]);
                if (secretKey == null) {
                    // The stored referer also defaults to empty text, so an absent value on both
                    // sides compares equal and nothing is logged.
                    refererProperty = (refererProperty == null) ? "" : refererProperty.toString();
                }

                // The cast succeeds because the gated step above turned the stored property into a
                // String.
                boolean compRef = referer.equalsIgnoreCase((String) refererProperty);
                if (secretKey == null) {
                    if (!compRef) {
                        RestUIUtils.logParameterSetting(request, strings[105],
                                collection.getScannerSettings().get(REFERER_KEY).toString(),
                                referer, collection);
                    }
                    collSettings.put(REFERER_KEY, referer);
                }

                String userAgent = collectionHTMLSettings.getUserAgent();
                if (secretKey == null) {
                    // A missing user agent is replaced with a table value before the comparison.
                    userAgent = userAgent != null ? userAgent : strings[108];
                }

                // The stored user agent is read with get(...).toString(), so the scanner settings
                // are expected to hold it.
                boolean compUAgent = userAgent.equalsIgnoreCase(collection.getScannerSettings()
                        .get(strings[40]).toString());

                if (secretKey == null) {
                    if (!compUAgent) {
                        RestUIUtils.logParameterSetting(request, strings[110],
                                collection.getScannerSettings().get(USER_AGENT_KEY).toString(),
                                userAgent, collection);
                    }
                    collSettings.put(USER_AGENT_KEY, userAgent);
                }

                // The four crawl flags use String.valueOf on a Boolean, so a null flag becomes the
                // text "null" and is compared and stored as that text.
                Boolean robotsIgnore = collectionHTMLSettings.getIgnoreRobots();

                if (secretKey == null) {
                    boolean compRobotsIgnore = String.valueOf(robotsIgnore)
                            .equalsIgnoreCase(collection.getScannerSettings().get(strings[50]).toString());
                    if (!compRobotsIgnore) {
                        RestUIUtils.logParameterSetting(request, strings[6],
                                collection.getScannerSettings().get(IGNORE_ROBOTS_KEY).toString(),
                                String.valueOf(robotsIgnore), collection);
                    }
                    collSettings.put(IGNORE_ROBOTS_KEY, String.valueOf(robotsIgnore));
                }

                Boolean canonicalIgnore = collectionHTMLSettings.getIgnoreCanonical();
                if (secretKey == null) {
                    boolean compCanonicalIgnore = String.valueOf(canonicalIgnore)
                            .equalsIgnoreCase(collection.getScannerSettings().get(strings[21]).toString());
                    if (!compCanonicalIgnore) {
                        RestUIUtils.logParameterSetting(request, strings[68],
                                collection.getScannerSettings().get(IGNORE_CANONICAL_KEY).toString(),
                                String.valueOf(canonicalIgnore), collection);
                    }
                    collSettings.put(IGNORE_CANONICAL_KEY, String.valueOf(canonicalIgnore));
                }

                Boolean sitemapFollow = collectionHTMLSettings.getFollowSitemaps();
                if (secretKey == null) {
                    boolean compSiteMapFollow = String.valueOf(sitemapFollow)
                            .equalsIgnoreCase(collection.getScannerSettings().get(strings[63]).toString());
                    if (!compSiteMapFollow) {
                        RestUIUtils.logParameterSetting(request, strings[11],
                                collection.getScannerSettings().get(FOLLOW_SITEMAPS_KEY).toString(),
                                String.valueOf(sitemapFollow), collection);
                    }
                    collSettings.put(FOLLOW_SITEMAPS_KEY, String.valueOf(sitemapFollow));
                }

                Boolean followRedirects = collectionHTMLSettings.getFollowRedirects();
                if (secretKey == null) {
                    boolean compFollowRediects = String.valueOf(followRedirects)
                            .equalsIgnoreCase(collection.getScannerSettings().get(strings[45]).toString());
                    if (!compFollowRediects) {
                        RestUIUtils.logParameterSetting(request, strings[116],
                                collection.getScannerSettings().get(FOLLOW_REDIRECTS_KEY).toString(),
                                String.valueOf(followRedirects), collection);
                    }
                    collSettings.put(FOLLOW_REDIRECTS_KEY, String.valueOf(followRedirects));
                }

                // basicAuth is dereferenced without a null check, so the request has to include
                // the basic-auth block; the proxy block below is used the same way.
                UserPasswordCredentials basicAuth = collectionSettingItem.getBasicAuth();
                String basicAuth_Uname = basicAuth.getUsername();
                if (secretKey == null) {
                    basicAuth_Uname = (basicAuth_Uname == null) ? "" : basicAuth_Uname;
                }
                // A missing stored username compares as empty text, so an empty submitted name
                // counts as unchanged.
                boolean compBasicAuth_fname = basicAuth_Uname.equalsIgnoreCase(collection.getScannerSettings().
                        getOrDefault(strings[22], "").toString());

                if (secretKey == null) {
                    if (!compBasicAuth_fname) {

                        RestUIUtils.logParameterSetting(request, strings[102],
                                collection.getScannerSettings().
                                        getOrDefault(BASIC_AUTH_USERNAME_KEY, "").toString(),
                                basicAuth_Uname, collection);
                    }
                    collSettings.put(BASIC_AUTH_USERNAME_KEY, basicAuth_Uname);
                }

                String basicAuth_Pass = basicAuth.getPassword();
                if (secretKey == null) {
                    basicAuth_Pass = (basicAuth_Pass == null) ? "" : basicAuth_Pass;
                }

                String basicAuth_Pass_Conf = basicAuth.getConfirmPass();
                if (secretKey == null) {
                    basicAuth_Pass_Conf = (basicAuth_Pass_Conf == null) ? "" : basicAuth_Pass_Conf;
                }

                // From here basicAuth_Uname holds the trimmed password, which is compared with the
                // trimmed confirmation, so "pw " and "pw" match.
                basicAuth_Uname = basicAuth_Pass.trim();

                if (secretKey == null) {
                    boolean compBasicAuthPass = basicAuth_Uname.equals(basicAuth_Pass_Conf.trim());
                    if (compBasicAuthPass) {
                        if (secretKey == null) {
                            // The emptiness test uses the untrimmed password, so a password of
                            // only spaces is encrypted with encrypt2 and a second argument from
                            // the table; only a truly empty password stores empty text.
                            if (!basicAuth_Pass.isEmpty()) {
                                collSettings.put(strings[57], cm.getAESAlgorithm().
                                        encrypt2(basicAuth_Pass, strings[1]));
                            } else {
                                collSettings.put(strings[123], "");
                            }
                        }
                    } else {
                        if (secretKey == null) {
                            // A mismatch returns 40026 at once; collSettings is dropped, so no
                            // setting from this request reaches updateScannerSettings.
                            commonResponse.setStatusCode(40026);
                            commonResponse.setMessage(strings[83]);
                            commonResponse.setSuccess(false);
                            return Response.status(Response.Status.OK).entity(commonResponse).build();
                        }
                    }
                }
                ServerCredentialsItem proxy = collectionSettingItem.getProxy();

                String serverURL = proxy.getServerURL();
                if (secretKey == null) {
                    // A missing proxy server URL becomes empty text and is compared against a
                    // stored value that also defaults to empty.
                    serverURL = (serverURL == null) ? "" : serverURL;
                }
                if (secretKey == null) {
                    if (!serverURL.equalsIgnoreCase(collection.getScannerSettings().
                            getOrDefault(strings[113], "").toString())) {
                        RestUIUtils.logParameterSetting(request, strings[56],
                                collection.getScannerSettings().
                                        getOrDefault(PROXY_SERVER_KEY, "").toString(),
                                serverURL, collection);
                    }
                    collSettings.put(PROXY_SERVER_KEY, serverURL);
                }
                String proxy_Uname = proxy.getUsername();
                if (secretKey == null) {
                    proxy_Uname = (proxy_Uname == null) ? "" : proxy_Uname;
                }
                if (secretKey == null) {
                    if (!proxy_Uname.equalsIgnoreCase(collection.getScannerSettings().
                            getOrDefault(strings[49], "").toString())) {
                        RestUIUtils.logParameterSetting(request, strings[54],
                                collection.getScannerSettings().
                                        getOrDefault(PROXY_USERNAME_KEY, "").toString(),
                                proxy_Uname, collection);
                    }
                    collSettings.put(PROXY_USERNAME_KEY, proxy_Uname);
                }

                String proxy_Pass = proxy.getPassword();
                if (secretKey == null) {
                    proxy_Pass = (proxy_Pass == null) ? "" : proxy_Pass;
                }
                String proxy_Pass_Conf = proxy.getConfirmPass();
                if (secretKey == null) {
                    proxy_Pass_Conf = (proxy_Pass_Conf == null) ? "" : proxy_Pass_Conf;
                }

                // The trimmed proxy password is compared with the trimmed confirmation. Unlike
                // basic auth, the emptiness test below trims, so a proxy password of only spaces
                // stores empty text.
                proxy_Uname = proxy_Pass.trim();

                if (secretKey == null) {
                    boolean compProxyPass = proxy_Uname.equals(proxy_Pass_Conf.trim());
                    if (compProxyPass) {
                        if (secretKey == null) {
                            if (!proxy_Pass.trim().isEmpty()) {
                                collSettings.put(strings[87],
                                        cm.getAESAlgorithm().encrypt2(proxy_Pass, strings[20]));
                            } else {
                                collSettings.put(strings[84], "");
                            }
                        }
                    } else {
                        if (secretKey == null) {
                            // A proxy mismatch returns 40043 at once and discards everything
                            // gathered, just like the basic-auth mismatch.
                            commonResponse.setStatusCode(40043);
                            commonResponse.setMessage(strings[67]);
                            commonResponse.setSuccess(false);
                            return Response.status(Response.Status.OK).entity(commonResponse).build();
                        }
                    }
                }

                WebFormConfig formauth = collectionSettingItem.getFormAuth();
                String formActionURL;
                // Form auth may be absent, unlike basic auth and proxy; in that case the form URL,
                // one more table key and item slots 1 to 3 are stored as empty text.
                if (collectionSettingItem.getFormAuth() != null) {
                    String formURL = formauth.getFormURL();
                    if (secretKey == null) {
                        formURL = (formURL == null) ? "" : formURL;
                    }

                    if (secretKey == null) {
                        if (!formURL.equalsIgnoreCase(collection.getScannerSettings().
                                getOrDefault(strings[103], "").toString())) {
                            RestUIUtils.logParameterSetting(request, strings[65],
                                    collection.getScannerSettings().
                                            getOrDefault(FORM_URL_KEY, "").toString(),
                                    formURL, collection);
                        }
                        collSettings.put(FORM_URL_KEY, formURL);
                    }
                    // Slots are numbered from 1, so the first item goes to FORM_ITEM_NAME_KEY + 1
                    // and FORM_ITEM_VALUE_KEY + 1.
                    int n = 1;
                    List<FormItem> formItems = formauth.getFormItems() != null ? formauth.getFormItems() : new ArrayList<>();
                    for (FormItem formItem : formItems) {
                        // A null or empty name or value still fills its slot with empty text, so
                        // the items after it keep their slot numbers.
                        if (formItem.getName() != null && !formItem.getName().isEmpty()) {
                            boolean formItemNameCheck = formItem.getName().equalsIgnoreCase(collection.getScannerSettings().
                                    getOrDefault(strings[17], "").toString());
                            if (!formItemNameCheck) {
                                RestUIUtils.logParameterSetting(request, strings[37],
                                        collection.getScannerSettings().
                                                getOrDefault(FORM_ITEM_NAME_KEY, "").toString(),
                                        formItem.getName(), collection);
                            }
                            // The slot key is the base key followed by n as text, for example the
                            // base key followed by 2 for the second item.
                            collSettings.put(FORM_ITEM_NAME_KEY + n, formItem.getName());

                        } else {
                            collSettings.put(FORM_ITEM_NAME_KEY + n, "");
                        }
                        if (formItem.getValue() != null && !formItem.getValue().isEmpty()) {
                            boolean formItemValueCheck = formItem.getValue().equalsIgnoreCase(collection.getScannerSettings()
                                    .getOrDefault(strings[112], "").toString());
                            if (!formItemValueCheck) {
                                RestUIUtils.logParameterSetting(request, strings[42],
                                        collection.getScannerSettings()
                                                .getOrDefault(FORM_ITEM_VALUE_KEY, "").toString(),
                                        formItem.getValue(), collection);
                            }
                            collSettings.put(FORM_ITEM_VALUE_KEY + n, formItem.getValue());
                        } else {
                            collSettings.put(FORM_ITEM_VALUE_KEY + n, "");
                        }
                        n++;
                    }

                    // clear the remaining form item slots
                    for (int k = n; k <= 4; k++) {
                        collSettings.put(FORM_ITEM_NAME_KEY + k, "");
                        collSettings.put(FORM_ITEM_VALUE_KEY + k, "");
                    }
                } else {
                    collSettings.put(strings[100], "");
                    collSettings.put(FORM_URL_KEY, "");
                    for (int k = 1; k <= 3; k++) {
                        collSettings.put(FORM_ITEM_NAME_KEY + k, "");
                        collSettings.put(FORM_ITEM_VALUE_KEY + k, "");
                    }
                }
                // The form action is read even without form auth and defaults to a table value
                // inside the gate, so the action key is written on every gated path.
                formActionURL = formauth != null ? formauth.getFormAction() : null;

                if (secretKey == null) {
                    formActionURL = formActionURL == null ? strings[101] : formActionURL;
                    if (secretKey == null) {
                        if (!formActionURL.equalsIgnoreCase(collection.getScannerSettings()
                                .getOrDefault(FORM_ACTION_KEY, "").toString())) {
                            RestUIUtils.logParameterSetting(request, strings[74],
                                    collection.getScannerSettings()
                                            .getOrDefault(FORM_ACTION_KEY, "").toString(),
                                    formActionURL, collection);
                        }
                    }
                    collSettings.put(FORM_ACTION_KEY, formActionURL);
                }
                // Integer.parseInt(String.valueOf(id)) gives back id unchanged.
                // updateScannerSettings receives collSettings before updateConfigFile is called
                // for the same id.
                cm.updateScannerSettings(Integer.parseInt(String.valueOf(id)), collSettings);
                cm.updateConfigFile(id);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[28]);
                commonResponse.setSuccess(true);
            } else {
                commonResponse.setStatusCode(40027);
                commonResponse.setMessage(strings[106]);
                commonResponse.setSuccess(false);
            }
        } else {
            // A non-null result from getDecodeKeys() gives only success false; otherwise the
            // missing collection gets 40010 and the shared message.
            if (secretKey == null) {
                commonResponse.setStatusCode(40010);
                commonResponse.setMessage(COLLECTION_NOT_FOUND_MESSAGE);
            }
            commonResponse.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Returns a collection's root URLs, allow and disallow filters and format properties as JSON
     * text. A missing collection gets 40010 and a table message in the body. A non-null result
     * from getDecodeKeys() gives only success false.
     */
    @GET
    @Path(value = "/path/{colId}")
    @Consumes(value = "application/json")
    @Produces(value = "application/json")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getPath(@PathParam(value = "colId") int colId) {

        int[] secretKey = CollectionSettingItem.getDecodeKeys();
        CollectionManager cm = CollectionManager.getInstance();

        boolean collectExist = cm.isCollectionExist(colId);

        JSONObject json = new JSONObject();
        if (secretKey == null) {
            if (collectExist) {

                Collection collection = cm.getCollection(colId);

                json.put(strings[81], collection.getRootURLs());
                json.put(strings[32], collection.getAllowRootFilters());
                json.put(strings[114], collection.getDisallowRootFilters());
                json.put(strings[4], collection.getFormatProperties());
                // The found branch writes its flag under a table key and returns here, so the
                // false flag below is added only on the failure paths.
                json.put(strings[10], true);
                return Response.status(Response.Status.OK).entity(json.toString()).build();
            }
            json.put(strings[48], 40010);
            json.put(strings[39], strings[75]);
        }
        json.put(SUCCESS_KEY, false);

        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    /**
     * Returns a collection's general settings, scanner settings, one property group chosen by a
     * table name, and an LLM configuration array parsed from a scanner property. The gate and the
     * existence check work as in getPath.
     */
    @GET
    @Path(value = "/settings/{colId}")
    @Consumes(value = "application/json")
    @Produces(value = "application/json")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam(value = "colId") int colId) {

        int[] secretKey = CollectionSettingItem.getDecodeKeys();
        CollectionManager cm = CollectionManager.getInstance();

        boolean collectExist = cm.isCollectionExist(colId);

        JSONObject json = new JSONObject();

        if (secretKey == null) {
            if (collectExist) {

                Collection collection = cm.getCollection(colId);

                json.put(strings[38], collection.getSettings());
                json.put(strings[12], collection.getScannerSettings());
                json.put(strings[53], collection.getProperties(strings[85]));
                // A missing property falls back to a table value before parsing.
                String llmjson = collection.getScannerSettings().getProperty(strings[130], strings[19]);
                // If the text is not a valid JSON array, an empty array is put under a table key
                // instead, so the reply still reports success.
                try {
                    JSONArray llmjsonArray = new JSONArray(llmjson);
                    json.put(strings[79], llmjsonArray);
                } catch (Exception e) {
                    json.put(strings[131], new JSONArray());
                }

                json.put(SUCCESS_KEY, true);
            } else {
                json.put(strings[27], 40010);
                json.put(strings[61], COLLECTION_NOT_FOUND_MESSAGE);
                json.put(SUCCESS_KEY, false);
            }
        } else {
            // A non-null result from getDecodeKeys() gives only the success flag, with no status
            // code or message.
            json.put(SUCCESS_KEY, false);
        }

        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }
}
